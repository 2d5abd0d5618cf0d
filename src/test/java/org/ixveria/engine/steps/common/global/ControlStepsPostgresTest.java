/*
 * Builds small POSTGRES jobs from XML fragments, writes each to a job file and runs it through
 * runBatch, then checks the outcome. Each test reads back what the job left behind: rows in the
 * pgctl_s schema of the target, and run, job and control test rows in the repository. Steps are
 * chained with arrow(id, from, to), so the order of the arrows decides which steps wait on which.
 * The helpers turn step states into "stepName=STATE" lists without the arrows, so that whole runs
 * can be compared with one assertEquals.
 */
package org.ixveria.engine.steps.common.global;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.ixveria.JobTestSupport;
import org.ixveria.share.Crypt;
import org.ixveria.share.PG;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The control steps of a POSTGRES job, each run through RunBatch's own path against local PostgreSQL: the rows,
 * variables and states each step is for, and the harmless mistakes their code checks for.
 */
class ControlStepsPostgresTest extends JobTestSupport {
	static final String CONN = "PGC_PGCTL";

	@BeforeAll
	static void connection() throws Exception {
		jdbcConnection(CONN);
		// The schema is only created when missing, and each test drops and recreates its own
		// tables, so tests can run in any order and can be run again.
		target("create schema if not exists pgctl_s");
	}

	static String var(String name, String value) {
		// The default value is what $name expands to in step text until a SETVARIABLE step in the
		// same run sets it.
		return "<jobVariable><variableName>" + name + "</variableName><variableDefaultValue>" + value + "</variableDefaultValue></jobVariable>\n";
	}

	static String sqlScript(int id, String name, String script) {
		return step("SQLSCRIPT", id, name, "<connectionId>" + CONN + "</connectionId><sqlScript>" + script + "</sqlScript>", "");
	}

	/** AgentArg text: one "name,base64(value)" line per pair. */
	static String agentArg(String... pairs) {
		StringBuilder sb = new StringBuilder();
		// Arguments are taken in name/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException at pairs[i + 1]; the newline goes only before the second
		// and later pairs, giving for ("a","x","b","y") the two lines a,encodeStr(x) and
		// b,encodeStr(y).
		for (int i = 0; i < pairs.length; i += 2) sb.append(sb.length() > 0 ? "\n" : "").append(pairs[i]).append(",").append(Crypt.encodeStr(pairs[i + 1]));
		return sb.toString();
	}

	/** States of the steps (not the arrows) of the batch's last run, as "stepName=STATE". */
	static List<String> states(String batchName) throws Exception {
		List<String> states = new ArrayList<>();
		// Arrow entries are recognised only by the "-->" in their text.
		for (String s : stepStates(batchName)) if (!s.contains("-->")) states.add(s);
		return states;
	}

	static String lastRun(String batchName) throws Exception {
		// The name is compared exactly, so it must match the batch name's case.
		return repository("select max(r.batch_run_num) from batch_cycle_run r join batch_cycle b on b.batch_cycle_id = r.batch_cycle_id where b.batch_cycle_nm = '"
				+ batchName + "'").get(0);
	}

	static List<String> sorted(List<String> rows) {
		// The list is sorted in place and returned, so the caller must pass a modifiable list.
		Collections.sort(rows);
		return rows;
	}

