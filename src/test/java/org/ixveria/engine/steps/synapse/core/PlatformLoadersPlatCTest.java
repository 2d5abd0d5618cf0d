/*
 * Runs SYNAPSE and FIREBOLT jobs against JDBC connections that point at the local PostgreSQL, and
 * checks how far each loader gets through the files it writes, the repository rows and the step
 * log lines. connections runs once: it registers the Spark, platform, AzureBlob, S3 and FS
 * connections, makes the blob container folder under AZCOPY_STUB_ROOT, and builds og_src. group
 * wraps one ONSTAGEGROUP record into a step, arg encodes the loader options, and logged reads a
 * step's lines from the job's latest run. loadersReachTheirServerCalls runs three jobs in order,
 * each checked on its own output.
 */
package org.ixveria.engine.steps.synapse.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.JobTestSupport;
import org.ixveria.share.Crypt;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * SYNAPSE and FIREBOLT loaders run as far as they go without their servers: the platform connections are t_jdbc rows
 * with the platform's driver jar name pointing at the local PostgreSQL, Azure Blob is the azcopy stand-in
 * (stubs/azcopy), and the Firebolt S3 upload is a local copy.
 */
class PlatformLoadersPlatCTest extends JobTestSupport {
	static final String SRC = "PLATC_PG";
	/**
	 * The AzureBlob connection that both SYNAPSE jobs stage through.
	 */
	static final String AZURE = "PLATC_AZ";
	/**
	 * The folder that the export check searches for Parquet; connections sets it.
	 */
	static File container;

	@AfterAll
	static void removeSpark() throws Exception {
		// Removes only SPARK_TEST, which connections adds just when no SparkEngine row exists yet.
		removeGeneralConnection("SPARK_TEST");
	}

	@BeforeAll
	static void connections() throws Exception {
		// Spark, as the SPARKSQL tests set it up (the engine takes the first SparkEngine row by name)
		if (System.getProperty("spark.master") == null) System.setProperty("spark.master", "local[2]");
		System.setProperty("spark.sql.shuffle.partitions", "2");
		System.setProperty("spark.ui.enabled", "false");
		File home = new File(WORK, "spark").getAbsoluteFile();
		// An existing SparkEngine row is kept and used instead of adding SPARK_TEST.
		if (repository("select 1 from t_connection_general where upper(connection_type_name)='SPARKENGINE'").isEmpty())
			generalConnection("SPARK_TEST", "SparkEngine", "fs.prefix", "file://" + new File(home, "fs").getAbsolutePath(), "file.hdfs.site.xml.path", "none",
					"file.core.site.xml.path", "none", "dir.data", new File(home, "data").getAbsolutePath());
		for (String line : repository("select connection_parameters from t_connection_general where upper(connection_type_name)='SPARKENGINE' order by connection_name limit 1").get(0).split("\n"))
			if (line.startsWith("fs.prefix,")) new File(Crypt.decodeStr(line.substring(10)).replace("file://", ""), "tmp").mkdirs();

		jdbcConnection("PLATC_SYNAPSE", TARGET_URL, "MPP_Driver_Synapse_JDBC.jar");
		jdbcConnection("PLATC_FIREBOLT", TARGET_URL, "MPP_Driver_Firebolt_JDBC.jar");
		jdbcConnection(SRC);
		File account = new File(System.getenv("AZCOPY_STUB_ROOT"), "platcacct");
		container = new File(account, "platccont");
		// The account folder is deleted and rebuilt so the export check sees only this run's
		// files.
		FileUtils.deleteQuietly(account);
		container.mkdirs();
		Files.write(new File(account, ".sas").toPath(), "sv=1&sig=platc".getBytes(StandardCharsets.UTF_8));
		generalConnection(AZURE, "AzureBlob", "account.name", "platcacct", "container.name", "platccont", "sas.token", "?sv=1&sig=platc");
		generalConnection("PLATC_S3", "ConnectS3", "access.key", "AK", "secret.key", "SK", "bucket.name", "platcbucket", "aws.region", "us-east-1");
		generalConnection("PLATC_FS", "ConnectFS");
		// fb_og is dropped so the FIREBOLT job finds no target table and makes a first, full load.
		target("create schema if not exists platc_s", "drop table if exists platc_s.og_src, platc_s.fb_og", "create table platc_s.og_src (id int, name text)",
				"insert into platc_s.og_src values (1, 'Ann'), (2, 'Bob'), (3, 'Cy')");
	}

