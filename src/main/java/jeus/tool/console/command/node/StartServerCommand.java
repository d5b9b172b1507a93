/*
 * Starts one or more managed servers from the console, chosen either by server name or by node.
 * run splits the comma-separated -servers or -nodes value and hands the list to startServer or
 * startNode. With several servers, each start is wrapped in a StartServerWorkImpl and either
 * submitted to the shared "start/stop" pool or called inline when -seq is given. A table of
 * per-server results is built, and a short success message replaces it only when no error was
 * flagged and every server reports RUNNING afterwards. A single named server is started directly
 * through ManagedServerManager according to its current state.
 */
package jeus.tool.console.command.node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import jeus.node.NodeTaskHandlerService;
import jeus.node.exception.NoSuchNodeException;
import jeus.security.base.SecurityCommonService;
import jeus.server.admin.ManagedServerManager;
import jeus.server.admin.ManagedServerState;
import jeus.server.exceptions.StartFailedException;
import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.executor.parser.ArgumentOption;
import jeus.tool.console.message.ConsoleMessageBundle;
import jeus.tool.console.message.JeusMessage_Command;
import jeus.tool.console.message.JeusMessage_CommandDisplayNames;
import jeus.tool.console.message.JeusMessage_NodeManagementCommands;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;
import jeus.tool.console.template.SimpleMessageTemplate;
import jeus.tool.console.template.TableTemplate;
import jeus.util.pool.ManagedThreadPool;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;

public class StartServerCommand extends AbstractNodeCommand {
    /**
     * Short option names, read back in run through hasOption and getOptionValue.
     */
    private final static String OPTION_NAME_FORCE = "f";
    private final static String OPTION_NAME_STANDBY = "s";
    private final static String OPTION_NAME_SEQUENTIAL_START = "seq";
    protected final static String OPTION_NAME_NODE_LIST = "nodes";

    @Override
    public Options getOptions() {
        Options options = new Options();
        ArgumentOption optServers = new ArgumentOption("servers", "names of servers want to start. more than one server needs to be separated by a comma(,).");
        optServers.setArgName(ConsoleMessageBundle.getMessage(JeusMessage_Command._205));
        Option optNodes = new Option(OPTION_NAME_NODE_LIST, true, "names of nodes want to start. more than one node needs to be separated by a comma(,).");
        optNodes.setArgName("node-list");

        // A required OptionGroup makes -servers and -nodes mutually exclusive and forces exactly
        // one of them, so run normally sees only one non-null list value.
        OptionGroup optionGroup = new OptionGroup();
        optionGroup.setRequired(true);
        optionGroup.addOption(optServers);
        optionGroup.addOption(optNodes);

        options.addOptionGroup(optionGroup);
        // The three flags below are plain booleans passed unchanged to every start call: force,
        // standby and sequential start.
        options.addOption(OPTION_NAME_FORCE, "force", false, "make server RUNNING even if some register applications are not RUNNING");
        options.addOption(OPTION_NAME_STANDBY, "standby", false, "make server STANDBY");
        options.addOption(OPTION_NAME_SEQUENTIAL_START, "sequential", false, "start sequentially the server(s)");
        return options;
    }

    @Override
    public String getSecurity() {
        // The security key is the command name itself, so permission checks use "start-server".
        return getName();
    }

    @Override
    public String[] getAliases() {
        return new String[]{"startserver", "boot"};
    }

    @Override
    public String getName() {
        return "start-server";
    }

    @Override
    public String getSimpleDescription() {
        return ConsoleMessageBundle.getMessage(JeusMessage_NodeManagementCommands._112);
    }

