package jeus.tool.console.template;

import jeus.tool.console.model.Result;

/**
 * Prints a result's messages, one a line.
 */
public class SimpleMessageTemplate {
	public String format(Result result) {
		StringBuilder out = new StringBuilder();
		for (String message : result.getMessages()) {
			out.append(message).append('\n');
		}
		return out.toString();
	}
}
