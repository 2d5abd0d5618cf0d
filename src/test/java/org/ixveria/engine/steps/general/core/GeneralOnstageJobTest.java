package org.ixveria.engine.steps.general.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixveria.JobTestSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ONSTAGE in a POSTGRES job through RunBatch's path, as far as it goes on PostgreSQL: the extract to local files, one per
 * where-condition, or one delta file above the target table's watermark. The FILELOADER that would load the files has no
 * POSTGRES class (StepProvider gives UnsupportedStep), so a SYNC stands in the onstage -> loader -> table chain.
 */
class GeneralOnstageJobTest extends JobTestSupport {
	/**
	 * The variable must name an existing directory the extract writes to; new File(null) throws
	 * when it is unset, failing the whole class.
	 */
	static final File TMP = new File(System.getenv("MAESTRO_TMP_DIR"));

	@BeforeAll
	static void setUp() throws Exception {
		jdbcConnection("PGC_PGOUT");
		// The source rows include a '|' inside a value and a null. The timestamp target keeps only
		// the .2 row (ts < .3), so its watermark sits inside the same second as the .5 row.
		target("create schema if not exists pgout_s", "drop table if exists pgout_s.pgout_on_src", "drop table if exists pgout_s.pgout_on_tgt",
				"create table pgout_s.pgout_on_src (id integer, name text)", "insert into pgout_s.pgout_on_src values (1, 'a'), (2, 'b|c'), (3, null)",
				"create table pgout_s.pgout_on_tgt (id integer, name text)", "drop table if exists pgout_s.pgout_ts_src", "drop table if exists pgout_s.pgout_ts_tgt",
				"create table pgout_s.pgout_ts_src (ts timestamp)", "insert into pgout_s.pgout_ts_src values ('2024-01-01 10:00:00.2'), ('2024-01-01 10:00:00.5')",
				"create table pgout_s.pgout_ts_tgt as select * from pgout_s.pgout_ts_src where ts < '2024-01-01 10:00:00.3'");
	}

	static String onstageJob(String name, String conditions, boolean pseudo) {
		// Only id carries the pseudo flag, so the watermark is max(id) of pgout_on_tgt. The table
		// columns still list id for the TABLE step.
		return onstageJob(name, "pgout_on", conditions, idTransit(pseudo) + columns("name text 12"), columns("id integer 4", "name text 12"));
	}

	/**
	 * isPseudo is the only field that varies; true switches the extract from the where-conditions
	 * to the target's watermark.
	 */
	static String idTransit(boolean pseudo) {
		return "<column><columnName>id</columnName><dataType>integer</dataType><isExpression>false</isExpression><isDistribute>false</isDistribute>"
				+ "<isOrganize>false</isOrganize><isKey>false</isKey><isIdentity>false</isIdentity><isSecure>false</isSecure><isPseudo>" + pseudo + "</isPseudo>"
				+ "<sqlType>4</sqlType><length>10</length><scale>0</scale></column>";
	}

	/** ONSTAGE from pgout_s.&lt;table&gt;_src to a SYNC standing in for the loader, then the TABLE &lt;table&gt;_tgt. */
	static String onstageJob(String name, String table, String conditions, String transit, String tableColumns) {
		// skipIfNoRows lets a run with nothing to extract end SKIPPED instead of writing an empty
		// file. The arrows link 1 to 3 (id 2) and 3 to 5 (id 4).
		return job(name, "POSTGRES", "PGC_PGOUT",
				"<step><stepType>ONSTAGE</stepType><stepID>1</stepID><stepName>extract</stepName>\n<stepDetail><connectionName>PGC_PGOUT</connectionName>"
						+ "<catalogName>postgres</catalogName><schemaName>pgout_s</schemaName><tableName>" + table + "_src</tableName><queryTemplate>none</queryTemplate>"
						+ "<encloser>\"</encloser>" + conditions + "<agentArg></agentArg><maxThreads>2</maxThreads><skipIfNoRows>true</skipIfNoRows></stepDetail>\n"
						+ "<transitColumns>" + transit + "</transitColumns>\n</step>\n"
						+ step("SYNC", 3, "loader", "", "")
						+ step("TABLE", 5, "tgt", "<database>postgres</database><schema>pgout_s</schema><table>" + table + "_tgt</table><isExisting>true</isExisting>"
								+ "<isCreate>false</isCreate><isTemp>false</isTemp><isCDC>false</isCDC><isTruncate>false</isTruncate>", tableColumns)
						+ arrow(2, 1, 3) + arrow(4, 3, 5));
	}

