package org.ixveria.engine.steps.spark.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * DATAFRAME as a target: a CSV source appended to a Parquet data frame run after run, its default output (the
 * latest version of each key: an upsert), and Parquet scans of the same data frame for all rows and for the delta
 * (rows of transactions after the batch's last complete run).
 */
class SparkDataFrameTest extends SparkJobTestSupport {
	/**
	 * The key on id is what the upsert output collapses rows on.
	 */
	static final String[] ORDERS = { "id int key", "cust string", "amount int" };

	@Test
	void appendKeepsEveryRunAndOutputsLatestAndDelta() throws Exception {
		// Removing the data frame makes the first write run create it.
		FileUtils.deleteQuietly(new File(FS, "df/out"));
		target("drop table if exists spark_s.df_latest, spark_s.df_delta, spark_s.df_all",
				"create table spark_s.df_latest (id int, cust text, amount int)", "create table spark_s.df_delta (id int, cust text, amount int)",
				"create table spark_s.df_all (id int, cust text, amount int)");
		String in = "/df/in/orders.csv", out = "/df/out/orders";
		String[] parquet = { "fileFormat", "Parquet" };
		StringBuilder w = new StringBuilder();
		w.append(dataframe(1, "orders_in", in, new String[] { "fileFormat", "Csv", "sep", "44", "header", "true", "inferSchema", "true", "outputAllRows", "true" }, ORDERS));
		// isAppend keeps earlier runs' rows; isUpsert makes the step's output the latest row of
		// each key.
		w.append(dataframe(2, "orders_pq", out, new String[] { "fileFormat", "Parquet", "compression", "snappy", "isAppend", "true", "isUpsert", "true" }, ORDERS));
		// Truncating df_latest leaves only the current run's output in it.
		w.append(arrow(101, 1, 2, ORDERS)).append(writeJdbc(3, "df_latest", true)).append(arrow(102, 2, 3, ORDERS));
		String write = "spark_df_write";
		File writeJob = jobFile(write, job(write, "SPARKSQL", SPARK, w.toString()));
		// a second job scans the data frame: its delta is what was written since its own last complete run
		StringBuilder s = new StringBuilder();
		// outputDeltaOnly returns only the rows written after this scan job's last complete run.
		s.append(dataframe(1, "orders_delta", out, new String[] { parquet[0], parquet[1], "outputDeltaOnly", "true" }, ORDERS));
		s.append(writeJdbc(2, "df_delta", true)).append(arrow(101, 1, 2, ORDERS));
		s.append(dataframe(3, "orders_all", out, new String[] { parquet[0], parquet[1], "outputAllRows", "true" }, ORDERS));
		s.append(writeJdbc(4, "df_all", true)).append(arrow(102, 3, 4, ORDERS));
		String scan = "spark_df_scan";
		File scanJob = jobFile(scan, job(scan, "SPARKSQL", SPARK, s.toString()));

		fsFile("df/in/orders.csv", "id,cust,amount", "1,a,50", "2,b,150", "3,a,250", "4,c,120");
		assertEquals("COMPLETE", runBatch(writeJob), String.join("\n", stepStates(write)));
		// first run: no data frame yet, written whole; its output is the input
		assertEquals(List.of("1|a|50", "2|b|150", "3|a|250", "4|c|120"), rows("df_latest", "id, cust, amount", "id"));
		assertEquals("COMPLETE", runBatch(scanJob), String.join("\n", stepStates(scan)));
		assertEquals(List.of("1", "2", "3", "4"), rows("df_all", "id", "id"));

		// The input file is replaced: id 2 changes from 150 to 175, and id 5 is new.
		fsFile("df/in/orders.csv", "id,cust,amount", "2,b,175", "5,d,90");
		assertEquals("COMPLETE", runBatch(writeJob), String.join("\n", stepStates(write)));
		// appended: both runs' rows are kept; the output holds the latest row of each key
		assertEquals(List.of("1|a|50", "2|b|175", "3|a|250", "4|c|120", "5|d|90"), rows("df_latest", "id, cust, amount", "id"));
		assertEquals("COMPLETE", runBatch(scanJob), String.join("\n", stepStates(scan)));
		// 4 rows from the first run plus 2 from the second, so id 2 appears twice.
		assertEquals(List.of("1", "2", "2", "3", "4", "5"), rows("df_all", "id", "id"));
		// Only the second write's rows are newer than the first scan run.
		assertEquals(List.of("2|b|175", "5|d|90"), rows("df_delta", "id, cust, amount", "id"));
	}
}
