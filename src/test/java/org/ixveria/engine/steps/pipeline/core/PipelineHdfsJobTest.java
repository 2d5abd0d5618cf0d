/*
 * Runs PIPELINE jobs that extract a PostgreSQL table through JDBCSOURCE into JDBCTARGETHDFS
 * Parquet under FS, then reads that Parquet back with a local Spark session to check the rows.
 * setUp registers the SparkEngine connection and builds pgout_pl_src once for all tests. Each test
 * builds its job XML with pipelineJob, runs it through runBatch, and checks the step states with
 * runAndCheck. The delta test runs the same job file twice, and the second run takes its extract
 * condition from the max id already in the sink.
 */
package org.ixveria.engine.steps.pipeline.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.ixveria.JobTestSupport;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * JDBCSOURCE from a PostgreSQL table into JDBCTARGETHDFS (parquet through local Spark) in a PIPELINE job, through RunBatch's
 * path. (DATASOURCE can't read a PostgreSQL table: it extracts through GeneralConnection.processCorelliExtract, which only
 * ConnectMongo and ConnectForce have.)
 */
class PipelineHdfsJobTest extends JobTestSupport {
	/** The folder the parquet goes to: the engine's fs.prefix is file://, so objectPaths are absolute. */
	static final File FS = new File(WORK, "pgout_fs").getAbsoluteFile();

	@BeforeAll
	static void setUp() throws Exception {
		// The spark.* properties are set before any SparkSession is built in rows, since SparkConf
		// reads spark.* system properties only when it is created.
		Helper.SET_JVM_PROPERTIES();
		System.setProperty("spark.sql.shuffle.partitions", "1");
		System.setProperty("spark.sql.warehouse.dir", new File(WORK, "pgout_warehouse").getAbsolutePath());
		generalConnection("PGOUT_SPARK", "SparkEngine", "fs.prefix", "file://", "file.hdfs.site.xml.path", "/nonexistent/hdfs-site.xml",
				"file.core.site.xml.path", "/nonexistent/core-site.xml", "dir.data", FS.getPath());
		// The sink is appended to (truncate is false), so Parquet left by earlier runs would raise
		// the delta test's max watermark and add to the row counts checked below.
		FileUtils.deleteDirectory(new File(FS, "pgout_hdfs"));
		jdbcConnection("PGC_PGOUT");
		// Row 2's name holds the source delimiter and has a null amount, and row 3 has a null
		// name; the expected rows in the delta test show how each comes out.
		target("create schema if not exists pgout_s", "drop table if exists pgout_s.pgout_pl_src",
				"create table pgout_s.pgout_pl_src (id integer, name text, amount numeric(12,2), upd_ts timestamp)",
				"insert into pgout_s.pgout_pl_src values (1, 'a', 10.5, '2024-01-01 10:00:00'), (2, 'b|c', null, '2024-01-02 11:00:00'), (3, null, 300, '2024-01-03 12:00:00')");
	}

	@AfterAll
	static void removeSpark() throws Exception {
		removeGeneralConnection("PGOUT_SPARK");
	}

	static String sourceDetail() {
		// $EXTRACT_CONDITION is where the delta condition is put, such as "WHERE id > 3" on the
		// second run; partitioning, key and watermark all use id, with two rows a part.
		return "<sourceConnection>PGC_PGOUT</sourceConnection><sourceCatalog>postgres</sourceCatalog><sourceSchema>pgout_s</sourceSchema>"
				+ "<sourceTable>pgout_pl_src</sourceTable><partitionType>auto</partitionType><sourceThreads>2</sourceThreads>"
				+ "<sourceDelimiter>|</sourceDelimiter><rowsPerPartition>2</rowsPerPartition><rowsPerLog>1000</rowsPerLog><partitionColumns>id</partitionColumns>"
				+ "<keyColumns>id</keyColumns><watermarkExpression>id</watermarkExpression>"
				+ "<sourceSQL>select id, name, amount, upd_ts from pgout_s.pgout_pl_src $EXTRACT_CONDITION</sourceSQL>"
				+ "<sourceConnectionRef>PGC_PGOUT</sourceConnectionRef><sourceCatalogRef>postgres</sourceCatalogRef><sourceSchemaRef>pgout_s</sourceSchemaRef>"
				+ "<sourceTableRef>pgout_pl_src</sourceTableRef><isSourceSame>true</isSourceSame><isRunProfilerOnly>false</isRunProfilerOnly><sanityType>false</sanityType>"
				+ "<encodeColumns></encodeColumns><sizeMB>10</sizeMB><maxTupleLength>256</maxTupleLength><padZero>false</padZero>"
				+ "<dateFormat>yyyy-MM-dd</dateFormat><timestampFormat>yyyy-MM-dd HH:mm:ss</timestampFormat><fetchSize>100</fetchSize>";
	}

	static String pipelineJob(String name, String objectPath) {
		return pipelineJob(name, "pgout_pl_src", objectPath);
	}

	static String pipelineJob(String name, String table, String objectPath) {
		String[] cols = { "id integer", "name string", "amount decimal(12,2)", "upd_ts timestamp" };
		// The replace changes every pgout_pl_src in the detail, including sourceSQL and
		// sourceTableRef; the transit column codes are java.sql.Types values (INTEGER 4, VARCHAR
		// 12, NUMERIC 2, TIMESTAMP 93), and arrow 2 links step 1 to step 3.
		return job(name, "PIPELINE", "PGC_PGOUT", step("JDBCSOURCE", 1, "extract", sourceDetail().replace("pgout_pl_src", table), "")
				+ "<step><stepType>JDBCTARGETHDFS</stepType><stepID>3</stepID><stepName>to_files</stepName>\n<stepDetail><objectPath>" + objectPath
				+ "</objectPath><truncate>false</truncate><threads>1</threads><loadOptionsArg>fileFormat," + Crypt.encodeStr("Parquet")
				+ "</loadOptionsArg></stepDetail>\n<transitColumns>" + columns("id integer 4", "name string 12", "amount decimal(12,2) 2", "upd_ts timestamp 93")
				+ "</transitColumns>\n</step>\n" + arrow(2, 1, 3, cols));
	}