	/**
	 * Pairs are name then value, so the count must be even; an odd count throws
	 * ArrayIndexOutOfBoundsException. For example, arg("parts", "2", "growth", "1") gives two
	 * lines, "parts," and "growth," each followed by its encoded value.
	 */
	static String arg(String... pairs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2)
			sb.append(sb.length() > 0 ? "\n" : "").append(pairs[i]).append(",").append(Crypt.encodeStr(pairs[i + 1]));
		return sb.toString();
	}

	static String xml(String text) {
		// & is replaced first, so the & inside the entities added after it is not escaped again;
		// the export command's double quotes become &quot;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static List<String> logged(String jobName, String stepName) throws Exception {
		// The batch number is the job's largest over all its steps, so only the latest run's lines
		// are returned, in log_ordinal order.
		return repository("select d.log_message from t_step_run_detail d join job j on j.job_id = d.job_id where j.job_nm = '" + jobName
				+ "' and d.step_name = '" + stepName + "' and d.batch_run_num = (select max(batch_run_num) from t_step_run_detail x where x.job_id = d.job_id) order by d.log_ordinal");
	}

	static String group(String extraDetail, String argData, String target, String profile) {
		// Builds step 1 with one record from postgres/platc_s/og_src, watermark and key id;
		// extraDetail goes in before argData, and the text test swaps og_src for its own table.
		return step("ONSTAGEGROUP", 1, "group", "<sourceConnection>" + SRC + "</sourceConnection><sourceCatalog>postgres</sourceCatalog><sourceSchema>platc_s</sourceSchema>"
				+ "<targetCatalog>postgres</targetCatalog><targetSchema>platc_s</targetSchema>" + extraDetail + "<argData>" + argData + "</argData>"
				+ "<onstageRecord><sourceObject>postgres/platc_s/og_src</sourceObject><targetObject>" + target + "</targetObject><watermarks>id</watermarks><keys>id</keys>"
				+ "<staticFilter></staticFilter><profileName>" + profile + "</profileName></onstageRecord>", "");
	}

	@Test
	void loadersReachTheirServerCalls() throws Exception {
		// SYNAPSE ONSTAGEGROUP (Spark) exports the table as Parquet to Azure Blob and records the load for the profile
		repository("delete from public.pipe_schema2s3 where profile_name = 'platc_og'", "delete from public.pipe_schema2s3_loads where profile_name = 'platc_og'",
				"insert into public.pipe_schema2s3(profile_name, child_type, wm_field_name) values ('platc_og', 'jdbc2parquet', 'id')");
		String export = "platc_syn_group";
		// The $ placeholders are filled in by the loader; the command is escaped with xml because
		// it holds double quotes.
		String command = "azcopy cp \"$FOLDERPATH\" \"https://$STORAGE_ACCOUNT.blob.core.windows.net/$CONTAINER/eltmaestro.delta.lake/$PROFILE/XID_DATE=$XID_DATE/XID_SEQ_TS=$XID_SEQ_TS/$SAS_TOKEN\" --recursive";
		assertEquals("COMPLETE", runBatch(jobFile(export, job(export, "SYNAPSE", "PLATC_SYNAPSE", group("<isExport>true</isExport><cliConnection>" + AZURE
				+ "</cliConnection><exportCommand>" + xml(command) + "</exportCommand>", arg("parts", "2", "growth", "1", "threads", "2", "quote", "true", "runMetrics", "false"),
				"/onstage/platc_og", "platc_og")))), String.join("\n", stepStates(export)));
		File profile = new File(container, "eltmaestro.delta.lake/platc_og");
		// The search is recursive because the Parquet lies under the XID_DATE and XID_SEQ_TS
		// folders, whose names change every run.
		assertTrue(profile.exists() && FileUtils.listFiles(profile, new String[] { "parquet" }, true).size() > 0, "no Parquet in the container");
		// wm_value 3 is the largest id of the three exported rows.
		assertEquals(List.of("3|id:4:11:0,name:12:32000:0,eltm_txid:4:11:0"), repository("select wm_value || '|' || attributed_metadata from public.pipe_schema2s3 where profile_name = 'platc_og'"));
		// The load row's s3_url is built from the account and container names, with the run's
		// XID_DATE folder matched by the wildcard.
		assertEquals(List.of("3"), repository("select rows_exported::text from public.pipe_schema2s3_loads where profile_name = 'platc_og' and s3_url like 'https://platcacct.blob.core.windows.net/platccont/eltmaestro.delta.lake/platc_og/XID_DATE=%'"));

		// SYNAPSE FileLoader: CSV -> Parquet (Spark) -> staged on Blob, then the pool's CREATE EXTERNAL TABLE over the staged folder
		File in = new File(WORK, "platc_in").getAbsoluteFile();
		FileUtils.deleteQuietly(in);
		in.mkdirs();
		Files.write(new File(in, "a.csv").toPath(), "id,name\n1,Ann\n2,Bob\n".getBytes(StandardCharsets.UTF_8));
		String files = "platc_syn_file";
		// connection_id names the FS connection that reads the CSV folder; the external-table
		// template's placeholders are filled by the loader, with the data source and file format
		// names given below.
		String detail = "<encodedArg>" + arg("connection_id", "PLATC_FS", "stage.blob.connection", AZURE, "fileFormat", "csv", "objectPath", in.getPath(), "header", "true",
				"stage.external.create.template", "CREATE EXTERNAL TABLE $TARGET ($COLUMN_DEFINITIONS) WITH (LOCATION='$LOCATION', DATA_SOURCE=$DATA_SOURCE, FILE_FORMAT=$FILE_FORMAT)",
				"stage.external.data.source", "PLATC_SOURCE", "stage.external.file.format", "PLATC_PARQUET") + "</encodedArg>";
		// FAILED is the expected end; the log lines checked next show that staging and the
		// external-table statement were reached first.
		assertEquals("FAILED", runBatch(jobFile(files, job(files, "SYNAPSE", "PLATC_SYNAPSE", step("FileLoader", 1, "files", detail, columns("id integer 4", "name varchar 12"))))));
		List<String> log = logged(files, "files"); // (the log masks the repository password, here a part of "eltmaestro_tmp")
		assertTrue(log.stream().anyMatch(m -> m.startsWith("[Metrics] Files_Staged: 1, Object: [AzureBlob]")), String.join("\n", log));
		// The pattern takes the quoted dbo schema with a word-character table name, the step's two
		// columns, and a LOCATION ending in "_tmp/" and one folder; (?s) lets the final .* match
		// across line breaks.
		assertTrue(log.stream().anyMatch(m -> m.matches("(?s)CREATE EXTERNAL TABLE \"dbo\"\\.\"\\w+\" \\(\"id\" integer, \"name\" varchar\\) WITH \\(LOCATION='\\S+_tmp/\\w+', DATA_SOURCE=PLATC_SOURCE, FILE_FORMAT=PLATC_PARQUET\\).*")),
				String.join("\n", log));

		// FIREBOLT ONSTAGEGROUP (V2) on a target table not there yet: a first (full) load, staged by uploadCommand, then
		// Firebolt's session settings and external table
		File stage = new File(WORK, "platc_fb_stage").getAbsoluteFile();
		// Cleared so the folder count checked after the run is this run's alone.
		FileUtils.deleteQuietly(stage);
		String fb = "platc_fb_group";
		// $OBJECT_STORAGE picks PLATC_S3 for the upload; uploadCommand copies the part both into
		// stage/$GUID and into stage itself, and deleteCommand removes stage/$GUID, so one entry,
		// the top-level copy, should remain.
		assertEquals("COMPLETE", runBatch(jobFile(fb, job(fb, "FIREBOLT", "PLATC_FIREBOLT",
				"<jobVariable><variableName>$OBJECT_STORAGE</variableName><variableDefaultValue>PLATC_S3</variableDefaultValue></jobVariable>"
						+ group("", arg("parts", "1", "growth", "1", "threads", "1", "quote", "true", "runMetrics", "false",
								"uploadCommand", "mkdir -p " + stage + "/$GUID && cp $LOCALFILE " + stage + "/$GUID/ && cp $LOCALFILE " + stage + "/",
								"copyCommand", "CREATE EXTERNAL TABLE IF NOT EXISTS $TARGET ($COLUMNS_LIST) URL = 's3://$bucket.name/$GUID/' TYPE = (CSV)",
								"deleteCommand", "rm -r " + stage + "/$GUID"), "postgres/platc_s/fb_og", "fb_og")))));
		log = logged(fb, "group");
		assertTrue(log.contains("fb_og: WatermarkV2 interval for [id] is between [1] and [3]"), String.join("\n", log));
		assertTrue(log.stream().anyMatch(m -> m.startsWith("[Metrics] Rows_Downloaded: 3,")), String.join("\n", log));
		assertEquals(1, stage.list().length, "the part was not staged, or the group folder was not removed: " + List.of(stage.list()));
		// The local PostgreSQL refuses the session setting, which shows the run reached the
		// platform's session statements.
		assertTrue(log.contains("ERROR: unrecognized configuration parameter \"advanced_mode\""), String.join("\n", log));
		// the record's merge failed there, and the group loader, which goes on past a failed record, says so
		assertTrue(log.contains("Failed while running load for: og_src"), String.join("\n", log));
	}

	@Test
	void textWatermarkIsRangedAsNumbers() throws Exception {
		// FIREBOLT ONSTAGEGROUP's first load of text ids 10, 150, 200 and 1000 in four parts: each row is downloaded once
		target("drop table if exists platc_s.tx_src, platc_s.fb_tx", "create table platc_s.tx_src (id text, name text)",
				"insert into platc_s.tx_src values ('10', 'a'), ('150', 'b'), ('200', 'c'), ('1000', 'd')");
		File stage = new File(WORK, "platc_fb_text").getAbsoluteFile();
		String fb = "platc_fb_text";
		// The job's outcome is not checked; only its log lines are.
		runBatch(jobFile(fb, job(fb, "FIREBOLT", "PLATC_FIREBOLT", "<jobVariable><variableName>$OBJECT_STORAGE</variableName><variableDefaultValue>PLATC_S3</variableDefaultValue></jobVariable>"
				+ group("", arg("parts", "4", "growth", "1", "threads", "1", "quote", "true", "runMetrics", "false",
						"uploadCommand", "mkdir -p " + stage + "/$GUID && cp $LOCALFILE " + stage + "/$GUID/", "copyCommand", "select 1", "deleteCommand", "rm -r " + stage + "/$GUID"),
						"postgres/platc_s/fb_tx", "fb_tx").replace("og_src", "tx_src"))));
		List<String> log = logged(fb, "group");
		// Compared as text, the largest id would be '200', and '1000' would sort before '150'; the
		// range 10 to 1000 shows the values were ranged as numbers.
		assertTrue(log.contains("fb_tx: WatermarkV2 interval for [id] is between [10] and [1000]"), String.join("\n", log));
		// Splitting "[Metrics] Rows_Downloaded: 2, ..." on a colon or comma with an optional space
		// puts the count at index 1; adding up the four parts gives 4, so no row was downloaded
		// twice or missed.
		assertEquals(4, log.stream().filter(m -> m.startsWith("[Metrics] Rows_Downloaded: ")).mapToInt(m -> Integer.parseInt(m.split("[:,] ?")[1].trim())).sum(), String.join("\n", log));
	}
}
