/*
 * Builds one SPARKSQL job that feeds each kind of SQL step from a CSV orders source (ids 1 to 4,
 * customers a, b, a, c, amounts 50, 150, 250, 120) or a JSON customers source, lands each result
 * in its own spark_s table through WRITEJDBC, and checks the rows. Steps, arrows and tables are
 * tied together only by the ids and names written into the XML, so each arrow's source and target
 * ids must match the steps it joins, and each target table also has to be in the drop list.
 */
package org.ixveria.engine.steps.spark.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The SQL steps of a SPARKSQL job in one job, each feeding a WRITEJDBC step into PostgreSQL: CSV and JSON DATAFRAME
 * sources, a mapping TRANSFORMER (arrow), FILTER, FUNCTION (with the iM2Long0 and iTrim UDFs), FUNCTION2, AGGREGATE2,
 * AGGREGATE (grouped and ungrouped), UNION, DEDUPE, MINUS, JOIN, DATAMASK (iEncode), SparkDataCache, and PIVOT read
 * back by a Parquet DATAFRAME.
 */
class SparkSqlStepsTest extends SparkJobTestSupport {
	/**
	 * Three cols specs, with id marked as the key column; orders() splits them for the many steps
	 * and arrows that carry these columns.
	 */
	static final String ORDERS = "id int key,cust string,amount int";

	static String[] orders() {
		return ORDERS.split(",");
	}

