package jeus.util.logging;

import java.util.logging.LogManager;

/**
 * Keeps the log handlers open at exit, so that a server's shutdown still logs how it left.
 */
public class JeusLogManager extends LogManager {
	public void reset() {
	}
}