    @Override
    public Result run(CommandLine line, ConsoleContext context) throws CommandException {
        // Filled in by startServer or startNode with messages, a table and the template that
        // chooses how it is rendered.
        final Result result = new Result();

        String optionServerNames = line.getOptionValue("servers");
        String optionNodeNames = line.getOptionValue(OPTION_NAME_NODE_LIST);
        boolean isForce = line.hasOption(OPTION_NAME_FORCE);
        boolean isStandby = line.hasOption(OPTION_NAME_STANDBY);
        boolean isSequentialStart = line.hasOption(OPTION_NAME_SEQUENTIAL_START);
        try {
            // Servers are checked first, and an empty string counts as absent.
            if (optionServerNames != null && !optionServerNames.isEmpty()) {
                // StringTokenizer drops empty tokens but does not trim, so "a,,b" gives [a, b]
                // while "a, b" gives [a, " b"].
                StringTokenizer st = new StringTokenizer(optionServerNames, ",");

                List<String> serverNames = new ArrayList<String>();
                while (st.hasMoreTokens()) {
                    serverNames.add(st.nextToken());
                }
                startServer(result, serverNames, isForce, isStandby, isSequentialStart);
            } else if (optionNodeNames != null && !optionNodeNames.isEmpty()) {
                StringTokenizer st = new StringTokenizer(optionNodeNames, ",");
                List<String> nodeNames = new ArrayList<String>();
                while (st.hasMoreTokens()) {
                    nodeNames.add(st.nextToken());
                }
                startNode(result, nodeNames, isForce, isStandby, isSequentialStart);
            } else {
                // we should not reach here. (option -servers, -nodes, both are null)
                throw new CommandException("The server name or the node name should be given.");
            }
        } catch (CommandException ex) {
            // A CommandException passes through unchanged, keeping its localized message.
            throw ex;
        } catch (Exception ex) {
            // Any other failure, including a StartFailedException or a runtime error, is wrapped
            // with its own message as the command's message.
            throw new CommandException(ex.getMessage(), ex);
        }
        return result;
    }

    private void startServer(Result result, List<String> serverNames, boolean isForce, boolean isStandby, boolean isSequentialStart) throws CommandException, StartFailedException {
        // The table is used only when more than one name was given; one name takes the direct path
        // further down.
        if (serverNames.size() > 1) {
            final TabularData tabularData = new TabularData();
            String[] displayNames = new String[]{ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._303), ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._304)};
            tabularData.setDisplayNames(displayNames);

            result.setTable(tabularData);
            // This message lists all requested server names whatever the outcome, before any
            // server is started.
            result.addMessage(ConsoleMessageBundle.getMessage(JeusMessage_NodeManagementCommands._335, new Object[]{serverNames}));

            String serverName;
            int nonRunningCount = 0;
            // In parallel mode, every server, this one included, is submitted to the pool before
            // any result is awaited.
            if (!isSequentialStart) {
                ManagedThreadPool threadPool = getDedicatedPool("start/stop");
                // A HashMap, so table rows come out in hash order rather than in the order the
                // names were typed.
                Map<String, Future<String>> futures = new HashMap<String, Future<String>>();
                for (Iterator<String> iterator = serverNames.iterator(); iterator.hasNext(); ) {
                    serverName = iterator.next();
                    // The current subject is captured here on the console thread and handed to
                    // each task that runs on a pool thread.
                    futures.put(serverName, threadPool.submit(new StartServerWorkImpl(serverName, isForce, isStandby, SecurityCommonService.getCurrentSubject())));
                }
                // Each get blocks in turn, so the loop ends roughly when the slowest start
                // finishes.
                for (Entry<String, Future<String>> entry : futures.entrySet()) {
                    serverName = entry.getKey();
                    String resultMessage = null;

                    try {
                        // On interrupt the message stays null, so the row shows an empty result;
                        // the error is set and the interrupt kept.
                        resultMessage = entry.getValue().get();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        result.setError(true);
                    } catch (ExecutionException e) {
                        result.setError(true);

                        // The task's own exception is unwrapped from the ExecutionException so the
                        // row shows its message rather than the wrapper's.
                        resultMessage = (e.getCause() != null) ? e.getCause().getMessage() : e.getMessage();
                    }

                    tabularData.addRow(new Object[]{serverName, resultMessage == null ? "" : resultMessage});

                    // The state is read again after the start returns, so a start that returned
                    // normally but left the server in, say, STANDBY still counts as not running.
                    if (!ManagedServerManager.getServerState(serverName).isRunning()) {
                        nonRunningCount++;
                    }
                }
            } else {
                // In sequential mode each start finishes before the next begins, in the order
                // given.
                for (Iterator<String> iterator = serverNames.iterator(); iterator.hasNext(); ) {
                    serverName = iterator.next();

                    // The server running this console is never started here; it gets no row but is
                    // still checked for its state below.
                    if (!serverName.equals(getServerName())) {
                        StartServerWorkImpl startServerWork = new StartServerWorkImpl(serverName, isForce, isStandby, SecurityCommonService.getCurrentSubject());
                        String resultMessage = null;
                        try {
                            resultMessage = startServerWork.call();
                        } catch (Exception e) {
                            result.setError(true);

                            resultMessage = (e.getCause() != null) ? e.getCause().getMessage() : e.getMessage();
                        }

                        tabularData.addRow(new Object[]{serverName, resultMessage});
                    }

                    // Every name is counted, including the skipped one, so a non-running current
                    // server alone is enough to show the table.
                    if (!ManagedServerManager.getServerState(serverName).isRunning()) {
                        nonRunningCount++;
                    }
                }
            }