	@Test
	void sqlScriptAndSetVariableFromSqlShellAndFixedValue() throws Exception {
		// The steps form one chain, 1 to 3 to 5 to 7 to 9 to 11, so each variable is set before
		// the step that reads it.
		String body = var("$SQLV", "none") + var("$SHV", "none") + var("$FIXV", "none") + var("$NOV", "none")
				+ sqlScript(1, "prepare", "drop table if exists pgctl_s.vars;\ncreate table pgctl_s.vars (name text, value text);\n"
						+ "insert into pgctl_s.vars values ('seed', 'forty two')")
				+ step("SETVARIABLE", 3, "from_sql", "<variableName>$SQLV</variableName><isSQL>true</isSQL><sqlConnection>" + CONN
						+ "</sqlConnection><sqlQuery>select value from pgctl_s.vars where name = 'seed'</sqlQuery>", "")
				+ step("SETVARIABLE", 5, "from_shell", "<variableName>$SHV</variableName><isShell>true</isShell><sshConnectionName>LOCAL</sshConnectionName>"
						+ "<sshScript>echo first-word of $SQLV</sshScript>", "")
				+ step("SETVARIABLE", 7, "fixed", "<variableName>$FIXV</variableName><isFixed>true</isFixed><staticValue>fix-$JOB_NAME</staticValue>", "")
				// no row: the variable becomes the text NULL and the step COMPLETE_OVERRIDE
				+ step("SETVARIABLE", 9, "no_row", "<variableName>$NOV</variableName><isSQL>true</isSQL><sqlConnection>" + CONN
						+ "</sqlConnection><sqlQuery>select value from pgctl_s.vars where name = 'absent'</sqlQuery>", "")
				+ sqlScript(11, "record", "insert into pgctl_s.vars values ('sql', '$SQLV'), ('shell', '$SHV'), ('fixed', '$FIXV'), ('none', '$NOV')")
				+ arrow(2, 1, 3) + arrow(4, 3, 5) + arrow(6, 5, 7) + arrow(8, 7, 9) + arrow(10, 9, 11);
		assertEquals("COMPLETE", runBatch(jobFile("pgctl_vars", job("pgctl_vars", "POSTGRES", CONN, body))));
		// Rows come back ordered by name; shell=first-word shows that the shell variable kept only
		// "first-word" of the echoed line "first-word of forty two", and fix-pgctl_vars shows that
		// $JOB_NAME is expanded inside staticValue.
		assertEquals(List.of("fixed=fix-pgctl_vars", "none=NULL", "seed=forty two", "shell=first-word", "sql=forty two"),
				target("select name || '=' || value from pgctl_s.vars order by name"));
		assertEquals(List.of("prepare=COMPLETE", "from_sql=COMPLETE", "from_shell=COMPLETE", "fixed=COMPLETE", "no_row=COMPLETE_OVERRIDE", "record=COMPLETE"),
				states("pgctl_vars"));
	}

	@Test
	void watermarkStepsStoreWhatTheNextRunReads() throws Exception {
		// Dropping the table leaves only rows written by this test's two runs.
		target("drop table if exists pgctl_s.marks");
		// The record step runs first, then job_mark and batch_mark run side by side from it, and
		// the SYNC step waits for both.
		String body = var("$HIGH", "h1")
				+ sqlScript(1, "record", "create table if not exists pgctl_s.marks (run text, job_high text, job_low text, batch_high text, batch_low text);\n"
						+ "insert into pgctl_s.marks values ('$BATCH_RUN_NUMBER', '$JOB_HIGH_WATERMARK_VALUE', '$JOB_LOW_WATERMARK_VALUE', "
						+ "'$BATCH_HIGH_WATERMARK_VALUE', '$BATCH_LOW_WATERMARK_VALUE')")
				+ step("WATERMARK", 3, "job_mark", "<highValue>$HIGH-$BATCH_RUN_NUMBER</highValue><lowValue>low1</lowValue><isBatch>false</isBatch>", "")
				+ step("WATERMARK", 5, "batch_mark", "<highValue>bh-$BATCH_RUN_NUMBER</highValue><lowValue>bl</lowValue><isBatch>true</isBatch>", "")
				+ step("SYNC", 7, "join", "", "")
				+ arrow(2, 1, 3) + arrow(4, 1, 5) + arrow(6, 3, 7) + arrow(8, 5, 7);
		File f = jobFile("pgctl_marks", job("pgctl_marks", "POSTGRES", CONN, body));
		assertEquals("COMPLETE", runBatch(f));
		String first = lastRun("pgctl_marks");
		assertEquals(List.of("record=COMPLETE", "job_mark=COMPLETE", "batch_mark=COMPLETE", "join=COMPLETE"), states("pgctl_marks"));
		// stored at cleanup; the job values upper-cased
		assertEquals(List.of("H1-" + first + "|LOW1"), repository("select r.job_highwater_mark || '|' || r.job_lowwater_mark from batch_cycle_run_job r "
				+ "join job j on j.job_id = r.job_id where j.job_nm = 'pgctl_marks' and r.batch_run_num = " + first));
		// Unlike the job values, the batch watermarks are stored in the case they were given.
		assertEquals(List.of("bh-" + first + "|bl"), repository("select batch_cycle_highwater_mark || '|' || batch_cycle_lowwater_mark from batch_cycle_run where batch_run_num = " + first));

		// In the second run the record step runs before either watermark step, so the values it
		// writes are the ones stored by the first run.
		assertEquals("COMPLETE", runBatch(f));
		String second = lastRun("pgctl_marks");
		// If the first run were number 7, the second run's row would read H1-7|LOW1|bh-7|bl.
		assertEquals(List.of("H1-" + first + "|LOW1|bh-" + first + "|bl"),
				target("select job_high || '|' || job_low || '|' || batch_high || '|' || batch_low from pgctl_s.marks where run = '" + second + "'"));
	}

