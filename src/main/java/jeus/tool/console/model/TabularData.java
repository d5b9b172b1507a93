package jeus.tool.console.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of a command's result: a title, a header line, the column names and the rows.
 */
public class TabularData {
	private String title;
	private String header;
	private String[] displayNames = new String[0];
	private final List<Object[]> rows = new ArrayList<Object[]>();

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public String[] getDisplayNames() {
		return displayNames;
	}

	public void setDisplayNames(String[] displayNames) {
		this.displayNames = displayNames;
	}

	public List<Object[]> getRows() {
		return rows;
	}

	public void addRow(Object[] row) {
		rows.add(row);
	}
}
