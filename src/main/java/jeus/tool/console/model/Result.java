package jeus.tool.console.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a command returns: messages, tables, whether something failed, and the name of the
 * template class that prints it (none: the messages are printed).
 */
public class Result {
	private final List<String> messages = new ArrayList<String>();
	private List<TabularData> tables = new ArrayList<TabularData>();
	private boolean error;
	private String template;

	public List<String> getMessages() {
		return messages;
	}

	public void addMessage(String message) {
		messages.add(message);
	}

	/** Replaces the messages added so far. */
	public void setMessage(String message) {
		messages.clear();
		messages.add(message);
	}

	public List<TabularData> getTables() {
		return tables;
	}

	public void addTable(TabularData table) {
		tables.add(table);
	}

	public void setTable(TabularData table) {
		tables.clear();
		tables.add(table);
	}

	public void setData(List<TabularData> tables) {
		this.tables = tables;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}
}
