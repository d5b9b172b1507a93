/*
 * Wraps the stop of one managed server as a Callable, so a stop command can submit one per server
 * to a pool. The call runs through AbstractNodeCommand.runAs, so downServer acts as the subject
 * and its failure is what the Future throws.
 */
package jeus.tool.console.command.server;

import java.security.PrivilegedExceptionAction;
import java.util.concurrent.Callable;

import javax.security.auth.Subject;

import jeus.server.admin.ManagedServerManager;
import jeus.tool.console.command.node.AbstractNodeCommand;
import jeus.tool.console.message.ConsoleMessageBundle;
import jeus.tool.console.message.JeusMessage_NodeManagementCommands;

/**
 * Stops one server as the given subject and waits up to the timeout for it to leave.
 */
public class StopServerWorkImpl implements Callable<String> {
	private final String serverName;
	private final long timeout;
	private final Subject subject;

	public StopServerWorkImpl(String serverName, long timeout, Subject subject) {
		this.serverName = serverName;
		this.timeout = timeout;
		this.subject = subject;
	}

	public String call() throws Exception {
		return AbstractNodeCommand.runAs(subject, new PrivilegedExceptionAction<String>() {
			public String run() throws Exception {
				ManagedServerManager.downServer(serverName, timeout);
				// The success message is built only after downServer returns without throwing.
				return ConsoleMessageBundle.getMessage(JeusMessage_NodeManagementCommands._302, serverName);
			}
		});
	}
}
