/*
 * Gives stop commands a shared timeout option and a parser that turns the parsed command line into
 * a list of server names and a timeout in milliseconds. A subclass adds the option through
 * appendStopTimeoutOptions while building its Options, then makes a StopOptionParser and calls
 * invoke before reading either getter.
 */
package jeus.tool.console.command.server;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import jeus.tool.console.command.node.AbstractNodeCommand;
import jeus.tool.console.executor.CommandException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

/**
 * A command that stops servers, with the time to wait for each to leave.
 */
public abstract class AbstractStopCommand extends AbstractNodeCommand {
	protected static final String OPTION_NAME_TIMEOUT = "to";

	protected void appendStopTimeoutOptions(Options options) {
		Option timeout = new Option(OPTION_NAME_TIMEOUT, "timeout", true,
				"milliseconds to wait for each server to stop (default: server.shutdown.timeout of the domain).");
		timeout.setArgName("shutdown-timeout");
		options.addOption(timeout);
	}

	/** Reads the server names (empty names dropped) and the timeout (-1 when not given). */
	protected static class StopOptionParser {
		private final CommandLine cli;
		private final List<String> targetServerNames = new ArrayList<String>();
		/**
		 * Stays -1 unless the option is given; a typed value, even a negative one, replaces it.
		 */
		private long shutdownTimeout = -1;

		public StopOptionParser(CommandLine cli) {
			this.cli = cli;
		}

		public StopOptionParser invoke() throws CommandException {
			// StringTokenizer skips empty tokens, so "server1,,server2" gives two names and a
			// missing servers option gives an empty list. Names are not trimmed: "a, b" yields "a"
			// and " b".
			StringTokenizer st = new StringTokenizer(cli.getOptionValue("servers", ""), ",");
			while (st.hasMoreTokens()) {
				targetServerNames.add(st.nextToken());
			}
			String timeout = cli.getOptionValue(OPTION_NAME_TIMEOUT);
			try {
				if (timeout != null) {
					shutdownTimeout = Long.parseLong(timeout);
				}
			} catch (NumberFormatException e) {
				throw new CommandException("The shutdown timeout is not a number of milliseconds: " + timeout);
			}
			return this;
		}

		public List<String> getTargetServerNames() {
			return targetServerNames;
		}

		public long getShutdownTimeout() {
			return shutdownTimeout;
		}
	}
}
