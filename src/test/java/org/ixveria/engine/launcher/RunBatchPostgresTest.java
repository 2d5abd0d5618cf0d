/*
 * Runs the example job file under examples/ through the shared runBatch helper against local
 * PostgreSQL, then reads the target rows, the step and arrow states, and information_schema views
 * to check the outcome. A second test forces the last run back to RUNNING in the repository to
 * show that a new run is refused while one is active.
 */
package org.ixveria.engine.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.ixveria.JobTestSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The README's POSTGRES example job (SQLSCRIPT, TABLE, FILTER, TABLE) through RunBatch's own path, and the run rules. */
class RunBatchPostgresTest extends JobTestSupport {
	static final File EXAMPLE = new File("examples/postgres_job.xml");

	@BeforeAll
	static void connection() throws Exception {
		jdbcConnection("PG_LOCAL");
	}

	@Test
	void exampleJobLandsRowsAndStates() throws Exception {
		assertEquals("COMPLETE", runBatch(EXAMPLE));
		// Sorting by id keeps the check independent of the order in which rows were inserted.
		assertEquals(List.of("2", "3"), target("select id from stage.big_orders order by id"));
		assertEquals(List.of("prepare=COMPLETE", "prepare-->orders=COMPLETE", "orders=COMPLETE", "orders-->big_only=COMPLETE",
				"big_only=COMPLETE", "big_only-->big_orders=COMPLETE", "big_orders=COMPLETE"), stepStates("pg_big_orders"));
		// the FILTER's temp view is dropped by the cleanup
		assertTrue(target("select table_name from information_schema.views where table_name like 'TMP\\_%\\_5\\_%'").isEmpty());
	}

	@Test
	void secondRunIsRefusedWhileFirstIsActive() throws Exception {
		runBatch(EXAMPLE);
		String run = repository("select max(r.batch_run_num) from batch_cycle_run r join batch_cycle b on b.batch_cycle_id = r.batch_cycle_id where b.batch_cycle_nm = 'pg_big_orders'").get(0);
		// Resetting the finished run to RUNNING makes the batch look active without a live
		// process.
		repository("select f_set_batch_cycle_run_status(" + run + ", 'RUNNING')");
		assertEquals("RUNNING", runBatch(EXAMPLE));
		// An unchanged maximum run number shows that the refused attempt created no new
		// batch_cycle_run row.
		assertEquals(run, repository("select max(r.batch_run_num) from batch_cycle_run r join batch_cycle b on b.batch_cycle_id = r.batch_cycle_id where b.batch_cycle_nm = 'pg_big_orders'").get(0));
		// Once the run is marked done again, the same job file runs normally.
		repository("select f_set_batch_cycle_run_status(" + run + ", 'COMPLETE')");
		assertEquals("COMPLETE", runBatch(EXAMPLE));
	}
}
