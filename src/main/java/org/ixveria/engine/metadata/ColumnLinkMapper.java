/*
 * Keeps the ordered list of source-to-target column links for one step and renders them into SQL
 * fragments. Callers add links, can prune or respell them against real column lists or database
 * metadata, then ask for column lists, join conditions, update SET lists or placeholders. Every
 * rendering walks links in list order, so the source list, target list, placeholders and dialect
 * column list for one mapper line up position by position.
 */
package org.ixveria.engine.metadata;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.DialectMeta;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;

public class ColumnLinkMapper {
	BaseStep step;
	public List<TransformerLinker> links = new ArrayList<TransformerLinker>();

	public ColumnLinkMapper(BaseStep step_in) {
		step = step_in;
	}

	/**
	 * Rejects empty names and a second link to a target Helper.match already accepts, so each
	 * target column is fed by at most one link.
	 */
	public boolean addLink(String sourceName, String targetName) {
		if (Helper.isNullOrEmptyStr(sourceName))
			return false;
		if (Helper.isNullOrEmptyStr(targetName))
			return false;

		TransformerLinker link = new TransformerLinker(sourceName, targetName);

		if (!targetExists(targetName)) {
			links.add(link);
			return true;
		} else
			return false;
	}

	public boolean isProvidedSourceMappedToTarget(String sourceColumnName) {
		for (TransformerLinker link : links) {
			if (Helper.match(link.sourceColumn, sourceColumnName))
				return true;
		}
		return false;
	}

	public boolean isProvidedTargetMappedToSource(String targetColumnName) {
		for (TransformerLinker link : links) {
			if (Helper.match(link.targetColumn, targetColumnName))
				return true;
		}
		return false;
	}
 
	/**
	 * Shared loop bound for the two assert methods; each resets it from the list before using it.
	 */
	int size = links.size();

	public void assertSourceLinks(BaseStep step, List<Column> sourceList) {
		size = links.size();
		// Example: links a, b, c with b missing removes b at i=1, drops size to 2, and steps i
		// back so that c is checked next.
		for (int i = 0; i < size; i++) {
			if (!Helper.columnExists(links.get(i).sourceColumn, sourceList)) {
				step.dbLogInfo("Removing Link: " + links.get(i).sourceColumn + " --> " + links.get(i).targetColumn);
				links.remove(i);
				size--;
				// the next link has shifted into position i
				i--;
			}
		}
	}

	public void assertTargetLinks(BaseStep step, List<Column> targetList) {
		size = links.size();
		for (int i = 0; i < size; i++) {
			if (!Helper.columnExists(links.get(i).targetColumn, targetList)) {
				step.dbLogInfo("Removing Link: " + links.get(i).sourceColumn + " --> " + links.get(i).targetColumn);
				links.remove(i);
				size--;
				// the next link has shifted into position i
				i--;
			}
		}
	}

	/**
	 * Null or empty target names are never reported as present.
	 */
	Boolean targetExists(String targetName) {
		if (Helper.isNullOrEmptyStr(targetName))
			return false;

		for (TransformerLinker link : links) {
			if (Helper.match(link.targetColumn, targetName))
				return true;
		}
		return false;
	}

	public void print() {
		for (TransformerLinker link : links) {
			System.out.println(link.sourceColumn + " --> " + link.targetColumn);
		}
	}

	/**
	 * Rewrites matching source names with the spelling returned by the database for that table, so
	 * later quoted SQL uses the exact stored name.
	 */
	public void updateSourceLinks(BaseStep step, JdbcConnection jc, String database, String schema, String table) throws Exception {
		List<Column> columns = jc.getMppColumnsFromTable(step.job.jobType.toString(), database, schema, table);
		for (Column dbcol : columns) {
			updateSource(dbcol);
		}
	}

	public void updateTargetLinks(BaseStep step, JdbcConnection jc, String database, String schema, String table) throws Exception {
		List<Column> columns = jc.getMppColumnsFromTable(step.job.jobType.toString(), database, schema, table);
		for (Column dbcol : columns) {
			updateTarget(dbcol);
		}

		// Target names are copied first so removals happen outside any loop over links.
		List<String> targetColumns = new ArrayList<>();
		for (TransformerLinker session : links) {
			targetColumns.add(session.targetColumn);
		}
		for (String col : targetColumns) {
			// Links to target columns the table lacks are removed and logged as errors.
			if (!Helper.columnExists(col, columns)) {
				if (Helper.removeListItem(col, links, true)) {
					step.dbLogError("Warning!! Removed missing map to target column --> " + col);
				}
			}
		}
	}

	void updateSource(Column col) {
		for (TransformerLinker linker : links) {
			if (Helper.match(col.columnName, linker.sourceColumn)) {
				linker.sourceColumn = col.columnName;
			}
		}
	}

	void updateTarget(Column col) {
		for (TransformerLinker linker : links) {
			if (Helper.match(col.columnName, linker.targetColumn)) {
				linker.targetColumn = col.columnName;
			}
		}
	}

	/**
	 * Joins source names with ", ", each wrapped in the job's encloser; no links gives an empty
	 * string.
	 */
	public String getSourceColumnsCSVQuoted(BaseStep step) {
		String quoteChar = step.job.getEncloser();
		String output = "";
		for (TransformerLinker link : links) {
			if (output.length() == 0)
				output = quoteChar + link.sourceColumn + quoteChar;
			else
				output += ", " + quoteChar + link.sourceColumn + quoteChar;
		}
		return output;
	}

