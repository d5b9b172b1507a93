/*
 * Starts the admin server from a domain file, waits until the cluster has a leader, then turns
 * each typed line into a command call. execute splits the line into words and looks up the command
 * by name or alias. It marks the first bare word as the command's argument option, parses with
 * Commons CLI and formats the Result through its template class. Parse errors return the usage
 * text; other failures return their messages.
 */
package jeus.tool.console;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jeus.descriptor.JEUSConfigurationRoot;
import jeus.descriptor.JEUSDomainDescriptor;
import jeus.node.NodeManager;
import jeus.server.JeusServer;
import jeus.tool.console.command.AbstractCommand;
import jeus.tool.console.command.node.StartServerCommand;
import jeus.tool.console.command.server.StopServerCommand;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.executor.parser.ArgumentOption;
import jeus.tool.console.model.Result;
import jeus.tool.console.template.SimpleMessageTemplate;

import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * The admin console: runs the domain's admin server in this process and the commands typed on
 * standard input, until end of input or "exit".
 * Usage: Console <domain.properties>
 */
public class Console {
	// A word, or a double-quoted text that may be empty.
	private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	/**
	 * A name and each alias map to the same command instance; a key used twice keeps the later
	 * command.
	 */
	private final Map<String, AbstractCommand> commands = new HashMap<String, AbstractCommand>();
	private JeusServer adminServer;

	public Console() {
		for (AbstractCommand command : new AbstractCommand[] { new StartServerCommand(), new StopServerCommand() }) {
			commands.put(command.getName(), command);
			for (String alias : command.getAliases()) {
				commands.put(alias, command);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: console <domain.properties>");
			// Exit status 2 when no domain file argument is given.
			System.exit(2);
		}
		Console console = new Console();
		console.start(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// Reading stops at end of input or at a line that trims to exit; blank lines are skipped.
		while ((line = in.readLine()) != null && !line.trim().equals("exit")) {
			if (!line.isBlank()) {
				System.out.print(console.execute(line));
			}
		}
		console.stop();
		System.exit(0);
	}

	public void start(File domainFile) throws Exception {
		JEUSDomainDescriptor domain = JEUSConfigurationRoot.load(domainFile).getRuntimeDomainDescriptor();
		NodeManager.setDomainFile(domainFile);
		adminServer = new JeusServer(domain, domain.getAdminServerName(), false, false);
		adminServer.start();
		// The commands read the view that the leader keeps; the admin server, started first, leads.
		while (!adminServer.getSCFBase().getLeader().isLeaderAssigned()) {
			Thread.sleep(100);
		}
	}

	public void stop() {
		adminServer.shutdown();
	}

	/** Runs one typed line and returns what it prints. */
	public String execute(String line) {
		List<String> args = new ArrayList<String>();
		for (Matcher m = WORD.matcher(line); m.find();) {
			// Quotes are stripped: start-server "my server" -u admin gives start-server, my
			// server, -u, admin, and "" gives an empty word.
			args.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		// The first word names the command and is removed, leaving only its options and values.
		AbstractCommand command = commands.get(args.remove(0));
		if (command == null) {
			return "Unknown command. The commands: " + commands.keySet() + "\n";
		}
		Options options = command.getOptions();
		try {
			// Must run before parsing, since it inserts the argument option's flag into args.
			addBareValueOption(options, args);
			Result result = command.run(new DefaultParser().parse(options, args.toArray(new String[0])),
					new ConsoleContext());
			String template = result.getTemplate() != null ? result.getTemplate() : SimpleMessageTemplate.class.getName();
			// The template class is loaded by name and built with its no-argument constructor; it
			// must be a SimpleMessageTemplate.
			return ((SimpleMessageTemplate) Class.forName(template).getDeclaredConstructor().newInstance()).format(result);
		} catch (ParseException e) {
			StringWriter usage = new StringWriter();
			new HelpFormatter().printHelp(new PrintWriter(usage), 100, command.getName(), command.getSimpleDescription(),
					options, 1, 3, null, true);
			// The parser's message followed by the command's usage, laid out 100 columns wide.
			return e.getMessage() + "\n" + usage;
		} catch (Exception e) {
			Throwable cause = e.getCause();
			return e.getMessage() + (cause != null && cause.getMessage() != null ? "\n" + cause.getMessage() : "") + "\n";
		}
	}

	/** The first word that is neither an option nor an option's value becomes the ArgumentOption's value. */
	private static void addBareValueOption(Options options, List<String> args) {
		for (int i = 0; i < args.size(); i++) {
			Option option = args.get(i).startsWith("-") ? options.getOption(args.get(i)) : null;
			if (option != null && option.hasArg()) {
				// Skips the option's value, so it is not taken for the bare value.
				i++;
			} else if (!args.get(i).startsWith("-")) {
				for (Option candidate : options.getOptions()) {
					if (candidate instanceof ArgumentOption) {
						// With options -u (taking a value) and an argument option -n, the args -u
						// admin server1 become -u admin -n server1; only the first bare word is
						// marked.
						args.add(i, "-" + candidate.getOpt());
						return;
					}
				}
			}
		}
	}
}
