package org.ixveria.engine.steps.spark.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.share.Helper;
import org.junit.jupiter.api.Test;

/**
 * LOCAL_FILE from a ConnectFS folder: a first job with isEnforceMetadata writes the schema profile; a loading job
 * then merges the files newer than its step watermark (tagging each row with _file_name) into a view that WRITEJDBC
 * lands. FileStage after LOCAL_FILE: on SPARKSQL it has no TABLE step to feed, so it fails.
 */
class SparkLocalFileTest extends SparkJobTestSupport {
	static final String FILES = "SPARK_FILES";

	static void csv(File dir, String name, long modified, String... lines) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		// The modification time is what the step watermark is compared with.
		f.setLastModified(modified);
	}

	static String localFile(int id, String name, String folder, boolean enforceMetadata, boolean watermark) {
		String s = step("LOCAL_FILE", id, name, "<encodedArg>" + arg("connection_id", FILES, "objectPath", folder, "fileFormat", "Csv", "sep", "44", "header", "true",
				"inferSchema", "true", "isEnforceMetadata", "" + enforceMetadata) + "</encodedArg>", "");
		// If the step text has no <stepDetail>, the replace leaves it unchanged.
		return watermark ? s.replace("<stepDetail>", "<isWatermarkEnabled>true</isWatermarkEnabled><stepDetail>") : s;
	}

	@Test
	void localFileLoadsFilesNewerThanItsWatermark() throws Exception {
		generalConnection(FILES, "ConnectFS");
		File dir = new File(HOME, "local_file/src");
		FileUtils.deleteQuietly(dir);
		dir.mkdirs();
		String folder = dir.getAbsolutePath();
		// Deleting the profile first means hasMetaProfile can only pass if this run wrote it.
		FileUtils.deleteQuietly(Helper.getMetaFilePathLocal(folder));
		// With no stored watermark, the first load takes every file.
		repository("delete from t_step_watermark where upper(watermark_name) like 'SPARK_LF_LOAD.%'");
		target("drop table if exists spark_s.lf_rows", "create table spark_s.lf_rows (id int, name text, _file_name text)");
		// Starting a minute back keeps every file's time in the past, each file one second apart.
		long t0 = System.currentTimeMillis() - 60_000;
		csv(dir, "a.csv", t0, "id,name", "1,Ann");
		csv(dir, "b.csv", t0 + 1000, "id,name", "2,Bob");

		String profile = "spark_lf_profile";
		assertEquals("COMPLETE", runBatch(jobFile(profile, job(profile, "SPARKSQL", SPARK, localFile(1, "files", folder, true, false)))));
		// The profiling run reports its only step as SKIPPED.
		assertEquals(List.of("files=SKIPPED"), stepStates(profile));
		assertTrue(Helper.hasMetaProfile(folder));

		String load = "spark_lf_load";
		String[] cols = { "id int", "name string", "_file_name string" };
		// Truncating means each load leaves only that run's rows in the table.
		File loadJob = jobFile(load, job(load, "SPARKSQL", SPARK, localFile(1, "files", folder, false, true) + writeJdbc(2, "lf_rows", true) + arrow(101, 1, 2, cols)));
		assertEquals("COMPLETE", runBatch(loadJob), String.join("\n", stepStates(load)));
		assertEquals(List.of("1|Ann|a.csv", "2|Bob|b.csv"), rows("lf_rows", "id, name, _file_name", "id"));
		// The watermark is the newest loaded file's time: b.csv at t0 + 1000.
		assertEquals(List.of("" + (t0 + 1000)), repository("select watermark_value from t_step_watermark where upper(watermark_name) = 'SPARK_LF_LOAD.LOCAL_FILE.FILES'"));

		csv(dir, "c.csv", t0 + 2000, "id,name", "3,Cy");
		assertEquals("COMPLETE", runBatch(loadJob), String.join("\n", stepStates(load)));
		// a.csv and b.csv are not newer than the watermark, so only c.csv loads.
		assertEquals(List.of("3|Cy|c.csv"), rows("lf_rows", "id, name, _file_name", "id"));

		// FileStage loads a LOCAL_FILE or DATAFRAME frame into the TABLE step after it on GREENPLUM (gpfdist) or
		// YELLOWBRICK (ybload); a SPARKSQL job has no TABLE step (its platform here: a JDBC connection, as FileStage needs)
		String stage = "spark_lf_stage";
		String[] stageCols = { "id int", "name string" };
		// PG is this job's platform, not SPARK.
		assertEquals("FAILED", runBatch(jobFile(stage, job(stage, "SPARKSQL", PG, localFile(1, "files", folder, false, false)
				+ step("FileStage", 2, "stage", "", cols(stageCols)) + arrow(101, 1, 2, stageCols)))));
		// LOCAL_FILE succeeds; the job fails at the FileStage step.
		assertEquals("COMPLETE", stepState(stage, "files"));
		assertEquals("FAILED", stepState(stage, "stage"));
		assertTrue(stepLog(stage, "stage").stream().anyMatch(l -> l.contains("Target must be a table step.")), String.join("\n", stepLog(stage, "stage")));
	}
}