	@Test
	void watchStepsFindTheirValueOrEndAsTheirCodeSays() throws Exception {
		// The flags row holds a=WAIT and b=READY, so the match list "DONE, READY" is met by column
		// b on the first check, even with no wait allowed; watch_script waits on watch_table,
		// while the other two watchers each depend only on prepare.
		String body = var("$WANT", "READY")
				+ sqlScript(1, "prepare", "drop table if exists pgctl_s.flags;\ncreate table pgctl_s.flags as select 'WAIT' as a, 'READY' as b")
				+ step("JDBCWATCH", 3, "watch_table", "<connectionId>" + CONN + "</connectionId><jdbcQuery>select a, b from pgctl_s.flags</jdbcQuery>"
						+ "<matchValues>DONE, $WANT</matchValues><maxWaitMinutes>0</maxWaitMinutes><checkIntervalMinutes>1</checkIntervalMinutes>"
						+ "<successOnTimeout>false</successOnTimeout>", "")
				// the output line "state-READY" matches the pattern "state-*"
				+ step("SCRIPTWATCH", 5, "watch_script", "<shellScript>echo WAIT; echo state-$WANT</shellScript><matchValues>DONE, state-*</matchValues>"
						+ "<timeoutMinutes>0</timeoutMinutes><intervalMinutes>1</intervalMinutes><timeoutState>FAILED</timeoutState>", "")
				// no maxWaitMinutes: initialization throws, so the step is never initialized and ends SKIPPED
				+ step("JDBCWATCH", 7, "watch_no_wait", "<connectionId>" + CONN + "</connectionId><jdbcQuery>select b from pgctl_s.flags</jdbcQuery>"
						+ "<matchValues>READY</matchValues><checkIntervalMinutes>1</checkIntervalMinutes>", "")
				// a timeout that is not a number fails the step
				+ step("SCRIPTWATCH", 9, "watch_bad_timeout", "<shellScript>echo READY</shellScript><matchValues>READY</matchValues>"
						+ "<timeoutMinutes>soon</timeoutMinutes><intervalMinutes>1</intervalMinutes><timeoutState>FAILED</timeoutState>", "")
				+ arrow(2, 1, 3) + arrow(4, 3, 5) + arrow(6, 1, 7) + arrow(8, 1, 9);
		// The batch ends FAILED because of watch_bad_timeout, while the SKIPPED watch_no_wait does
		// not stop the others from completing.
		assertEquals("FAILED", runBatch(jobFile("pgctl_watch", job("pgctl_watch", "POSTGRES", CONN, body))));
		assertEquals(List.of("prepare=COMPLETE", "watch_table=COMPLETE", "watch_script=COMPLETE", "watch_no_wait=SKIPPED", "watch_bad_timeout=FAILED"),
				states("pgctl_watch"));
	}

