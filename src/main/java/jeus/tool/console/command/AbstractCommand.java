package jeus.tool.console.command;

import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.model.Result;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * A console command: found by its name or an alias, its options parsed with commons-cli, then
 * run.
 */
public abstract class AbstractCommand {
	public abstract Options getOptions();

	public abstract String getName();

	public abstract String[] getAliases();

	public abstract String getSimpleDescription();

	public abstract Result run(CommandLine line, ConsoleContext context) throws CommandException;

	/** The name the security check is keyed by. */
	public String getSecurity() {
		return getName();
	}
}
