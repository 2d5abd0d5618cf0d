package org.ixveria.engine.steps.spark.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * RunOnstage2Parquet as its users run it: its own JVM (java -cp ... with the add-opens options), a pipe-delimited file
 * with a header in, Parquet out; a Parquet DATAFRAME job reads the output back. Its Spark scratch folder is below
 * MAESTRO_TMP_DIR, not a relative "null" folder in the working directory.
 */
class RunOnstage2ParquetTest extends SparkJobTestSupport {

	@Test
	void convertsPipeFileToParquet() throws Exception {
		File work = new File(HOME, "r2p/work");
		// Deleting the parent folder clears run.log and any "null" folder from an earlier run, so
		// the checks below see only this run.
		FileUtils.deleteQuietly(work.getParentFile());
		work.mkdirs();
		File out = new File(FS, "r2p/out");
		FileUtils.deleteQuietly(out);
		String in = fsFile("r2p/in/orders.psv", "id|name", "1|Ann", "2|Bob");

		List<String> command = new ArrayList<>();
		// The child JVM comes from the same Java installation as the test's.
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		// Only the --add-opens options are copied from this JVM's arguments; the child gets the
		// test's class path and nothing else.
		for (String a : ManagementFactory.getRuntimeMXBean().getInputArguments())
			if (a.startsWith("--add-opens")) command.add(a);
		command.add("-Dspark.ui.enabled=false");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add("org.ixveria.engine.launcher.RunOnstage2Parquet");
		command.add("--infile");
		command.add(new File(FS, in).getAbsolutePath());
		command.add("--outfolder");
		command.add(out.getAbsolutePath());
		// The working folder is work, so a scratch folder on a relative "null" path would land in
		// work and fail the check below.
		Process p = new ProcessBuilder(command).directory(work).redirectErrorStream(true).redirectOutput(new File(work.getParentFile(), "run.log")).start();
		// If the child is still running after 180 seconds, exitValue throws
		// IllegalThreadStateException and the test fails.
		p.waitFor(180, TimeUnit.SECONDS);
		// On failure, the message shows the child's combined output.
		assertEquals(0, p.exitValue(), FileUtils.readFileToString(new File(work.getParentFile(), "run.log"), "UTF-8"));
		assertFalse(new File(work, "null").exists());

		target("drop table if exists spark_s.r2p_rows");
		String name = "spark_r2p_read";
		String[] cols = { "id string", "name string" };
		// "/r2p/out" is relative to fs.prefix, so it is the same folder as out.
		assertEquals("COMPLETE", runBatch(jobFile(name, job(name, "SPARKSQL", SPARK,
				dataframe(1, "parquet", "/r2p/out", new String[] { "fileFormat", "Parquet", "outputAllRows", "true" }, cols) + writeJdbc(2, "r2p_rows", false) + arrow(101, 1, 2, cols)))));
		assertEquals(List.of("1|Ann", "2|Bob"), rows("r2p_rows", "id, name", "id"));
	}
}