            // make message if all servers are started successfully
            if (!result.isError() && nonRunningCount == 0) {
                // if all server are started successfully,
                // we need simple message rather than serverlist.
                result.setTemplate(SimpleMessageTemplate.class.getName());
                result.addMessage(ConsoleMessageBundle.getMessage(JeusMessage_NodeManagementCommands._315));
            } else {
                // Failure case, for example three servers where all calls returned but one is not
                // RUNNING: nonRunningCount is 1, so the table with header _316 is shown.
                tabularData.setHeader(ConsoleMessageBundle.getMessage(JeusMessage_NodeManagementCommands._316));
                result.setTemplate(TableTemplate.class.getName());
            }
        } else { // one server is given.
            // If the value was only commas, the list is empty and get(0) throws
            // IndexOutOfBoundsException, which run wraps in a CommandException.
            String serverName = serverNames.get(0);
            ManagedServerState serverState = ManagedServerManager.getServerState(serverName);

            // A STANDBY server is promoted in place; a false return is turned into the _330 error.
            if (serverState.isStandby()) {
                boolean retValue = ManagedServerManager.startOnStandby(serverName, isForce);
                if (!retValue) {
                    throw new CommandException(ConsoleMessageBundle.getMessage(JeusMessage_NodeManagementCommands._330, new Object[]{serverName}));
                }
            } else if (serverState.isShutdown() || serverState.isFailed() || serverState.isDownFailed()) {
                // SHUTDOWN, FAILED and DOWN_FAILED servers get a full start, and its
                // StartFailedException is rethrown as a CommandException with the same _330 text.
                try {
                    ManagedServerManager.startServerWithFailedException(serverName, isForce, isStandby);
                } catch (StartFailedException ex) {
                    throw new CommandException(ConsoleMessageBundle.getMessage(JeusMessage_NodeManagementCommands._330, new Object[]{serverName}), ex);
                }
            } else {
                // Any other state, such as RUNNING, is rejected with the state's text in the
                // message.
                throw new CommandException(ConsoleMessageBundle.getMessage(JeusMessage_NodeManagementCommands._331, new Object[]{serverName, serverState.toString()}));
            }

            result.setTemplate(SimpleMessageTemplate.class.getName());
            // The state is read once more so the message shows the state reached after the start.
            result.setMessage(ConsoleMessageBundle.getMessage(JeusMessage_NodeManagementCommands._337, new Object[]{serverName, ManagedServerManager.getServerState(serverName)}));
        }
    }

    private void startNode(Result result, List<String> nodeNames, boolean isForce,
                           boolean isStandby, boolean isSequentialStart) throws CommandException, NoSuchNodeException {
        // A ListIterator lets unknown or empty nodes be removed from nodeNames itself, so the
        // title and success message later list only accepted nodes.
        ListIterator<String> iterator = nodeNames.listIterator();
        List<String> serverNames = new ArrayList<String>();
        while (iterator.hasNext()) {
            String nodeName = iterator.next();
            if (!NodeTaskHandlerService.getInstance().nodeExist(nodeName)) {
                result.addMessage("Unable to start servers in the node [" + nodeName + "]. The node is UNKNOWN.");
                iterator.remove();
            } else if (NodeTaskHandlerService.getInstance().getServerListMappedNode(nodeName).isEmpty()) {
                result.addMessage("Unable to start servers in the node [" + nodeName + "]. No servers exist in the node [" + nodeName + "].");
                iterator.remove();
            } else {
                // Servers of all accepted nodes are collected into one flat list in node order.
                serverNames.addAll(NodeTaskHandlerService.getInstance().getServerListMappedNode(nodeName));
            }
        }

        // If no node contributed a server, only the rejection messages are returned: no table is
        // added and no template is set.
        if (!serverNames.isEmpty()) {
            final TabularData tabularData = new TabularData();
            String[] displayNames = new String[]{
                    ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._301), // node name
                    ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._303), // server name
                    ConsoleMessageBundle.getMessage(JeusMessage_CommandDisplayNames._304)}; // result
            tabularData.setDisplayNames(displayNames);
            // Unlike startServer, the table is added instead of set and carries a node column and
            // a title.
            result.addTable(tabularData);
            tabularData.setTitle("Starting servers in the node " + nodeNames);
            int nonRunningCount = 0;

            String serverName;
            if (!isSequentialStart) {
                ManagedThreadPool threadPool = getDedicatedPool("start/stop");
                // A LinkedHashMap keeps the rows in the order servers were collected from the
                // nodes.
                Map<String, Future<String>> futures = new LinkedHashMap<String, Future<String>>();
                for (Iterator<String> iterator2 = serverNames.iterator(); iterator2.hasNext(); ) {
                    serverName = iterator2.next();
                    // The current server is skipped only when other servers are also listed:
                    // [current, x] submits only x, while [current] alone is submitted.
                    if (!(serverName.equals(getServerName()) && serverNames.size() != 1)) {
                        futures.put(serverName, threadPool.submit(new StartServerWorkImpl(serverName, isForce, isStandby, SecurityCommonService.getCurrentSubject())));
                    }
                }

                for (Entry<String, Future<String>> entry : futures.entrySet()) {
                    serverName = entry.getKey();
                    // The node column is looked up per server rather than taken from the loop over
                    // nodes.
                    String nodeName = NodeTaskHandlerService.getInstance().getNodeName(serverName);

                    String resultMessage = null;
                    try {
                        resultMessage = entry.getValue().get();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        result.setError(true);
                    } catch (ExecutionException e) {
                        result.setError(true);
                        resultMessage = (e.getCause() != null) ? e.getCause().getMessage() : e.getMessage();
                    }

                    tabularData.addRow(new Object[]{nodeName, serverName, resultMessage == null ? "" : resultMessage});

                    if (!ManagedServerManager.getServerState(serverName).isRunning()) {
                        nonRunningCount++;
                    }
                }
            } else {
                for (Iterator<String> iterator2 = serverNames.iterator(); iterator2.hasNext(); ) {
                    serverName = iterator2.next();

                    // When there are two or more servers, then we may not start Admin Server.
                    if (!serverName.equals(getServerName()) || serverNames.size() == 1) {
                        // Same rule as the parallel branch, written as the negated form: start
                        // unless this is the current server and others exist.
                        StartServerWorkImpl startServerWork = new StartServerWorkImpl(serverName, isForce, isStandby, SecurityCommonService.getCurrentSubject());
                        String resultMessage = null;
                        try {
                            resultMessage = startServerWork.call();
                        } catch (Exception e) {
                            result.setError(true);
                            resultMessage = (e.getCause() != null) ? e.getCause().getMessage() : e.getMessage();
                        }

                        // Looked up only after the start call, just before the row is added.
                        String nodeName = NodeTaskHandlerService.getInstance().getNodeName(serverName);

                        tabularData.addRow(new Object[]{nodeName, serverName, resultMessage});
                    }

                    // Skipped servers are still counted, so a current server that is not running
                    // keeps the result in table form.
                    if (!ManagedServerManager.getServerState(serverName).isRunning()) {
                        nonRunningCount++;
                    }
                }
            }

            // Same success rule as startServer, with the accepted node names in the message
            // instead of a localized one.
            if (!result.isError() && nonRunningCount == 0) {
                result.setTemplate(SimpleMessageTemplate.class.getName());
                result.addMessage("All managed servers in the node " + nodeNames + " have been successfully started.");
            } else {
                tabularData.setHeader(ConsoleMessageBundle.getMessage(JeusMessage_NodeManagementCommands._316));
                result.setTemplate(TableTemplate.class.getName());
            }
        }

    }
}