	static List<String> rows(String objectPath) {
		// The session is closed in finally, so each call's getOrCreate builds a fresh one; rows
		// are sorted by id and fields joined with "|", a null printing as "null".
		SparkSession spark = SparkSession.builder().getOrCreate();
		try {
			List<String> out = new ArrayList<>();
			for (Row r : spark.read().parquet(new File(FS, objectPath).toURI().toString()).orderBy("id").collectAsList())
				out.add(r.mkString("|"));
			return out;
		} finally {
			spark.close();
		}
	}

	@Test
	void jdbcSourceLoadsThenAppendsDelta() throws Exception {
		String name = "pgout_jdbc_to_hdfs";
		// The job file is written once and run twice, so both runs write to the same sink folder.
		File job = jobFile(name, pipelineJob(name, new File(FS, "pgout_hdfs/jdbc").getPath()));
		// an empty sink: the auto partitioner splits the id range of the table (2 rows a part), every row lands
		String first = runAndCheck(job, name);
		target("insert into pgout_s.pgout_pl_src values (4, 'd', 4, '2024-01-04 00:00:00')");
		// a sink with rows: only the rows above its max watermark expression (id) are extracted and appended
		String second = runAndCheck(job, name);
		// Selecting by the second run's batch number keeps the first run's log lines, which had no
		// delta condition, out of the check.
		assertTrue(repository("select log_message from t_step_run_detail where step_name = 'extract' and batch_run_num = " + second).contains("Delta Condition: WHERE id > 3"));
		// The last field equals the batch run number of the run that wrote the row: ids 1 to 3
		// carry first and id 4 carries second, so only id 4 was appended. 'b|c' comes out as b_c,
		// 10.5 as 10.50 through decimal(12,2), and timestamps gain ".0".
		assertEquals(List.of("1|a|10.50|2024-01-01 10:00:00.0|" + first, "2|b_c|null|2024-01-02 11:00:00.0|" + first, "3|null|300.00|2024-01-03 12:00:00.0|" + first,
				"4|d|4.00|2024-01-04 00:00:00.0|" + second), rows("pgout_hdfs/jdbc"));
	}

	@Test
	@Timeout(value = 2, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void rangeOfTwoIdsIsOnePart() throws Exception {
		// ids 1, 2, 2 with two rows a part: the range 1..2 can't be halved, so it stays one part
		target("drop table if exists pgout_s.pgout_pl_dup", "create table pgout_s.pgout_pl_dup as select * from pgout_s.pgout_pl_src where id < 3",
				"insert into pgout_s.pgout_pl_dup values (2, 'e', 5, '2024-01-05 00:00:00')");
		String name = "pgout_jdbc_dup";
		runAndCheck(jobFile(name, pipelineJob(name, "pgout_pl_dup", new File(FS, "pgout_hdfs/dup").getPath())), name);
		// Three rows come out although two of them share id 2.
		assertEquals(3, rows("pgout_hdfs/dup").size());
	}

	@Test
	void failedProfileFailsTheExtract() throws Exception {
		// a range column that isn't there: the profile query fails, and so does the step, rather than extract nothing
		String name = "pgout_jdbc_badcol";
		// Only the partitionColumns element changes; keyColumns and watermarkExpression stay id.
		String job = pipelineJob(name, new File(FS, "pgout_hdfs/badcol").getPath()).replace("<partitionColumns>id<", "<partitionColumns>no_such_col<");
		assertEquals("FAILED", runBatch(jobFile(name, job)));
		// The message lists every step state when the check fails.
		assertTrue(stepStates(name).contains("extract=FAILED"), stepStates(name).toString());
	}

	@Test
	void remoteScanWalksPastAnEmptyFolder() throws Exception {
		// the SparkEngine scan goes down into sub-folders; an empty one holds no file and doesn't end the listing
		File scan = new File(FS, "pgout_remote_scan");
		// Clearing the folder first keeps files from an earlier run out of the scan; folder b is
		// left empty and a holds one file.
		FileUtils.deleteDirectory(scan);
		new File(scan, "b").mkdirs();
		FileUtils.writeStringToFile(new File(scan, "a/x.csv"), "x\n", "UTF-8");
		String name = "pgout_remote_scan";
		assertEquals("COMPLETE", runBatch(jobFile(name, job(name, "POSTGRES", "PGC_PGOUT", step("REMOTEFILESCANNER", 1, "scan", "<connection_name>PGOUT_SPARK</connection_name><scan_key>"
				+ scan + "</scan_key><use_watermark>false</use_watermark><watermark_name>pgout_remote_scan_wm</watermark_name>", "")))));
		assertEquals(List.of("scan=COMPLETE"), stepStates(name));
	}

	static String runAndCheck(File job, String name) throws Exception {
		assertEquals("COMPLETE", runBatch(job));
		assertEquals(List.of("extract=COMPLETE", "extract-->to_files=COMPLETE", "to_files=COMPLETE"), stepStates(name));
		// Returns, as text, the largest batch_run_num of the batch cycle named like the job, which
		// is the run just made; callers use it to tag expected rows and to pick log lines.
		return repository("select max(r.batch_run_num) from batch_cycle_run r join batch_cycle b on b.batch_cycle_id = r.batch_cycle_id where b.batch_cycle_nm = '" + name + "'").get(0);
	}
}
