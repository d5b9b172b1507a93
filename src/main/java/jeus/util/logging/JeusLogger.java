/*
 * Extends java.util.logging.Logger with overloads that pack parameters into arrays and attach a
 * throwable. getLogger reuses a JeusLogger already registered with the LogManager under the name,
 * and otherwise creates and registers a new one.
 */
package jeus.util.logging;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The program's logger: a java.util.logging Logger with the log forms the server calls.
 */
public class JeusLogger extends Logger {

	protected JeusLogger(String name) {
		super(name, null);
	}

	/**
	 * Returns the logger for the class's full name; callers cast the result, as ScheduledExecutor
	 * does.
	 */
	public static synchronized Logger getLogger(Class<?> clazz) {
		return getLogger(clazz.getName(), true);
	}

	public static synchronized JeusLogger getLogger(String name, boolean jeus) {
		LogManager manager = LogManager.getLogManager();
		Logger logger = manager.getLogger(name);
		if (logger instanceof JeusLogger) {
			return (JeusLogger) logger;
		}
		JeusLogger jeusLogger = new JeusLogger(name);
		manager.addLogger(jeusLogger);
		return jeusLogger;
	}

	public void severe(String message, Throwable thrown) {
		log(Level.SEVERE, message, thrown);
	}

	public void log(Level level, String message, Object param1, Object param2) {
		log(level, message, new Object[] { param1, param2 });
	}

	public void log(Level level, String message, Object param, Throwable thrown) {
		log(level, message, new Object[] { param }, thrown);
	}

	/**
	 * The level is checked first so no record is built when it would be dropped; the logger name
	 * is set so handlers see where the record came from.
	 */
	public void log(Level level, String message, Object[] params, Throwable thrown) {
		if (isLoggable(level)) {
			LogRecord record = new LogRecord(level, message);
			record.setLoggerName(getName());
			record.setParameters(params);
			record.setThrown(thrown);
			log(record);
		}
	}

	public void log(Level level, String message, Object param1, Object param2, Object param3) {
		log(level, message, new Object[] { param1, param2, param3 });
	}
}
