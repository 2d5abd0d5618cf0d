/*
 * Runs the example SPARKSQL job from examples/ with its input folder moved to an orders CSV below
 * fs.prefix and its output moved to a fresh local folder. It then checks every step and arrow
 * state and the rows of the gzip CSV the job exports.
 */
package org.ixveria.engine.steps.spark.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * The README's SPARKSQL example job (CSV DATAFRAME, FILTER, EXPORT as gzip CSV) through RunBatch's own path, with its
 * folder variables pointed at the test's folders.
 */
class SparkSqlExampleJobTest extends SparkJobTestSupport {

	@Test
	void exampleJobExportsTheBigOrders() throws Exception {
		File out = new File(HOME, "example/out");
		// Cleared first so that part files from an earlier run are not read back with this run's
		// output.
		FileUtils.deleteQuietly(out);
		fsFile("example/in/orders.csv", "id,amount", "1,50", "2,150", "3,250");
		// Only whole element texts are swapped: the input becomes /example/in, which is relative
		// to fs.prefix as fsFile returns it, and the output becomes an absolute local path.
		String xml = new String(Files.readAllBytes(new File("examples/sparksql_job.xml").toPath()), StandardCharsets.UTF_8)
				.replace(">/tmp/spark_in<", ">/example/in<").replace(">/tmp/spark_out<", ">" + out.getAbsolutePath() + "<");
		assertEquals("COMPLETE", runBatch(jobFile("spark_big_orders", xml)));
		assertEquals(List.of("orders_in=COMPLETE", "orders_in-->big_only=COMPLETE", "big_only=COMPLETE", "big_only-->big_out=COMPLETE", "big_out=COMPLETE"),
				stepStates("spark_big_orders"));
		List<String> lines = new ArrayList<>();
		for (File f : new File(out, "big_orders").listFiles((d, n) -> n.endsWith(".csv.gz")))
			try (BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(f)), StandardCharsets.UTF_8))) {
				r.lines().forEach(lines::add);
			}
		// The export can be split over several part files that are read in no fixed order, so the
		// lines are sorted; of the amounts 50, 150 and 250, only ids 2 and 3 pass the filter.
		lines.sort(null);
		assertEquals(List.of("2,150", "3,250"), lines);
	}
}
