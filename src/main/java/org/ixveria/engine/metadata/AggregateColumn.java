/*
 * Holds one column of an aggregate step and renders it either as an aggregate call or as a plain
 * grouped column. The select part and the group part agree: a column that is not an aggregate
 * appears in both, an aggregate only in the select list.
 */
package org.ixveria.engine.metadata;

/** Aggregate or group-by column mapping. */
public class AggregateColumn {
	public String inputColumnName = "";// source_column_name,
	public String inputDataType = ""; // source_column_type,
	public String outputColumnName = ""; // target_column_name,
	public String outputDataType = ""; // target_column_type,
	public boolean isAggregate = false;// is_aggregate,
	public String aggregateName = "";// aggregate

	/**
	 * Every field is overwritten with the argument as passed, so a null argument replaces the
	 * empty-string default.
	 */
	public AggregateColumn(String input_column_name, String input_data_type, String output_column_name, String output_data_type,
			boolean is_aggregate, String aggregate_name) {
		inputColumnName = input_column_name;
		inputDataType = input_data_type;
		outputColumnName = output_column_name;
		outputDataType = output_data_type;
		isAggregate = is_aggregate;
		aggregateName = aggregate_name;
	}

	public String getSelectPartSqlQuote(BaseMeta meta) {
		if (isAggregate) {
			// Example: aggregateName SUM, input amount, output total gives SUM("amount") AS
			// "total" when meta.quote wraps in double quotes.
			return aggregateName + "(" + meta.quote(inputColumnName) + ") AS " + meta.quote(outputColumnName);
		} else {
			// Example: region into area gives "region" AS "area".
			return meta.quote(inputColumnName) + " AS " + meta.quote(outputColumnName);
		}
	}

	public String getGroupPartSqlQuote(BaseMeta meta) {
		if (isAggregate) {
			// Null marks an aggregate column, which has no place in GROUP BY.
			return null;
		} else {
			return meta.quote(inputColumnName);
		}
	}
}
