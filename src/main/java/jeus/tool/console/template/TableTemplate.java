/*
 * Renders a Result as plain text by taking the message lines from SimpleMessageTemplate and
 * appending each table below them.
 */
package jeus.tool.console.template;

import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;

/**
 * Prints a result's messages and then each table: its title, its header, the column names and
 * the rows, in columns as wide as their widest cell.
 */
public class TableTemplate extends SimpleMessageTemplate {
	public String format(Result result) {
		StringBuilder out = new StringBuilder(super.format(result));
		for (TabularData table : result.getTables()) {
			for (String line : new String[] { table.getTitle(), table.getHeader() }) {
				if (line != null) {
					out.append(line).append('\n');
				}
			}
			String[] names = table.getDisplayNames();
			int[] widths = new int[names.length];
			// A column is as wide as the longest of its name and its cells as String.valueOf
			// prints them, so a null cell counts as 4. Example: "Result" (6) with cells "OK" and
			// "FAILED" gives 6.
			for (int i = 0; i < names.length; i++) {
				widths[i] = names[i].length();
				for (Object[] row : table.getRows()) {
					widths[i] = Math.max(widths[i], String.valueOf(row[i]).length());
				}
			}
			appendRow(out, names, widths);
			// Joints of "-+-" in the rule line up under the " | " between cells.
			for (int i = 0; i < names.length; i++) {
				out.append(i == 0 ? "" : "-+-").append("-".repeat(widths[i]));
			}
			out.append('\n');
			for (Object[] row : table.getRows()) {
				appendRow(out, row, widths);
			}
		}
		return out.toString();
	}

	private static void appendRow(StringBuilder out, Object[] cells, int[] widths) {
		StringBuilder row = new StringBuilder();
		for (int i = 0; i < widths.length; i++) {
			// Each cell is left-justified and padded with spaces to its column width; a row needs
			// at least as many cells as there are column names.
			row.append(i == 0 ? "" : " | ").append(String.format("%-" + widths[i] + "s", cells[i]));
		}
		// Trailing spaces from padding the last column are dropped.
		out.append(row.toString().stripTrailing()).append('\n');
	}
}
