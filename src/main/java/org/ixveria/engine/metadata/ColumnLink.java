/*
 * Pairs a source and target column name, both stored in lower case; a null name throws
 * NullPointerException.
 */
package org.ixveria.engine.metadata;

public class ColumnLink {
	String srcColumnName;
	String tgtColumnName;

	public ColumnLink(String source_column_name, String target_column_name) {
		srcColumnName = source_column_name.toLowerCase();
		tgtColumnName = target_column_name.toLowerCase();
	}
}
