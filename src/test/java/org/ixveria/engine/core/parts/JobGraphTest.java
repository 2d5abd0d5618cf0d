package org.ixveria.engine.core.parts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.ixveria.JobTestSupport;
import org.ixveria.engine.core.control.EngineState;
import org.ixveria.engine.launcher.RunBatch;
import org.ixveria.engine.metadata.MaestroServerType;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A job's step graph as Job and JobProcessManager run it, with cheap SQLSCRIPT / SETVARIABLE / SWITCH steps on the
 * local PostgreSQL: ordering, a failed source, both SWITCH branches, auto-rerun and halt.
 */
class JobGraphTest extends JobTestSupport {
	/**
	 * The same name as in EngineStateRulesTest; on conflict, only one t_jdbc row exists.
	 */
	static final String CONN = "PGC_CORE";

	@BeforeAll
	static void connection() throws Exception {
		jdbcConnection(CONN);
		// Each row records one step that ran, keyed by job name so that batches do not see each
		// other's rows.
		target("create schema if not exists core_s", "create table if not exists core_s.trace (job text, step text, seen bigint)");
	}

	static String sqlStep(int id, String name, String script) {
		return step("SQLSCRIPT", id, name, "<connectionId>" + CONN + "</connectionId><sqlScript>" + script + "</sqlScript>", "");
	}

	static void forget(String batchName) throws Exception {
		// Runs are deleted before the batch row they point to. With no repository rows, the next
		// run is the batch's first and may start. Names are matched case-insensitively.
		repository("delete from batch_cycle_run where batch_cycle_id in (select batch_cycle_id from batch_cycle where upper(batch_cycle_nm)=upper('" + batchName + "'))",
				"delete from batch_cycle where upper(batch_cycle_nm)=upper('" + batchName + "')");
		target("delete from core_s.trace where job='" + batchName + "'");
	}

	static List<String> trace(String batchName) throws Exception {
		// Ordered by step name, so expected lists are alphabetical, not in run order.
		return target("select step || '=' || seen from core_s.trace where job='" + batchName + "' order by step");
	}

	/**
	 * a starts b and fail (both wait for a); fail's arrow is SKIPPED and the batch FAILED. The batch never ran before
	 * (its repository rows are removed), so it may start. A SETVARIABLE result and the global $BATCH_RUN_NUMBER reach a
	 * later step's SQL.
	 */
	@Test
	void orderingFailedSourceAndVariables() throws Exception {
		forget("core_graph");
		// a sleeps before inserting, so b counts 1 "a" row only if it waited for a. setvar counts
		// 1 "b" row times 10, so use_var stores 10 instead of the default -1.
		String body = "<jobVariable><variableName>$CORE_SEEN</variableName><variableDefaultValue>-1</variableDefaultValue></jobVariable>\n"
				+ sqlStep(1, "a", "select pg_sleep(0.5); insert into core_s.trace values ('core_graph', 'a', 0)")
				+ sqlStep(3, "b", "insert into core_s.trace select 'core_graph', 'b', count(*) from core_s.trace where job='core_graph' and step='a'")
				+ sqlStep(5, "fail", "select * from core_s.no_such_table")
				+ sqlStep(7, "after_fail", "insert into core_s.trace values ('core_graph', 'after_fail', 0)")
				+ step("SETVARIABLE", 9, "setvar", "<variableName>$CORE_SEEN</variableName><isSQL>true</isSQL><sqlConnection>" + CONN
						+ "</sqlConnection><sqlQuery>select count(*) * 10 from core_s.trace where job='core_graph' and step='b'</sqlQuery>", "")
				+ sqlStep(11, "use_var", "insert into core_s.trace values ('core_graph', 'use_var', $CORE_SEEN), ('core_graph', 'run', $BATCH_RUN_NUMBER)")
				+ arrow(2, 1, 3) + arrow(4, 1, 5) + arrow(6, 5, 7) + arrow(8, 3, 9) + arrow(10, 9, 11);
		// The batch is FAILED even though every branch other than fail completes.
		assertEquals("FAILED", runBatch(jobFile("core_graph", job("core_graph", "POSTGRES", CONN, body))));
		// SKIPPED counts as success (BaseStep.isDoneSuccess), so after_fail still runs after its skipped arrow
		assertEquals(List.of("a=COMPLETE", "a-->b=COMPLETE", "b=COMPLETE", "a-->fail=COMPLETE", "fail=FAILED", "fail-->after_fail=SKIPPED",
				"after_fail=COMPLETE", "b-->setvar=COMPLETE", "setvar=COMPLETE", "setvar-->use_var=COMPLETE", "use_var=COMPLETE"),
				stepStates("core_graph"));
		// The run number read here must equal the $BATCH_RUN_NUMBER that use_var stored.
		String run = repository("select max(r.batch_run_num) from batch_cycle_run r join batch_cycle b on b.batch_cycle_id = r.batch_cycle_id where b.batch_cycle_nm = 'core_graph'").get(0);
		assertEquals(List.of("a=0", "after_fail=0", "b=1", "run=" + run, "use_var=10"), trace("core_graph"));
	}