	@Test
	void smartScriptRunsItsActionsPerProvidedLine() throws Exception {
		// WORK comes from the test support; the absolute path is embedded in the shell action's
		// script.
		File out = new File(WORK, "pgctl_smart.txt").getAbsoluteFile();
		WORK.mkdirs();
		// Deleting any earlier output means the lines read back later come from this run only.
		Files.deleteIfExists(out.toPath());
		// The expected upper-case values show that $COLUMN holds the provider's current row or
		// line, which the shell script turns into $UP.
		String variable = "<variables><variable>" + agentArg("variableName", "$UP", "variableValueScript", "echo $COLUMN | tr a-z A-Z") + "</variable></variables>";
		// The SQL action runs on two threads, so the order of its inserts is not relied on.
		String sqlAction = "<actions><action>" + agentArg("isSQL", "true", "connection", CONN, "script", "insert into pgctl_s.smart values ('$UP', '$SRC')", "threads", "2")
				+ "</action></actions>";
		// Only per_row carries this action, so only alpha and beta reach the file.
		String shellAction = "<actions><action>" + agentArg("isSSH", "true", "connection", "LOCAL", "script", "echo $UP >> " + out.getPath(), "threads", "1")
				+ "</action></actions>";
		// The three smart steps run in a chain: per_row with two provider rows, per_line with the
		// single shell line gamma, then no_rows with an empty result.
		String body = var("$SRC", "src1")
				+ sqlScript(1, "prepare", "drop table if exists pgctl_s.items;\ncreate table pgctl_s.items as select unnest(array['alpha', 'beta']) as name;\n"
						+ "drop table if exists pgctl_s.smart;\ncreate table pgctl_s.smart (up text, src text)")
				+ step("SMARTSCRIPT", 3, "per_row", "<isProviderSQL>true</isProviderSQL><providerConnection>" + CONN + "</providerConnection>"
						+ "<providerScript>select name from pgctl_s.items order by name</providerScript><exitState>FAILED</exitState><exitMessage>no rows</exitMessage>"
						+ variable + sqlAction + shellAction, "")
				+ step("SMARTSCRIPT", 5, "per_line", "<isProviderShell>true</isProviderShell><providerConnection>LOCAL</providerConnection>"
						+ "<providerScript>echo gamma</providerScript>" + variable + sqlAction, "")
				// no input: exitState decides
				+ step("SMARTSCRIPT", 7, "no_rows", "<isProviderSQL>true</isProviderSQL><providerConnection>" + CONN + "</providerConnection>"
						+ "<providerScript>select name from pgctl_s.items where false</providerScript><exitState>SKIPPED</exitState>"
						+ "<exitMessage>nothing to do</exitMessage>" + sqlAction, "")
				+ arrow(2, 1, 3) + arrow(4, 3, 5) + arrow(6, 5, 7);
		assertEquals("COMPLETE", runBatch(jobFile("pgctl_smart", job("pgctl_smart", "POSTGRES", CONN, body))));
		assertEquals(List.of("ALPHA=src1", "BETA=src1", "GAMMA=src1"), target("select up || '=' || src from pgctl_s.smart order by up"));
		// Sorting keeps the check independent of the order in which the lines were appended.
		assertEquals(List.of("ALPHA", "BETA"), sorted(Files.readAllLines(out.toPath(), StandardCharsets.UTF_8)));
		// no_rows ends SKIPPED as its exitState asks, and the batch still ends COMPLETE.
		assertEquals(List.of("prepare=COMPLETE", "per_row=COMPLETE", "per_line=COMPLETE", "no_rows=SKIPPED"), states("pgctl_smart"));
	}

