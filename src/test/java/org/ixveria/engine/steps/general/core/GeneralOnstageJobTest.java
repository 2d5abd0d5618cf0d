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
	static final File TMP = new File(System.getenv("MAESTRO_TMP_DIR"));

	@BeforeAll
	static void setUp() throws Exception {
		jdbcConnection("PGC_PGOUT");
		target("create schema if not exists pgout_s", "drop table if exists pgout_s.pgout_on_src", "drop table if exists pgout_s.pgout_on_tgt",
				"create table pgout_s.pgout_on_src (id integer, name text)", "insert into pgout_s.pgout_on_src values (1, 'a'), (2, 'b|c'), (3, null)",
				"create table pgout_s.pgout_on_tgt (id integer, name text)");
	}

	static String onstageJob(String name, String conditions, boolean pseudo) {
		String transit = "<transitColumns><column><columnName>id</columnName><dataType>integer</dataType><isExpression>false</isExpression><isDistribute>false</isDistribute>"
				+ "<isOrganize>false</isOrganize><isKey>false</isKey><isIdentity>false</isIdentity><isSecure>false</isSecure><isPseudo>" + pseudo + "</isPseudo>"
				+ "<sqlType>4</sqlType><length>10</length><scale>0</scale></column>" + columns("name text 12") + "</transitColumns>\n";
		return job(name, "POSTGRES", "PGC_PGOUT",
				"<step><stepType>ONSTAGE</stepType><stepID>1</stepID><stepName>extract</stepName>\n<stepDetail><connectionName>PGC_PGOUT</connectionName>"
						+ "<catalogName>postgres</catalogName><schemaName>pgout_s</schemaName><tableName>pgout_on_src</tableName><queryTemplate>none</queryTemplate>"
						+ "<encloser>\"</encloser>" + conditions + "<agentArg></agentArg><maxThreads>2</maxThreads><skipIfNoRows>true</skipIfNoRows></stepDetail>\n"
						+ transit + "</step>\n"
						+ step("SYNC", 3, "loader", "", "")
						+ step("TABLE", 5, "tgt", "<database>postgres</database><schema>pgout_s</schema><table>pgout_on_tgt</table><isExisting>true</isExisting>"
								+ "<isCreate>false</isCreate><isTemp>false</isTemp><isCDC>false</isCDC><isTruncate>false</isTruncate>", columns("id integer 4", "name text 12"))
						+ arrow(2, 1, 3) + arrow(4, 3, 5));
	}

	/** The part files of the job's last run, each as its lines, in part order. */
	static List<List<String>> parts(String job) throws Exception {
		String run = repository("select max(r.batch_run_num) from batch_cycle_run r join batch_cycle b on b.batch_cycle_id = r.batch_cycle_id where b.batch_cycle_nm = '" + job + "'").get(0);
		File[] files = TMP.listFiles((d, n) -> n.startsWith("tmp_" + run + "_") && n.contains("_pgout_s_pgout_on_src_part"));
		Arrays.sort(files, (a, b) -> a.getName().substring(a.getName().lastIndexOf("_part")).compareTo(b.getName().substring(b.getName().lastIndexOf("_part"))));
		List<List<String>> out = new ArrayList<>();
		for (File f : files) out.add(Files.readAllLines(f.toPath()));
		return out;
	}

	@Test
	void extractsPartsAndDelta() throws Exception {
		// full refresh: one file per condition
		String full = "pgout_onstage_full";
		assertEquals("COMPLETE", runBatch(jobFile(full, onstageJob(full,
				"<whereCondition><condition>\"id\" &lt; 2</condition></whereCondition><whereCondition><condition>\"id\" &gt;= 2</condition></whereCondition>", false))));
		assertEquals(List.of("extract=COMPLETE", "extract-->loader=COMPLETE", "loader=COMPLETE", "loader-->tgt=COMPLETE", "tgt=COMPLETE"), stepStates(full));
		assertEquals(List.of(List.of("id|name", "1|a"), List.of("id|name", "2|bc", "3|")), parts(full));

		// delta: a pseudo column takes the target's max as the lower bound, in place of the conditions
		String delta = "pgout_onstage_delta";
		target("insert into pgout_s.pgout_on_tgt values (2, 'b')");
		assertEquals("COMPLETE", runBatch(jobFile(delta, onstageJob(delta, "<whereCondition><condition>\"id\" &lt; 2</condition></whereCondition>", true))));
		assertEquals(List.of(List.of("id|name", "3|")), parts(delta));
		// nothing above the watermark: the step skips and leaves no file
		target("insert into pgout_s.pgout_on_tgt values (3, null)");
		assertEquals("COMPLETE", runBatch(jobFile(delta, onstageJob(delta, "", true))));
		assertEquals("extract=SKIPPED", stepStates(delta).get(0));
		assertEquals(List.of(), parts(delta));
	}
}
