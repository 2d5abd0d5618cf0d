/*
 * Registers three t_jdbc connections whose driver jar names select the Greenplum, Redshift and
 * Synapse handling, while all of them point at the local PostgreSQL target. Each job reads
 * platforms_s.src, filters it to amount > 10 and ends in a step chosen by the test. One test
 * checks a keyed Greenplum load and a Redshift SCD1 through the resulting rows and the logged hash
 * SQL. Another checks, through the statement logged when it fails, how the Synapse FILTER view is
 * named.
 */
package org.ixveria.engine.steps.general.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.ixveria.JobTestSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Platform jobs (GREENPLUM, REDSHIFT, SYNAPSE) through RunBatch on t_jdbc rows that carry the platform's driver jar
 * name (so the connection manager takes that platform's branch and settings folder) but point at the local PostgreSQL.
 */
class PlatformJobsTest extends JobTestSupport {
	@BeforeAll
	static void connections() throws Exception {
		// For example, "Greenplum_PGJDBC" yields the connection PLATFORMS_GREENPLUM with jar
		// MPP_Driver_Greenplum_PGJDBC.jar. job() builds "PLATFORMS_" + type, so each job type must
		// equal one of these prefixes.
		for (String jar : new String[] { "Greenplum_PGJDBC", "Redshift_RSJDBC", "Synapse_JDBC" })
			jdbcConnection("PLATFORMS_" + jar.split("_")[0].toUpperCase(), TARGET_URL, "MPP_Driver_" + jar + ".jar");
		// Row 1 (amount 5) fails the filter, so only ids 2 and 3 reach the last step.
		target("create schema if not exists platforms_s", "drop table if exists platforms_s.src",
				"create table platforms_s.src (id integer, amount integer)", "insert into platforms_s.src values (1, 5), (2, 50), (3, 70)");
	}

	/** TABLE platforms_s.src -> FILTER amount > 10 -> the given last step, on the given platform. */
	static String job(String name, String type, String last) {
		// The source and filter take ids 1 and 3, and arrow 4 runs from 3 to 5, so the step passed
		// as last must have id 5.
		String body = step("TABLE", 1, "src", "<database>postgres</database><schema>platforms_s</schema><table>src</table>"
				+ "<isExisting>true</isExisting><isCreate>false</isCreate><isTemp>false</isTemp><isCDC>false</isCDC><isTruncate>false</isTruncate>", KEYED)
				+ step("FILTER", 3, "big", "<filterCondition>\"amount\" &gt; 10</filterCondition>", KEYED) + last
				+ arrow(2, 1, 3, "id integer", "amount integer") + arrow(4, 3, 5, "id integer", "amount integer");
		return job(name, type, "PLATFORMS_" + type, body);
	}

	static List<String> logged(String jobName, String stepName) throws Exception {
		// The latest run here is the highest batch_run_num that step details record for the job,
		// matched by the job's name.
		return repository("select d.log_message from t_step_run_detail d join job j on j.job_id = d.job_id where j.job_nm = '" + jobName
				+ "' and d.step_name = '" + stepName + "' and d.batch_run_num = (select max(batch_run_num) from t_step_run_detail x where x.job_id = d.job_id) order by d.log_ordinal");
	}

	@Test
	void greenplumKeyedLoadAndRedshiftScd1RunOnTheirSettings() throws Exception {
		// Starting with 2:1 and 9:9, the keyed CDC load updates id 2 to 50, inserts 3:70 and keeps
		// 9:9, which gives the expected result.
		target("drop table if exists platforms_s.tgt", "create table platforms_s.tgt (id integer, amount integer)", "insert into platforms_s.tgt values (2, 1), (9, 9)",
				"drop table if exists platforms_s.dim", "create table platforms_s.dim (id integer, amount integer)", "insert into platforms_s.dim values (2, 1), (9, 9)");
		assertEquals("COMPLETE", runBatch(jobFile("platforms_gp", job("platforms_gp", "GREENPLUM", step("TABLE", 5, "tgt",
				"<database>postgres</database><schema>platforms_s</schema><table>tgt</table><isExisting>true</isExisting><isCreate>false</isCreate>"
						+ "<isTemp>false</isTemp><isCDC>true</isCDC><isTruncate>false</isTruncate>", KEYED)))));
		assertEquals(List.of("2:50", "3:70", "9:9"), target("select id || ':' || amount from platforms_s.tgt order by id"));

		// id is the match column and amount the change column, so row 2's amount of 1 versus 50 is
		// detected as a change.
		String scd = "<catalog>postgres</catalog><schema>platforms_s</schema><scdTable>dim</scdTable>"
				+ "<scdColumn><columnName>id</columnName><dataType>integer</dataType><isMatch>true</isMatch><isChange>false</isChange><isIgnore>false</isIgnore></scdColumn>"
				+ "<scdColumn><columnName>amount</columnName><dataType>integer</dataType><isMatch>false</isMatch><isChange>true</isChange><isIgnore>false</isIgnore></scdColumn>";
		assertEquals("COMPLETE", runBatch(jobFile("platforms_rs", job("platforms_rs", "REDSHIFT", step("SCD1", 5, "dim", scd, KEYED)))));
		assertEquals(List.of("2:50", "3:70", "9:9"), target("select id || ':' || amount from platforms_s.dim order by id"));
		// the changed row was found through the redshift row hash
		assertTrue(logged("platforms_rs", "dim").stream().anyMatch(m -> m.contains("md5(coalesce(cast(A.\"amount\" as varchar(65535)),''))")));
	}

	@Test
	void synapseViewsAreNamedWithoutTheDatabase() throws Exception {
		// the local server has no dbo schema: the FILTER fails at its CREATE VIEW, which shows the statement built
		assertEquals("FAILED", runBatch(jobFile("platforms_syn", job("platforms_syn", "SYNAPSE", step("SYNC", 5, "end", "", "")))));
		List<String> log = logged("platforms_syn", "big");
		assertTrue(log.stream().anyMatch(m -> m.startsWith("CREATE VIEW \"dbo\".\"TMP_")), log.toString());
	}
}