	@Test
	void jobStepRunsTheChildJobFileWithTheParentsVariables() throws Exception {
		// The environment variable must be set, because new File(null) throws
		// NullPointerException.
		File deployed = new File(System.getenv("MAESTRO_DEPLOYED_FILES_DIR"));
		deployed.mkdirs();
		// The child job declares no $PARENT_V of its own, so the expected row proves that it gets
		// the value from the parent.
		Files.write(new File(deployed, "pgctl_child.xml").toPath(), job("pgctl_child", "POSTGRES", CONN,
				sqlScript(1, "child_insert", "insert into pgctl_s.runs values ('child', '$PARENT_V', '$JOB_NAME')")).getBytes(StandardCharsets.UTF_8));
		// run_child is followed by after, while missing_child hangs directly off prepare, so the
		// missing child file does not block the other branch.
		String body = var("$PARENT_V", "handed-down")
				+ sqlScript(1, "prepare", "drop table if exists pgctl_s.runs;\ncreate table pgctl_s.runs (who text, value text, job text)")
				+ step("JOBSTEP", 3, "run_child", "<jobFileName>pgctl_child.xml</jobFileName><nextAction>DO_NOTHING</nextAction><nextResult>COMPLETE</nextResult>"
						+ "<sleepSeconds>1</sleepSeconds><maxRuns>2</maxRuns>", "")
				+ sqlScript(5, "after", "insert into pgctl_s.runs values ('parent', '$PARENT_V', '$JOB_NAME')")
				// a job file that is not deployed ends the step TERMINATED
				+ step("JOBSTEP", 7, "missing_child", "<jobFileName>pgctl_nowhere.xml</jobFileName><nextAction>DO_NOTHING</nextAction><nextResult>COMPLETE</nextResult>"
						+ "<sleepSeconds>1</sleepSeconds><maxRuns>2</maxRuns>", "")
				+ arrow(2, 1, 3) + arrow(4, 3, 5) + arrow(6, 1, 7);
		// The TERMINATED state of missing_child becomes the state of the whole batch.
		assertEquals("TERMINATED", runBatch(jobFile("pgctl_parent", job("pgctl_parent", "POSTGRES", CONN, body))));
		assertEquals(List.of("child=handed-down=pgctl_child", "parent=handed-down=pgctl_parent"),
				target("select who || '=' || value || '=' || job from pgctl_s.runs order by who"));
		// the child ran in the parent's batch run
		assertEquals(List.of("after=COMPLETE", "child_insert=COMPLETE", "missing_child=TERMINATED", "prepare=COMPLETE", "run_child=COMPLETE"),
				sorted(states("pgctl_parent")));
		// The child's own job row is recorded under the parent's run number.
		assertEquals(List.of("COMPLETE"), repository("select r.job_status_cd from batch_cycle_run_job r join job j on j.job_id = r.job_id "
				+ "where j.job_nm = 'pgctl_child' and r.batch_run_num = " + lastRun("pgctl_parent")));
	}

