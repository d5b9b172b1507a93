package jeus.tool.console.executor.parser;

import org.apache.commons.cli.Option;

/**
 * An option with one value that may also be given bare, without its name:
 * "start-server server1" is "start-server -servers server1".
 */
public class ArgumentOption extends Option {
	private static final long serialVersionUID = 1L;

	public ArgumentOption(String name, String description) {
		super(name, true, description);
	}
}
