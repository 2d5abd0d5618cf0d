package org.ixveria.engine.core.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.ixveria.JobTestSupport;
import org.ixveria.share.Helper;
import org.junit.jupiter.api.Test;

/** The rules a batch run rests on beyond the job itself: secrets masked in step logs, and a run whose process died. */
class EngineStateRulesTest extends JobTestSupport {
	/**
	 * The same value is both the SMTP connection's password and text in the step's SQL. The step
	 * log must show the mask wherever the value appears, not only where the connection is used.
	 */
	static final String SECRET = "core-Secret-42";

	static File rulesJob() throws Exception {
		// Repeated calls keep the first PGC_CORE row, which is shared with JobGraphTest.
		jdbcConnection("PGC_CORE");
		return jobFile("core_rules", job("core_rules", "POSTGRES", "PGC_CORE",
				step("SQLSCRIPT", 1, "echo", "<connectionId>PGC_CORE</connectionId><sqlScript>select '" + SECRET + "' as x</sqlScript>", "")));
	}

	static String lastRun() throws Exception {
		return repository("select max(r.batch_run_num) from batch_cycle_run r join batch_cycle b on b.batch_cycle_id = r.batch_cycle_id where b.batch_cycle_nm = 'core_rules'").get(0);
	}

	/** A password argument of a t_connection_general row is masked in the step's log lines in t_step_run_detail. */
	@Test
	void connectionSecretsAreMaskedInStepLogs() throws Exception {
		// The connection row must exist before the run starts so the run sees the password to
		// mask.
		generalConnection("core_secret", "SMTP", "smtp.host", "localhost", "smtp.password", SECRET);
		assertEquals("COMPLETE", runBatch(rulesJob()));
		List<String> log = repository("select log_message from t_step_run_detail where batch_run_num = " + lastRun() + " and step_name = 'echo'");
		assertTrue(log.stream().anyMatch(m -> m.contains("********")), log.toString());
		assertFalse(log.stream().anyMatch(m -> m.contains(SECRET)), log.toString());
	}

	/** A run left RUNNING by a process that is gone is marked TERMINATED (a done state), so the batch starts again. */
	@Test
	void runOfADeadProcessDoesNotBlockTheBatch() throws Exception {
		File job = rulesJob();
		runBatch(job);
		String run = lastRun();
		// The process has already exited after waitFor(), so its pid names a process that is gone.
		// This needs a "true" executable on the PATH.
		Process gone = new ProcessBuilder("true").start();
		gone.waitFor();
		// These two statements fake a run still marked RUNNING, owned by that pid on this host.
		repository("select f_set_batch_cycle_run_status(" + run + ", 'RUNNING')",
				"insert into t_pid_sessions(run_number, workflow_name, server_host, pid) values (" + run + ", 'CORE_RULES', '" + Helper.getHostName() + "', " + gone.pid() + ")");
		// Unlike secondRunIsRefusedWhileFirstIsActive, the stale run does not block this one.
		assertEquals("COMPLETE", runBatch(job));
		assertEquals(List.of("TERMINATED"), repository("select batch_status_cd from batch_cycle_run where batch_run_num = " + run));
		assertEquals(List.of("KILLED"), repository("select pid_state from t_pid_sessions where run_number = " + run + " and pid = " + gone.pid()));
	}
}