	/**
	 * SWITCH starts one branch and skips the other, both ways; the upstream it judged is ignored in the job state. The
	 * branch taken reads a job variable set by a fixed SETVARIABLE.
	 */
	@Test
	void switchTakesOneBranch() throws Exception {
		// Each outcome uses its own batch name, so their trace and repository rows stay apart.
		for (boolean sourceOk : new boolean[] { true, false }) {
			String name = sourceOk ? "core_switch_ok" : "core_switch_fail";
			forget(name);
			// $JOB_NAME in the static value is expanded, giving for example
			// "picked-core_switch_ok".
			String body = "<jobVariable><variableName>$PICK</variableName><variableDefaultValue>none</variableDefaultValue></jobVariable>\n"
					+ step("SETVARIABLE", 1, "pick", "<variableName>$PICK</variableName><isFixed>true</isFixed><staticValue>picked-$JOB_NAME</staticValue>", "")
					+ sqlStep(3, "src", sourceOk ? "select 1 as ok" : "select * from core_s.no_such_table")
					+ step("SWITCH", 5, "switch", "<successStep>$7.ok</successStep><failureStep>$9.ko</failureStep>", "")
					+ sqlStep(7, "ok", "insert into core_s.trace values ('" + name + "', 'ok:$PICK', 0)")
					+ sqlStep(9, "ko", "insert into core_s.trace values ('" + name + "', 'ko:$PICK', 0)")
					+ arrow(2, 1, 3) + arrow(4, 3, 5) + arrow(6, 5, 7) + arrow(8, 5, 9);
			// The batch is COMPLETE even when src fails, because the SWITCH handles the failure.
			assertEquals("COMPLETE", runBatch(jobFile(name, job(name, "POSTGRES", CONN, body))), name);
			assertEquals(List.of((sourceOk ? "ok:picked-" : "ko:picked-") + name + "=0"), trace(name), name);
			// Arrow rows are filtered out; only step states are compared.
			assertEquals(sourceOk ? List.of("pick=COMPLETE", "src=COMPLETE", "switch=COMPLETE", "ok=COMPLETE", "ko=SKIPPED")
					: List.of("pick=COMPLETE", "src=FAILED", "switch=COMPLETE", "ok=SKIPPED", "ko=COMPLETE"),
					stepStates(name).stream().filter(st -> !st.contains("-->")).toList(), name);
		}
	}

