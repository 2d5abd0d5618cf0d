package org.ixveria.engine.steps.spark.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * ONSTAGEGROUP on SPARKSQL (GeneralGroupLoaderSpark): a PostgreSQL table copied into Parquet below fs.prefix, first
 * whole (split in parts by its watermark column), then only the rows above the Parquet's watermark; a Parquet
 * DATAFRAME after it reads the copy back.
 */
class GeneralGroupLoaderSparkTest extends SparkJobTestSupport {

	@Test
	void groupLoaderCopiesTableThenOnlyNewRows() throws Exception {
		// A leftover copy would hold a max id from an earlier run and turn the first run into a
		// delta.
		FileUtils.deleteQuietly(new File(FS, "onstage/og_src"));
		// eltm_txid records the transaction of the run that copied each row, and the final count
		// groups by it.
		target("drop table if exists spark_s.og_src, spark_s.og_rows", "create table spark_s.og_src (id int, name text)",
				"insert into spark_s.og_src values (1, 'Ann'), (2, 'Bob'), (3, 'Cy')", "create table spark_s.og_rows (id int, name text, eltm_txid bigint)");
		String[] cols = { "id int", "name string", "eltm_txid bigint" };
		String name = "spark_onstage_group";
		String xml = job(name, "SPARKSQL", SPARK, step("ONSTAGEGROUP", 1, "group", "<sourceConnection>" + PG + "</sourceConnection><sourceCatalog>postgres</sourceCatalog><sourceSchema>spark_s</sourceSchema>"
				+ "<argData>" + arg("parts", "2", "growth", "1", "threads", "2", "quote", "true", "runMetrics", "false") + "</argData>"
				+ "<onstageRecord><sourceObject>postgres/spark_s/og_src</sourceObject><targetObject>/onstage/og_src</targetObject><watermarks>id</watermarks><keys>id</keys>"
				+ "<staticFilter></staticFilter><profileName>og_src</profileName></onstageRecord>", "")
				+ dataframe(2, "copy", "/onstage/og_src", new String[] { "fileFormat", "Parquet", "outputAllRows", "true" }, cols) + arrow(101, 1, 2)
				+ writeJdbc(3, "og_rows", true) + arrow(102, 2, 3, cols));
		File job = jobFile(name, xml);

		assertEquals("COMPLETE", runBatch(job), String.join("\n", stepStates(name)));
		assertEquals(List.of("1|Ann", "2|Bob", "3|Cy"), rows("og_rows", "id, name", "id"));

		// Ids 4 and 5 are above the copy's max id 3, so the second run copies only these two,
		// giving counts 3 and 2.
		target("insert into spark_s.og_src values (4, 'Di'), (5, 'Ed')");
		assertEquals("COMPLETE", runBatch(job), String.join("\n", stepStates(name)));
		assertEquals(List.of("1|Ann", "2|Bob", "3|Cy", "4|Di", "5|Ed"), rows("og_rows", "id, name", "id"));
		// the second run copied only the two new rows (its own transaction id)
		assertEquals(List.of("3", "2"), target("select count(*) from spark_s.og_rows group by eltm_txid order by eltm_txid"));
	}
}