	@Test
	void controlTestStoresExpectedAndActualValuesAndFailsAsConfigured() throws Exception {
		try (Connection c = connect(REPOSITORY_URL)) {
			// Removing earlier PGCTL rows lets the inserts below be repeated without duplicates.
			try (PreparedStatement ps = c.prepareStatement("delete from control_test where control_test_id like 'PGCTL%'")) {
				ps.executeUpdate();
			}
			// The columns are positional: id, name, the type 'C', then the expected connection,
			// the encoded expected SQL, the actual connection and the encoded actual SQL.
			try (PreparedStatement ps = c.prepareStatement("insert into control_test values (?, ?, 'C', ?, ?, ?, ?)")) {
				// per name: expected 1 for each name, actual counted per name; passes
				ps.setString(1, "PGCTL_1");
				ps.setString(2, "pgctl_per_name");
				ps.setString(3, CONN);
				ps.setString(4, Crypt.encodeStr("select name, 1 from pgctl_s.items"));
				ps.setString(5, CONN);
				ps.setString(6, Crypt.encodeStr("select name, count(*) from pgctl_s.items group by name"));
				ps.executeUpdate();
				// total: expected 3, actual 2; does not pass
				ps.setString(1, "PGCTL_2");
				ps.setString(2, "pgctl_total");
				ps.setString(4, Crypt.encodeStr("select 3"));
				ps.setString(6, Crypt.encodeStr("select count(*) from pgctl_s.items"));
				ps.executeUpdate();
			}
		}
		PG.runTimeControlTestMetaList = null; // read once per process: as in a new process, this run reads the rows above
		// passing and then failing_noted run in a chain, while failing_abort and unknown_test each
		// depend only on prepare.
		String body = sqlScript(1, "prepare", "drop table if exists pgctl_s.items;\ncreate table pgctl_s.items as select unnest(array['alpha', 'beta']) as name")
				+ step("CONTROLTEST", 3, "passing", "<abortOnFailure>true</abortOnFailure>" + controlTest("PGCTL_1", "pgctl_per_name"), "")
				+ step("CONTROLTEST", 5, "failing_noted", "<abortOnFailure>false</abortOnFailure>" + controlTest("PGCTL_2", "pgctl_total"), "")
				+ step("CONTROLTEST", 7, "failing_abort", "<abortOnFailure>true</abortOnFailure>" + controlTest("PGCTL_2", "pgctl_total"), "")
				// a test id with no control_test row fails to execute, whatever abortOnFailure says
				+ step("CONTROLTEST", 9, "unknown_test", "<abortOnFailure>false</abortOnFailure>" + controlTest("PGCTL_NONE", "pgctl_none"), "")
				+ arrow(2, 1, 3) + arrow(4, 3, 5) + arrow(6, 1, 7) + arrow(8, 1, 9);
		assertEquals("FAILED", runBatch(jobFile("pgctl_ct", job("pgctl_ct", "POSTGRES", CONN, body))));
		// failing_noted's test does not pass, yet the step completes because abortOnFailure is
		// false; the same test with abortOnFailure true fails the step.
		assertEquals(List.of("prepare=COMPLETE", "passing=COMPLETE", "failing_noted=COMPLETE", "failing_abort=FAILED", "unknown_test=FAILED"), states("pgctl_ct"));
		// Per-name results carry the grouping column upper-cased as the key, while the
		// single-value test is stored under DEFAULT with expected 3 and actual 2; order by 1 sorts
		// on the joined text.
		assertEquals(List.of("pgctl_per_name|ALPHA|1|1", "pgctl_per_name|BETA|1|1", "pgctl_total|DEFAULT|3|2"),
				repository("select control_test_nm || '|' || group_key || '|' || expected_value || '|' || actual_value from control_test_result "
						+ "where batch_run_num = " + lastRun("pgctl_ct") + " order by 1"));
	}

	static String controlTest(String id, String name) {
		// Both executeExpected and executeActual are true, so each test runs its expected query
		// and its actual query.
		return "<controlTestStepMeta><controlTestId>" + id + "</controlTestId><controlTestType>C</controlTestType><controlTestName>" + name
				+ "</controlTestName><executeExpected>true</executeExpected><executeActual>true</executeActual></controlTestStepMeta>";
	}

	/** A step that fails on every attempt runs rMaxRunCount times and ends FAILED (success on a retry: JobGraphTest). */
	@Test
	void autoRerunGivesUpAfterMaxRunCount() throws Exception {
		// sqlScript has no rerun settings, so the auto-rerun elements are spliced in just before
		// stepDetail.
		String body = sqlScript(1, "prepare", "drop table if exists pgctl_s.attempts;\ncreate table pgctl_s.attempts (step text)")
				+ sqlScript(3, "never", "insert into pgctl_s.attempts values ('never');\nselect 1 / 0")
						.replace("<stepDetail>", "<isAutoRerun>true</isAutoRerun><rInterval>1</rInterval><rMaxRunCount>2</rMaxRunCount><stepDetail>")
				+ arrow(2, 1, 3);
		assertEquals("FAILED", runBatch(jobFile("pgctl_rerun", job("pgctl_rerun", "POSTGRES", CONN, body))));
		// Two rows means two attempts, matching rMaxRunCount 2, and shows that each attempt's
		// insert stays in place after the division by zero fails it.
		assertEquals(List.of("never=2"), target("select step || '=' || count(*) from pgctl_s.attempts group by step"));
		// After its last attempt fails, the step stays FAILED, and that is the state of the batch.
		assertEquals(List.of("prepare=COMPLETE", "never=FAILED"), states("pgctl_rerun"));
	}
}
