package jeus.tool.console.command.node;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

import jeus.tool.console.command.AbstractCommand;
import jeus.util.pool.ManagedThreadPool;
import jeus.util.server.JeusEnvironment;

/**
 * A command that starts or stops the servers of the domain from the admin server.
 */
public abstract class AbstractNodeCommand extends AbstractCommand {
	private static final Map<String, ManagedThreadPool> pools = new HashMap<String, ManagedThreadPool>();

	/** The pool of the given name, one per name in this process. */
	protected ManagedThreadPool getDedicatedPool(String name) {
		synchronized (pools) {
			ManagedThreadPool pool = pools.get(name);
			if (pool == null) {
				pool = new ManagedThreadPool(name);
				pools.put(name, pool);
			}
			return pool;
		}
	}

	/** The admin server this console runs. */
	protected String getServerName() {
		return JeusEnvironment.currentServerContext().getServerName();
	}

	/** Runs the work as the subject; what the work throws is thrown as it is. */
	public static <T> T runAs(Subject subject, PrivilegedExceptionAction<T> work) throws Exception {
		try {
			return Subject.doAs(subject, work);
		} catch (PrivilegedActionException e) {
			throw e.getException();
		}
	}
}
