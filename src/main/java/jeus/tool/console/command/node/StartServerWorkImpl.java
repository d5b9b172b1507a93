/*
 * Wraps the start of one managed server as a Callable, so a command can submit it to a pool and
 * read the outcome through the Future. The call runs inside AbstractNodeCommand.runAs, so the
 * ManagedServerManager calls act as the given subject and a StartFailedException or other failure
 * reaches the caller as it was thrown.
 */
package jeus.tool.console.command.node;

import java.security.PrivilegedExceptionAction;
import java.util.concurrent.Callable;

import javax.security.auth.Subject;

import jeus.server.admin.ManagedServerManager;
import jeus.server.admin.ManagedServerState;
import jeus.server.exceptions.StartFailedException;
import jeus.tool.console.message.ConsoleMessageBundle;
import jeus.tool.console.message.JeusMessage_NodeManagementCommands;

/**
 * Starts one server as the given subject: a STANDBY server is resumed, a shut-down or failed one
 * launched; the result is the server's state afterwards.
 */
public class StartServerWorkImpl implements Callable<String> {
	private final String serverName;
	private final boolean force;
	private final boolean standby;
	private final Subject subject;

	public StartServerWorkImpl(String serverName, boolean force, boolean standby, Subject subject) {
		this.serverName = serverName;
		this.force = force;
		this.standby = standby;
		this.subject = subject;
	}

	public String call() throws Exception {
		return AbstractNodeCommand.runAs(subject, new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				ManagedServerState state = ManagedServerManager.getServerState(serverName);
				if (state.isStandby()) {
					// A false answer from startOnStandby becomes an exception (message _330), so
					// the Future fails instead of returning a state message.
					if (!ManagedServerManager.startOnStandby(serverName, force)) {
						throw new StartFailedException(ConsoleMessageBundle.getMessage(
								JeusMessage_NodeManagementCommands._330, serverName));
					}
				} else if (state.isShutdown() || state.isFailed() || state.isDownFailed()) {
					ManagedServerManager.startServerWithFailedException(serverName, force, standby);
				} else {
					// Any other state, such as a server that is already running, is refused, and
					// message _331 names that state.
					throw new StartFailedException(ConsoleMessageBundle.getMessage(
							JeusMessage_NodeManagementCommands._331, serverName, state));
				}
				// The state is read again after the start, so the message reports what the server
				// became, not the state the choice was made on.
				return ConsoleMessageBundle.getMessage(JeusMessage_NodeManagementCommands._337, serverName,
						ManagedServerManager.getServerState(serverName));
			}
		});
	}
}