	@Test
	void everySqlStepLandsItsRows() throws Exception {
		// Every WRITEJDBC here appends without truncating, so each table is dropped first to keep
		// rows from earlier runs out, and Spark creates it again.
		target("drop table if exists spark_s.filtered, spark_s.func, spark_s.mapped, spark_s.func2, spark_s.agg2, spark_s.agg, spark_s.agg_all, spark_s.union_all, "
				+ "spark_s.deduped, spark_s.minus, spark_s.joined, spark_s.masked, spark_s.cached, spark_s.pivot");
		// fsFile returns the path relative to fs.prefix, which is the form the DATAFRAME
		// objectPath takes.
		String ordersCsv = fsFile("sql/in/orders.csv", "id,cust,amount", "1,a,50", "2,b,150", "3,a,250", "4,c,120");
		String customersJson = fsFile("sql/in/customers.json", "{\"cust\":\"a\",\"name\":\"Ann\"}", "{\"cust\":\"b\",\"name\":\"Bob\"}");
		StringBuilder b = new StringBuilder();
		// The sep value 44 is the comma's character code, matching the CSV written above.
		b.append(dataframe(1, "orders", ordersCsv, new String[] { "fileFormat", "Csv", "sep", "44", "header", "true", "inferSchema", "true", "outputAllRows", "true" }, orders()));
		b.append(dataframe(2, "customers", customersJson, new String[] { "fileFormat", "Json", "outputAllRows", "true" }, "cust string", "name string"));
		// FILTER
		b.append(sstep("FILTER", 3, "big", "<filterCondition>amount &gt; 100</filterCondition>", orders()));
		// Each SQL step follows the same pattern: an arrow from its source step, a WRITEJDBC step,
		// and an arrow into it. Arrow ids start at 101, so they never collide with the step ids,
		// which run from 1 to 30.
		b.append(arrow(101, 1, 3, orders())).append(writeJdbc(4, "filtered", false)).append(arrow(102, 3, 4, orders()));
		// FUNCTION: expressions of transit columns, through the iM2Long0 (digits of the text) and iTrim UDFs
		b.append(step("FUNCTION", 5, "func", "", cols("id int", "amount2 int", "code bigint", "t string")).replace("</stepDetail>", "</stepDetail><transitColumns>"
				+ cols("id int", "amount2 int =amount~*~2", "code bigint =iM2Long0(concat('c',~cust,~'7',~cast(id~as~string)))", "t string =iTrim(concat('~',~cust,~'~'))") + "</transitColumns>"));
		// The FUNCTION output columns are plain and the inserted transitColumns carry the
		// expressions, with each ~ turned into a space. For id 1, concat gives ca71, iM2Long0
		// keeps its digits 71, iTrim turns ' a ' into a, and amount 50 doubles to 100.
		b.append(arrow(103, 1, 5, orders())).append(writeJdbc(6, "func", false)).append(arrow(104, 5, 6, "id int", "amount2 int", "code bigint", "t string"));
		// TRANSFORMER (an arrow) that renames a column and fills an unlinked one with a typed null
		b.append(writeJdbc(30, "mapped", false)).append("<stepArrow><stepID>131</stepID><sourceStep>1</sourceStep><targetStep>30</targetStep>"
				+ "<inputColumn><columnName>id</columnName><dataType>int</dataType></inputColumn><inputColumn><columnName>cust</columnName><dataType>string</dataType></inputColumn>"
				+ "<outputColumn><columnName>key_id</columnName><dataType>int</dataType></outputColumn><outputColumn><columnName>note</columnName><dataType>string</dataType></outputColumn>"
				+ "<linker><source>id</source><target>key_id</target></linker></stepArrow>\n");
		// FUNCTION2: WHERE, GROUP BY, HAVING
		b.append(sstep("FUNCTION2", 7, "func2", "<filterExpression>amount &gt; 60</filterExpression><havingExpression>sum(amount) &gt; 130</havingExpression>"
				+ "<aggregateOutputColumn><alias>cust</alias><aggregateExpression>cust</aggregateExpression><dataType>string</dataType><isAggregate>false</isAggregate><isGroupBy>true</isGroupBy></aggregateOutputColumn>"
				+ "<aggregateOutputColumn><alias>total</alias><aggregateExpression>sum(amount)</aggregateExpression><dataType>bigint</dataType><isAggregate>true</isAggregate><isGroupBy>false</isGroupBy></aggregateOutputColumn>",
				"cust string", "total bigint"));
		// Trace of FUNCTION2: WHERE amount > 60 drops id 1, the group sums are a 250, b 150 and c
		// 120, and HAVING sum > 130 leaves only a and b.
		b.append(arrow(105, 1, 7, orders())).append(writeJdbc(8, "func2", false)).append(arrow(106, 7, 8, "cust string", "total bigint"));
		// AGGREGATE2 (the FUNCTION2 class): no grouped column
		b.append(sstep("AGGREGATE2", 9, "agg2", "<aggregateOutputColumn><alias>n</alias><aggregateExpression>count(*)</aggregateExpression><dataType>bigint</dataType><isAggregate>true</isAggregate><isGroupBy>false</isGroupBy></aggregateOutputColumn>",
				"n bigint"));
		// AGGREGATE2 with only count(*) gives a single row, 4.
		b.append(arrow(107, 1, 9, orders())).append(writeJdbc(10, "agg2", false)).append(arrow(108, 9, 10, "n bigint"));
		// AGGREGATE (SparkAggregate): grouped (cust renamed buyer), and with no grouped column (no GROUP BY: one row)
		String sum = "<aggregateColumn><inputColumnName>amount</inputColumnName><inputDataType>int</inputDataType><outputColumnName>total</outputColumnName><outputDataType>bigint</outputDataType><isAggregate>true</isAggregate><aggregateName>sum</aggregateName></aggregateColumn>";
		b.append(sstep("AGGREGATE", 11, "agg", "<aggregateColumn><inputColumnName>cust</inputColumnName><inputDataType>string</inputDataType><outputColumnName>buyer</outputColumnName><outputDataType>string</outputDataType><isAggregate>false</isAggregate><aggregateName></aggregateName></aggregateColumn>" + sum,
				"buyer string", "total bigint"));
		// The non-aggregate column with an empty aggregateName is the group key, renamed buyer; a
		// sums 50 + 250 = 300.
		b.append(arrow(109, 1, 11, orders())).append(writeJdbc(12, "agg", false)).append(arrow(110, 11, 12, "buyer string", "total bigint"));
		// With only the sum column there is no GROUP BY, so a single row of 570 comes out.
		b.append(sstep("AGGREGATE", 13, "agg_all", sum, "total bigint"));
		b.append(arrow(111, 1, 13, orders())).append(writeJdbc(14, "agg_all", false)).append(arrow(112, 13, 14, "total bigint"));
		// UNION ALL of FILTER and the orders, then DEDUPE
		b.append(sstep("UNION", 15, "union", "<isUnionAll>true</isUnionAll>", orders()));
		// Two arrows feed UNION: FILTER's ids 2, 3 and 4 plus all of 1 to 4 give seven rows, which
		// DEDUPE cuts back to four.
		b.append(arrow(113, 3, 15, orders())).append(arrow(114, 1, 15, orders())).append(writeJdbc(16, "union_all", false)).append(arrow(115, 15, 16, orders()));
		b.append(sstep("DEDUPE", 17, "dedupe", "", orders()));
		b.append(arrow(116, 15, 17, orders())).append(writeJdbc(18, "deduped", false)).append(arrow(117, 17, 18, orders()));
		// MINUS: orders (A, arrow 118) except FILTER
		b.append(sstep("MINUS", 19, "minus", "<sourceA>$118.orders</sourceA>", orders()));
		// sourceA names arrow 118 from orders as the kept side, so orders minus FILTER leaves only
		// id 1.
		b.append(arrow(118, 1, 19, orders())).append(arrow(119, 3, 19, orders())).append(writeJdbc(20, "minus", false)).append(arrow(120, 19, 20, orders()));
		// JOIN orders and customers
		b.append(sstep("JOIN", 21, "join", "<firstJoinSource>$121</firstJoinSource><joinSource><sourceAlias>$121</sourceAlias></joinSource><joinSource><sourceAlias>$122</sourceAlias></joinSource>"
				+ "<joinCondition><joinType>Inner Join</joinType><joinWith>$122</joinWith><joinExpression>$121.cust = $122.cust</joinExpression></joinCondition>"
				+ "<joinOutputColumn><columnName>$121.id</columnName><dataType>int</dataType><alias>id</alias></joinOutputColumn>"
				+ "<joinOutputColumn><columnName>$122.name</columnName><dataType>string</dataType><alias>name</alias></joinOutputColumn>", "id int", "name string"));
		// The $121 and $122 aliases are the arrow ids; the inner join on cust drops id 4, because
		// customer c has no JSON row.
		b.append(arrow(121, 1, 21, orders())).append(arrow(122, 2, 21, "cust string", "name string")).append(writeJdbc(22, "joined", false)).append(arrow(123, 21, 22, "id int", "name string"));
		// DATAMASK: the tagged column gets the postfix; its expression masks it with the iEncode UDF
		b.append(step("DATAMASK", 23, "mask", "<maskFunction>iEncode</maskFunction><returnType>string</returnType><postFix>_enc</postFix>", cols("cust string", "name_enc string"))
				.replace("</stepDetail>", "</stepDetail><transitColumns>" + cols("cust string", "name string =iEncode(name) #mask") + "</transitColumns>"));
		// The tagged name column's output takes the _enc postfix, and its values are compared as
		// masked strings, not as the names themselves.
		b.append(arrow(124, 2, 23, "cust string", "name string")).append(writeJdbc(24, "masked", false)).append(arrow(125, 23, 24, "cust string", "name_enc string"));
		// SparkDataCache
		b.append(sstep("SparkDataCache", 25, "cache", "", orders()));
		// The cache is fed from FILTER, so it holds three rows, which the PERSIST CACHE log line
		// must report.
		b.append(arrow(126, 3, 25, orders())).append(writeJdbc(26, "cached", false)).append(arrow(127, 25, 26, orders()));
		// PIVOT writes parquet below fs.prefix; a Parquet DATAFRAME after it (ordering arrow) reads it back
		b.append(sstep("PIVOT", 27, "pivot", "<pivotName>spark_pivot</pivotName><pivotColumn>cust</pivotColumn><pivotValueColumn>amount</pivotValueColumn><pivotColumnPrefix>p_</pivotColumnPrefix><aggregateFunction>sum($COLUMN)</aggregateFunction><maxColumns>10</maxColumns>"));
		// PIVOT has no output columns; its result is parquet below fs.prefix, which step 28 reads
		// from /integrator/PIVOT/spark_pivot.
		b.append(arrow(128, 1, 27, orders()));
		b.append(dataframe(28, "pivoted", "/integrator/PIVOT/spark_pivot", new String[] { "fileFormat", "Parquet", "outputAllRows", "true" }, "id int", "p_a bigint", "p_b bigint", "p_c bigint"));
		// Arrow 129 carries no columns and only orders the PIVOT before the DATAFRAME that reads
		// its files.
		b.append(arrow(129, 27, 28)).append(writeJdbc(29, "pivot", false)).append(arrow(130, 28, 29, "id int", "p_a bigint", "p_b bigint", "p_c bigint"));

		String name = "spark_sql_steps";
		// The step states serve as the failure message, naming the step that did not complete.
		assertEquals("COMPLETE", runBatch(jobFile(name, job(name, "SPARKSQL", SPARK, b.toString()))), String.join("\n", stepStates(name)));

		assertEquals(List.of("2|b|150", "3|a|250", "4|c|120"), rows("filtered", "id, cust, amount", "id"));
		// The t column is bracketed so the check shows whether iTrim left any spaces.
		assertEquals(List.of("1|100|71|[a]", "2|300|72|[b]", "3|500|73|[a]", "4|240|74|[c]"), rows("func", "id, amount2, code, '[' || t || ']'", "id"));
		// The TRANSFORMER arrow links only id to key_id, so note is null in every row and shows as
		// -.
		assertEquals(List.of("1|-", "2|-", "3|-", "4|-"), rows("mapped", "key_id, coalesce(note, '-')", "key_id"));
		assertEquals(List.of("a|250", "b|150"), rows("func2", "cust, total", "cust"));
		assertEquals(List.of("4"), rows("agg2", "n", "n"));
		assertEquals(List.of("a|300", "b|150", "c|120"), rows("agg", "buyer, total", "buyer"));
		assertEquals(List.of("570"), rows("agg_all", "total", "total"));
		assertEquals(List.of("1", "2", "2", "3", "3", "4", "4"), rows("union_all", "id", "id"));
		assertEquals(List.of("1|a|50", "2|b|150", "3|a|250", "4|c|120"), rows("deduped", "id, cust, amount", "id"));
		assertEquals(List.of("1|a|50"), rows("minus", "id, cust, amount", "id"));
		assertEquals(List.of("1|Ann", "2|Bob", "3|Ann"), rows("joined", "id, name", "id"));
		assertEquals(List.of("a|QW5u", "b|Qm9i"), rows("masked", "cust, name_enc", "cust"));
		assertEquals(List.of("2", "3", "4"), rows("cached", "id", "id"));
		assertTrue(stepLog(name, "cache").stream().anyMatch(l -> l.contains("PERSIST CACHE") && l.contains("3 ROWS")), String.join("\n", stepLog(name, "cache")));
		// Each order's amount lands in the p_ column of its customer, one row per id, and the
		// other two columns stay null.
		assertEquals(List.of("1|50|-|-", "2|-|150|-", "3|250|-|-", "4|-|-|120"), rows("pivot", "id, coalesce(p_a::text, '-'), coalesce(p_b::text, '-'), coalesce(p_c::text, '-')", "id"));
	}
}
