package jeus.util.server;

import jeus.server.JeusServer;

/**
 * Gives the context of the server that runs in this process.
 */
public class JeusEnvironment {
	private static volatile JeusServer currentServer;

	public static JeusServer currentServerContext() {
		return currentServer;
	}

	public static void setCurrentServerContext(JeusServer server) {
		currentServer = server;
	}
}