	/** A failing step with auto-rerun is run again until it succeeds (here on the second attempt). */
	@Test
	void autoRerunRepeatsAFailingStep() throws Exception {
		forget("core_rerun");
		// Each attempt inserts a row, then divides by (rows - 1). The first attempt has 1 row and
		// divides by zero; the second has 2 rows and divides by 1, within rMaxRunCount 3. forget()
		// must clear old rows, or the first attempt would already pass.
		String rerun = "<step><stepType>SQLSCRIPT</stepType><stepID>1</stepID><stepName>flaky</stepName>"
				+ "<isAutoRerun>true</isAutoRerun><rInterval>1</rInterval><rMaxRunCount>3</rMaxRunCount><stepDetail><connectionId>" + CONN
				+ "</connectionId><sqlScript>insert into core_s.trace values ('core_rerun', 'try', 0); "
				+ "select 1 / (count(*) - 1) from core_s.trace where job='core_rerun'</sqlScript></stepDetail></step>\n";
		assertEquals("COMPLETE", runBatch(jobFile("core_rerun", job("core_rerun", "POSTGRES", CONN, rerun))));
		// Two rows: the failed attempt's insert stays even though its script failed.
		assertEquals(List.of("try=0", "try=0"), trace("core_rerun"));
	}

	/**
	 * The halt file of the run (Helper.getHaltFileName) ends the running step (a failing auto-rerun step) and the steps
	 * after it TERMINATED. Run as BatchThread.RUNPROGRAM does: RunBatchNowWait ends the process on a halt.
	 */
	@Test
	void haltFileTerminatesSteps() throws Exception {
		forget("core_halt");
		// stuck fails on every attempt and may retry up to 60 times, so it is still running when
		// the halt file appears.
		String body = "<step><stepType>SQLSCRIPT</stepType><stepID>1</stepID><stepName>stuck</stepName>"
				+ "<isAutoRerun>true</isAutoRerun><rInterval>1</rInterval><rMaxRunCount>60</rMaxRunCount><stepDetail><connectionId>" + CONN
				+ "</connectionId><sqlScript>select * from core_s.no_such_table</sqlScript></stepDetail></step>\n"
				+ sqlStep(3, "next", "insert into core_s.trace values ('core_halt', 'next', 0)") + arrow(2, 1, 3);
		File file = jobFile("core_halt", job("core_halt", "POSTGRES", CONN, body));
		// runBatch is not used here: RunBatchNowWait ends the process on a halt. The engine is
		// driven directly with the same static setup.
		PG.globalVariable = null;
		Helper.CURRENT_SERVER_TYPE = MaestroServerType.MASTER;
		RunBatch.batchF = file;
		EngineState engine = new EngineState();
		assertTrue(engine.initializeEngine(file.getAbsolutePath(), "ONREQ"));
		Thread runner = new Thread(engine::runEngine);
		runner.start();
		try {
			// The wait is bounded at 30 seconds. If stuck never shows RUNNING, the halt file is
			// still made and the state assertions below fail.
			long end = System.currentTimeMillis() + 30000;
			while (!stepStates("core_halt").contains("stuck=RUNNING") && System.currentTimeMillis() < end) Thread.sleep(100);
			// The halt file name depends on the run number, so it is made only once the step is
			// seen running.
			File halt = Helper.getHaltFileName(engine.batchRunNumber);
			// mkdirs returns false when the directory already exists, hence the isDirectory check.
			assertTrue(halt.getParentFile().mkdirs() || halt.getParentFile().isDirectory());
			// createNewFile returns false if a halt file is already there, so this asserts a fresh
			// file.
			assertTrue(halt.createNewFile());
			// join does not fail if the thread is still alive after 60 seconds; the state
			// assertions decide.
			runner.join(60000);
		} finally {
			// This runs even when an assertion above fails, so a leftover halt file cannot end
			// later runs.
			Helper.cleanHaltResource(EngineState.haltFile);
			Helper.stopServices();
		}
		assertEquals("TERMINATED", batchState("core_halt"));
		assertEquals(List.of("stuck=TERMINATED", "stuck-->next=TERMINATED", "next=TERMINATED"), stepStates("core_halt"));
		assertTrue(trace("core_halt").isEmpty());
	}
}
