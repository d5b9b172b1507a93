/*
 * Stops either a comma-separated list of servers or every server mapped to a list of nodes, and
 * reports the outcome to the console. run gets the targets and the shutdown timeout from
 * StopOptionParser, then passes a server list to stopServer or a node list to stopNode. A single
 * server is stopped synchronously through ManagedServerManager.downServer. Several servers are
 * stopped in parallel by submitting StopServerWorkImpl tasks, each carrying the caller's security
 * subject, to the "start/stop" dedicated pool and then waiting on every Future. The result is a
 * simple message when no task fails, otherwise a table of per-server messages.
 */
package jeus.tool.console.command.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import jeus.node.NodeTaskHandlerService;
import jeus.security.base.SecurityCommonService;
import jeus.server.admin.ManagedServerManager;
import jeus.server.exceptions.DownFailedException;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.executor.parser.ArgumentOption;
import jeus.tool.console.message.ConsoleMessageBundle;
import jeus.tool.console.message.JeusMessage_Command;
import jeus.tool.console.message.JeusMessage_CommandDisplayNames;
import jeus.tool.console.message.JeusMessage_NodeManagementCommands;
import jeus.tool.console.message.JeusMessage_ServerManagementCommands;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;
import jeus.tool.console.template.SimpleMessageTemplate;
import jeus.tool.console.template.TableTemplate;
import jeus.util.pool.ManagedThreadPool;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class StopServerCommand extends AbstractStopCommand {
	/**
	 * Shared by getOptions, which declares the option, and run, which reads its raw value back.
	 */
	protected static final String OPTION_NAME_NODE_LIST = "nodes";

	@Override
	public Options getOptions() {
		Options options = new Options();

		ArgumentOption serversOpt = new ArgumentOption(
				"servers",
				"names of servers want to stop. more than one server needs to be separated by a comma(,).");
		serversOpt.setArgName(ConsoleMessageBundle
				.getMessage(JeusMessage_Command._205));
		Option nodesOpt = new Option(OPTION_NAME_NODE_LIST, true,
				"names of nodes want to start. more than one node needs to be separated by a comma(,).");
		nodesOpt.setArgName("node-list");

		// A required commons-cli group: exactly one of the servers and nodes options must be
		// given, so run never receives both.
		OptionGroup target = new OptionGroup();
		target.setRequired(true);
		target.addOption(serversOpt);
		target.addOption(nodesOpt);

		options.addOptionGroup(target);
		// Adds the timeout options declared in AbstractStopCommand; StopOptionParser reads them
		// back as getShutdownTimeout.
		appendStopTimeoutOptions(options);

		return options;
	}

	@Override
	public String[] getAliases() {
		return new String[] { "stopserver", "down", "shutdown", "jeusexit" };
	}

	@Override
	public String getName() {
		return "stop-server";
	}

	@Override
	public String getSimpleDescription() {
		return ConsoleMessageBundle
				.getMessage(JeusMessage_ServerManagementCommands._23);
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	public Result run(CommandLine cli, ConsoleContext context) throws CommandException {
		Result result = new Result();

		StopOptionParser parser = new StopOptionParser(cli).invoke();
		List<String> serverNames = parser.getTargetServerNames();
		long shutdownTimeout = parser.getShutdownTimeout();

		String nodeNames = cli.getOptionValue(OPTION_NAME_NODE_LIST);
		try {
			if (serverNames != null && !serverNames.isEmpty()) {
				stopServer(result, serverNames, shutdownTimeout);
			} else if (nodeNames != null && !nodeNames.isEmpty()) {
				// StringTokenizer drops empty tokens, so "n1,,n2" gives two names, but it does not
				// trim spaces: "n1, n2" keeps " n2".
				StringTokenizer tokenizer = new StringTokenizer(nodeNames, ",");
				List<String> nodeNameList = new ArrayList<String>();
				while (tokenizer.hasMoreTokens()) {
					nodeNameList.add(tokenizer.nextToken());
				}
				stopNode(result, nodeNameList, shutdownTimeout);
			} else {
				throw new CommandException("The server name or the node name should be given.");
			}
		} catch (CommandException e) {
			throw e;
		} catch (Exception e) {
			throw new CommandException(e.getMessage(), e);
		}

		return result;
	}

	@SuppressWarnings("rawtypes")
	private void stopServer(Result result, List<String> serverNames, long shutdownTimeout) throws CommandException {
		// Only lists of two or more servers use the pool. The else branch reads index 0, which is
		// safe because run calls this only with a non-empty list.
		if (serverNames.size() > 1) {
			List<TabularData> tables = new ArrayList<TabularData>();
			TabularData tabularData = new TabularData();

			tabularData.setDisplayNames(new String[] {
					ConsoleMessageBundle
							.getMessage(JeusMessage_CommandDisplayNames._303),
					ConsoleMessageBundle
							.getMessage(JeusMessage_CommandDisplayNames._304)});
			tables.add(tabularData);

			result.addMessage(ConsoleMessageBundle.getMessage(
					JeusMessage_NodeManagementCommands._336, new Object[] { serverNames }));
			ManagedThreadPool managedThreadPool = getDedicatedPool("start/stop");
			// Keyed by server name, so a name given twice submits two tasks but only the last
			// Future is awaited and reported. HashMap order also means table rows need not follow
			// input order.
			Map<String, Future<String>> futures = new HashMap<String, Future<String>>();
			for (String serverName : serverNames) {
				futures.put(serverName, managedThreadPool
						.submit(new StopServerWorkImpl(serverName,
								shutdownTimeout, SecurityCommonService
										.getCurrentSubject())));
			}

			for (Map.Entry<String, Future<String>> entry : futures.entrySet()) {
				String serverName = entry.getKey();
				String message = null;
				try {
					// Tasks run concurrently, but results are collected one at a time; each get
					// blocks until that server's task ends.
					message = entry.getValue().get();
				} catch (InterruptedException e) {
					// Restores the interrupt flag; message stays null, so the row shows an empty
					// string.
					Thread.currentThread().interrupt();
					result.setError(true);
				} catch (ExecutionException e) {
					result.setError(true);
					// Unwraps the task's own exception so the row shows the stop failure rather
					// than the ExecutionException wrapper.
					message = e.getCause() != null ? e.getCause().getMessage()
							: e.getMessage();
				}

				tabularData.addRow(new Object[] { serverName,
						message == null ? "" : message });
			}

			// One failed server switches the whole result to the table template; the table is
			// attached only in that case.
			if (!result.isError()) {
				result.setTemplate(SimpleMessageTemplate.class.getName());
				result.setMessage(ConsoleMessageBundle.getMessage(
						JeusMessage_NodeManagementCommands._324));
			} else {
				result.setTemplate(TableTemplate.class.getName());
				tabularData.setHeader(ConsoleMessageBundle.getMessage(
						JeusMessage_NodeManagementCommands._325));
				result.setData(tables);
			}
		} else {
			String serverName = serverNames.get(0);
			try {
				// Blocks the console until the server is down or the timeout passes; a
				// DownFailedException leaves run as a CommandException.
				ManagedServerManager.downServer(serverName, shutdownTimeout);
			} catch (DownFailedException e) {
				throw new CommandException(ConsoleMessageBundle
						.getMessage(JeusMessage_ServerManagementCommands._24,
								new Object[] { e.getMessage() }));
			}
			result.setTemplate(SimpleMessageTemplate.class.getName());
			result.addMessage(ConsoleMessageBundle.getMessage(
					JeusMessage_NodeManagementCommands._302, new Object[] { serverName }));
		}
	}

	@SuppressWarnings("rawtypes")
	private void stopNode(Result result, List<String> nodeNameList, long shutdownTimeout) {
		String postMessage = null;
		ListIterator<String> iterator = nodeNameList.listIterator();
		List<String> serverNameList = new ArrayList<String>();
		while (iterator.hasNext()) {
			String nodeName = iterator.next();
			if (!NodeTaskHandlerService.getInstance().nodeExist(nodeName)) {
				result.addMessage("Unable to stop servers. The node [" + nodeName + "] is UNKNOWN.");
				// Removing through the iterator shrinks nodeNameList in place, so the table title
				// later lists only nodes that actually had servers.
				iterator.remove();
				continue;
			}

			if (NodeTaskHandlerService.getInstance().getServerListMappedNode(nodeName).isEmpty()) {
				result.addMessage("Unable to stop servers. No servers exist in the node [" + nodeName + "].");
				iterator.remove();
				continue;
			}

			List<String> servers = NodeTaskHandlerService.getInstance().getServerListMappedNode(nodeName);
			for (String server : servers) {
				// The server hosting this command is skipped rather than stopped; its notice is
				// added as the last message.
				if (server.equals(getServerName())) {
					postMessage = ConsoleMessageBundle.getMessage(JeusMessage_ServerManagementCommands._104);
				} else {
					serverNameList.add(server);
				}
			}
		}

		// With nothing left to stop, only the warnings are returned; the error flag is not set, so
		// the command counts as successful.
		if (serverNameList.isEmpty()) {
			if (postMessage != null) {
				result.addMessage(postMessage);
			}
			return;
		}

		TabularData tabularData = new TabularData();
		tabularData.setDisplayNames(new String[] {
				ConsoleMessageBundle
						.getMessage(JeusMessage_CommandDisplayNames._301),
				ConsoleMessageBundle
						.getMessage(JeusMessage_CommandDisplayNames._303),
				ConsoleMessageBundle
						.getMessage(JeusMessage_CommandDisplayNames._304)});

		// Unlike stopServer, the table is attached before any rows and stays attached whether or
		// not a stop fails.
		result.addTable(tabularData);
		tabularData.setTitle("Stopping servers in the node " + nodeNameList);

		ManagedThreadPool managedThreadPool = getDedicatedPool("start/stop");
		Map<String, Future<String>> futures = new HashMap<String, Future<String>>();

		for (String serverName : serverNameList) {
			futures.put(serverName, managedThreadPool
					.submit(new StopServerWorkImpl(serverName,
							shutdownTimeout, SecurityCommonService
									.getCurrentSubject())));
		}

		for (Map.Entry<String, Future<String>> entry : futures.entrySet()) {
			String serverName = entry.getKey();
			String nodeName = null;
			String message = null;
			try {
				// If this lookup throws, the generic catch marks an error and the row gets a null
				// node name without waiting on that server's Future.
				nodeName = NodeTaskHandlerService.getInstance()
						.getNodeName(serverName);
				message = entry.getValue().get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				result.setError(true);
			} catch (Exception e) {
				result.setError(true);
				message = e.getCause() != null ? e.getCause().getMessage()
						: e.getMessage();
			}

			tabularData.addRow(new Object[] { nodeName, serverName,
					message == null ? "" : message });
		}

		if (!result.isError()) {
			result.setTemplate(SimpleMessageTemplate.class.getName());
			result.addMessage("Stop server message to all managed servers in the node were successfully sent.");
		} else {
			result.setTemplate(TableTemplate.class.getName());
			tabularData.setHeader(ConsoleMessageBundle
					.getMessage(JeusMessage_NodeManagementCommands._325));
		}
		// Appended after the success message, so the note about the skipped server appears last.
		if (postMessage != null) {
			result.addMessage(postMessage);
		}
	}
}
