package org.ixveria.engine.steps.pipeline.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.ixveria.JobTestSupport;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.launcher.RunBatch;
import org.junit.jupiter.api.Test;

/**
 * OnstageDelta in a POSTGRES job through RunBatch's path: PostgreSQL to PostgreSQL, a pass every second above the target's
 * max watermark, until the job is halted.
 */
class OnstageDeltaJobTest extends JobTestSupport {
	static final String JOB = "pgout_onstage_delta_loop";

	/** What the halt file makes Job.execute do (haltRequested = true), without RunBatchNowWait's exit(127) on seeing that file. */
	static void halt() throws Exception {
		Field batch = RunBatch.batchRunner.getClass().getDeclaredField("batch");
		batch.setAccessible(true);
		Object engine = batch.get(RunBatch.batchRunner);
		Field job = engine.getClass().getDeclaredField("job");
		job.setAccessible(true);
		((Job) job.get(engine)).haltRequested = true;
	}

	static List<String> waitForRows(String sql, int count) throws Exception {
		for (int i = 0; i < 100; i++) {
			try {
				List<String> rows = target(sql);
				if (rows.size() >= count) return rows;
			} catch (Exception notYetCreated) {
			}
			Thread.sleep(200);
		}
		return target(sql);
	}

	@Test
	void copiesAboveWatermarkUntilHalted() throws Exception {
		jdbcConnection("PGC_PGOUT");
		// OnstageDelta binds number and text values with setString, which PostgreSQL takes into typed columns only untyped
		jdbcConnection("PGC_PGOUT_U", TARGET_URL + "?stringtype=unspecified", "postgresql-42.7.11.jar");
		target("create schema if not exists pgout_s", "drop table if exists pgout_s.pgout_od_src", "drop table if exists pgout_s.pgout_od_tgt",
				"create table pgout_s.pgout_od_src (id integer, name varchar(5), amount integer)", "insert into pgout_s.pgout_od_src values (1, 'a', 10), (2, 'b', 20)");
		String xml = job(JOB, "POSTGRES", "PGC_PGOUT", "<step><stepType>OnstageDelta</stepType><stepID>1</stepID><stepName>delta</stepName>\n<stepDetail>"
				+ "<sourceConnection>PGC_PGOUT</sourceConnection><sourceDatabase>postgres</sourceDatabase><sourceSchema>pgout_s</sourceSchema><sourceTable>pgout_od_src</sourceTable>"
				+ "<sourceQuery>none</sourceQuery><sourceWatermarkExpression>id</sourceWatermarkExpression>"
				+ "<targetConnection>PGC_PGOUT_U</targetConnection><targetDatabase>postgres</targetDatabase><targetSchema>pgout_s</targetSchema><targetTable>pgout_od_tgt</targetTable>"
				+ "<targetQuery>select * from pgout_s.pgout_od_tgt where 1=0</targetQuery><targetWatermarkExpression>id</targetWatermarkExpression>"
				+ "<initialWatermarkValue>0</initialWatermarkValue><delaySeconds>1</delaySeconds></stepDetail>\n"
				+ "<transitColumns>" + columns("id integer 4", "name varchar(5) 12", "amount integer 4") + "</transitColumns>\n"
				+ "<outputColumns>" + columns("id integer 4", "name varchar(5) 12") + "</outputColumns>\n"
				+ "<mapper><link><source>id</source><target>id</target></link><link><source>name</source><target>name</target></link></mapper>\n</step>\n");
		CompletableFuture<String> run = CompletableFuture.supplyAsync(() -> {
			try {
				return runBatch(jobFile(JOB, xml));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		try {
			// the first pass creates the target from the output columns; a source column it lacks is added and linked by name
			assertEquals(List.of("1|a|10", "2|b|20"), waitForRows("select concat_ws('|', id, name, amount) from pgout_s.pgout_od_tgt order by id", 2));
			// later passes take only rows above the target's max id; a longer source varchar widens the target's (to varchar: DialectMeta maps no POSTGRES types)
			target("alter table pgout_s.pgout_od_src alter column name type varchar(20)", "insert into pgout_s.pgout_od_src values (0, 'old', 0), (3, 'longer name', 30)");
			assertEquals(List.of("1|a|10", "2|b|20", "3|longer name|30"), waitForRows("select concat_ws('|', id, name, amount) from pgout_s.pgout_od_tgt order by id", 3));
			// a pass that fails, on a row the target refuses, says why in the step's log
			target("alter table pgout_s.pgout_od_tgt add check (id < 100)", "insert into pgout_s.pgout_od_src values (100, 'x', 1)");
			String errors = "select d.log_message from t_step_run_detail d join job j on j.job_id = d.job_id where j.job_nm = '" + JOB + "' and d.log_is_error "
					+ "and d.log_message like '%check constraint%' and d.batch_run_num = (select max(batch_run_num) from t_step_run_detail where job_id = d.job_id)";
			for (int i = 0; i < 50 && repository(errors).isEmpty(); i++) Thread.sleep(200);
			assertFalse(repository(errors).isEmpty());
		} finally {
			halt();
		}
		assertEquals("COMPLETE", run.get(60, TimeUnit.SECONDS));
		assertEquals(List.of("delta=COMPLETE"), stepStates(JOB));
	}
}