	/** The part files of the job's last run, each as its lines, in part order. */
	static List<List<String>> parts(String job) throws Exception {
		return parts(job, "pgout_on");
	}

	static List<List<String>> parts(String job, String table) throws Exception {
		// Only files of the job's latest run count, so reusing a job name does not pick up an
		// earlier run's parts.
		String run = repository("select max(r.batch_run_num) from batch_cycle_run r join batch_cycle b on b.batch_cycle_id = r.batch_cycle_id where b.batch_cycle_nm = '" + job + "'").get(0);
		// TMP must be a readable directory; listFiles gives null otherwise and the sort below
		// fails.
		File[] files = TMP.listFiles((d, n) -> n.startsWith("tmp_" + run + "_") && n.contains("_pgout_s_" + table + "_src_part"));
		// Files are ordered by the text from the last "_part" on, so the run-specific prefix does
		// not affect the order.
		Arrays.sort(files, (a, b) -> a.getName().substring(a.getName().lastIndexOf("_part")).compareTo(b.getName().substring(b.getName().lastIndexOf("_part"))));
		List<List<String>> out = new ArrayList<>();
		for (File f : files) out.add(Files.readAllLines(f.toPath()));
		return out;
	}

	@Test
	void extractsPartsAndDelta() throws Exception {
		// full refresh: one file per condition
		String full = "pgout_onstage_full";
		// The two conditions split the rows as id 1 versus ids 2 and 3, giving two files.
		assertEquals("COMPLETE", runBatch(jobFile(full, onstageJob(full,
				"<whereCondition><condition>\"id\" &lt; 2</condition></whereCondition><whereCondition><condition>\"id\" &gt;= 2</condition></whereCondition>", false))));
		assertEquals(List.of("extract=COMPLETE", "extract-->loader=COMPLETE", "loader=COMPLETE", "loader-->tgt=COMPLETE", "tgt=COMPLETE"), stepStates(full));
		// Each file starts with the header. The '|' in 'b|c' is dropped ("bc"), and null is
		// written as an empty field ("3|").
		assertEquals(List.of(List.of("id|name", "1|a"), List.of("id|name", "2|bc", "3|")), parts(full));
		// with no condition and no watermark, one part holds every row
		String all = "pgout_onstage_all";
		assertEquals("COMPLETE", runBatch(jobFile(all, onstageJob(all, "", false))));
		assertEquals(List.of(List.of("id|name", "1|a", "2|bc", "3|")), parts(all));

		// delta: a pseudo column takes the target's max as the lower bound, in place of the conditions
		String delta = "pgout_onstage_delta";
		// With (2, 'b') in the target the watermark is 2. Only row 3 lies above it, and the "id" <
		// 2 condition, which alone would give row 1, is not applied.
		target("insert into pgout_s.pgout_on_tgt values (2, 'b')");
		assertEquals("COMPLETE", runBatch(jobFile(delta, onstageJob(delta, "<whereCondition><condition>\"id\" &lt; 2</condition></whereCondition>", true))));
		assertEquals(List.of(List.of("id|name", "3|")), parts(delta));
		// nothing above the watermark: the step skips and leaves no file
		target("insert into pgout_s.pgout_on_tgt values (3, null)");
		// The target now holds max(id) 3, so no source row lies above it.
		assertEquals("COMPLETE", runBatch(jobFile(delta, onstageJob(delta, "", true))));
		assertEquals("extract=SKIPPED", stepStates(delta).get(0));
		assertEquals(List.of(), parts(delta));

		// a timestamp watermark keeps the fraction of a second: the later row of the target's last second (written to the
		// second) is extracted
		String ts = "pgout_onstage_ts";
		// The watermark is 10:00:00.2, so only the .5 row is greater. If the fraction were cut to
		// 10:00:00, both rows would be extracted.
		assertEquals("COMPLETE", runBatch(jobFile(ts, onstageJob(ts, "pgout_ts", "", columns("ts timestamp 93").replace("<isPseudo>false", "<isPseudo>true"),
				columns("ts timestamp 93")))));
		// The value is written to the second, so the single extracted row shows no fraction.
		assertEquals(List.of(List.of("ts", "2024-01-01 10:00:00")), parts(ts, "pgout_ts"));
	}
}