	public String getTargetColumnsCSVQuoted(BaseStep step) {
		String quoteChar = step.job.getEncloser();
		String output = "";
		for (TransformerLinker link : links) {
			if (output.length() == 0)
				output = quoteChar + link.targetColumn + quoteChar;
			else
				output += ", " + quoteChar + link.targetColumn + quoteChar;
		}
		return output;
	}

	/**
	 * Returns the stored spelling of the first link whose source name matches, or null when none
	 * does.
	 */
	String getColumnNameSource(String colName) {
		for (TransformerLinker link : links) {
			if (Helper.match(colName, link.sourceColumn)) {
				return link.sourceColumn;
			}
		}
		return null;
	}

	String getColumnNameTarget(String colName) {
		for (TransformerLinker link : links) {
			if (Helper.match(colName, link.targetColumn)) {
				return link.targetColumn;
			}
		}
		return null;
	}

	/**
	 * Each key is trimmed, looked up on the source side for the left alias and on the target side
	 * for the right alias, and the pairs are joined with AND. Example: keys id and day with
	 * aliases s and t give s.id = t.id AND s.day = t.day, each part passed through step.job.quote.
	 */
	public String getEquiJoinKeysConditionTableAlias(String[] keyColumns, String leftAlias, String rightAlias) {
		String condition = "";
		for (String keyColumn : keyColumns) {
			String expr = step.job.quote(leftAlias) + "." + step.job.quote(getColumnNameSource(keyColumn.trim())) + " = "
					+ step.job.quote(rightAlias) + "." + step.job.quote(getColumnNameTarget(keyColumn.trim()));
			if (condition.length() > 0)
				condition += " AND " + expr;
			else
				condition = expr;
		}
		return condition;
	}

	public String getEquiJoinKeysConditionPushScan(String[] keyColumns, String leftAlias, String rightAlias, AgentArg loadOptions) {
		String quoteChar = step.job.getEncloser();
		String condition = "";
		for (String keyColumn : keyColumns) {
			// Unlike the table-alias variant, the aliases here are written as given and only the
			// column names are wrapped in the encloser.
			String expr = leftAlias + "." + quoteChar + getColumnNameSource(keyColumn.trim()) + quoteChar + " = " + rightAlias + "." + quoteChar
					+ getColumnNameTarget(keyColumn.trim()) + quoteChar;
			if (condition.length() > 0)
				condition += " AND " + expr;
			else
				condition = expr;
		}
		// When is.scan.expression is set, scan.expression is ANDed on, or stands alone if there
		// were no keys.
		if (loadOptions.isTrue("is.scan.expression")) {
			if (condition.length() == 0)
				condition = loadOptions.getString("scan.expression");
			else
				condition += " AND " + loadOptions.getString("scan.expression");
		}
		return condition;
	}

	/**
	 * Example: one link amount to amt with aliases s and t gives "t"."amt" = "s"."amount" when the
	 * encloser is a double quote.
	 */
	public String getUpdateSetCondition(String leftAlias, String rightAlias) {
		String output = "";
		for (TransformerLinker linker : links) {
			if (output.length() == 0)
				output = quote(rightAlias) + "." + quote(linker.targetColumn) + " = " + quote(leftAlias) + "." + quote(linker.sourceColumn);
			else
				output += ", " + quote(rightAlias) + "." + quote(linker.targetColumn) + " = " + quote(leftAlias) + "." + quote(linker.sourceColumn);
		}
		return output;
	}

	String quote(String str) {
		return step.job.getEncloser() + str + step.job.getEncloser();
	}

	public String getTargetColumns() {
		String output = "";
		for (TransformerLinker linker : links) {
			if (output.length() == 0)
				output = quote(linker.targetColumn);
			else
				output += ", " + quote(linker.targetColumn);
		}
		return output;
	}

	public String getSourceColumns() {
		String output = "";
		for (TransformerLinker linker : links) {
			if (output.length() == 0)
				output = quote(linker.sourceColumn);
			else
				output += ", " + quote(linker.sourceColumn);
		}
		return output;
	}

	/**
	 * Keeps only source names that also match the target name of some link.
	 */
	public List<String> getSourceColumnsList() {
		List<String> output = new ArrayList<>();
		for (TransformerLinker linker : links) {
			if (getColumnNameTarget(linker.sourceColumn) != null) {
				output.add(linker.sourceColumn);
			}
		}
		return output;
	}

	/**
	 * One placeholder per link, so three links give "?, ?, ?", matching getColumnsCSV in count and
	 * order.
	 */
	public String getQuestionsCSV() {
		String q_csv = "";
		for (int i = 0; i < links.size(); i++) {
			if (q_csv.length() == 0)
				q_csv = "?";
			else
				q_csv += ", ?";
		}
		return q_csv;
	}

	/**
	 * Quotes target names through DialectMeta for the given dialect instead of the job's encloser.
	 */
	public String getColumnsCSV(DBTypes dialect) {
		String c_csv = "";
		for (TransformerLinker link : links) {
			if (c_csv.length() == 0)
				c_csv = DialectMeta.quote(dialect, link.targetColumn);
			else
				c_csv += ", " + DialectMeta.quote(dialect, link.targetColumn);
		}
		return c_csv;
	}
}
