/*
 * Prepares a source and a target table in the target database, plus repository rows: a cleared
 * incident type, a base64 profile expression and two data-quality definitions. It then runs one
 * POSTGRES job through runBatch and checks what each data-out or check step left behind. The job
 * is built as XML in jobXml. setUp must run first, because the single test counts incidents,
 * output files and result rows that only the setUp state makes exact. The run number read from the
 * repository ties the incidents and the dq_result rows to this run.
 */
package org.ixveria.engine.steps.common.global;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.JobTestSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A POSTGRES job through RunBatch's path with the data-out and check steps: WRITEFILE, WRITEJDBC and WriteIncident fed by
 * an existing TABLE, METAPROFILE and SQLMetrics on the same table.
 */
class DataOutJobTest extends JobTestSupport {
	/**
	 * The same name goes into the job XML, the step-state lookup and the batch_cycle query, so all
	 * three must stay equal.
	 */
	static final String JOB = "pgout_data_out";
	/**
	 * Each entry is "name type sqlType". The last number is the java.sql.Types code: 4 INTEGER, 12
	 * VARCHAR, 2 NUMERIC, 93 TIMESTAMP.
	 */
	static final String[] COLS = { "id integer 4", "name text 12", "amount numeric(12,2) 2", "upd_ts timestamp 93" };
	/**
	 * The path is absolute because it is written as text into the WRITEFILE step's directory
	 * element.
	 */
	static final File OUT = new File(WORK, "pgout_files").getAbsoluteFile();

	/**
	 * Runs once, before the test, against the shared target and repository databases.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		// The connection name used here is the one named by the job, the WRITEJDBC and WRITEFILE
		// steps, and dq_group_schema.
		jdbcConnection("PGC_PGOUT");
		// The source rows cover a NULL amount (id 2) and a delimiter inside the data ('c|x'). The
		// target starts with id 99 so that truncation shows, and its note column has a default but
		// no source column.
		target("create schema if not exists pgout_s",
				"drop table if exists pgout_s.pgout_src", "drop table if exists pgout_s.pgout_dst",
				"create table pgout_s.pgout_src (id integer, name text, amount numeric(12,2), upd_ts timestamp)",
				"insert into pgout_s.pgout_src values (1, 'a', 10, '2024-01-01'), (2, 'b', null, '2024-01-02'), (3, 'c|x', 300, '2024-01-03')",
				"create table pgout_s.pgout_dst (id integer, name text, amount numeric(12,2), note text default 'none')",
				"insert into pgout_s.pgout_dst(id) values (99)");
		// Deleting type 9101 leaves the incident window empty, so exactly one incident per source
		// row is expected. Definition 9101 filters on amount > 0; definition 9102 has no filter.
		repository("delete from iapp.incidents where itype = 9101",
				"insert into public.t_column_profile_sql values ('pgout_max', '" + b64("max($column)") + "') on conflict (profile_name) do update set profile_sql_64 = excluded.profile_sql_64",
				"delete from metrics.dq_result where dq_id in (9101, 9102)", "delete from metrics.dq_definition where dq_id in (9101, 9102)",
				"delete from metrics.dq_group_schema where dq_group_id = 9101",
				"insert into metrics.dq_group_schema(dq_group_id, src_connection, src_catalog, src_schema, src_table) values (9101, 'PGC_PGOUT', 'postgres', 'pgout_s', 'pgout_src')",
				"insert into metrics.dq_definition(dq_id, dq_group_id, dq_type, dq_name, src_expression, src_column, src_filter_condition, src_query) values (9101, 9101, 'SUM', 'pgout_sum', "
						+ "'sum(amount)', 'name', 'amount > 0', 'select $column, $expression from $schema.$table where $filter_condition group by $column')",
				// no filter: the condition is NULL
				"insert into metrics.dq_definition(dq_id, dq_group_id, dq_type, dq_name, src_expression, src_column, src_filter_condition, src_query) values (9102, 9101, 'COUNT', 'pgout_cnt', "
						+ "'count(*)', 'name', NULL, 'select $column, $expression from $schema.$table group by $column')");
		// Clears earlier output so that listFiles sees only this run's file.
		FileUtils.deleteDirectory(OUT);
	}

	/**
	 * Profile SQL is stored base64-encoded in the profile_sql_64 column, so the expression is
	 * encoded before the upsert.
	 */
	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Only steps 3 and 5 get input through arrows (ids 2 and 4, both from step 1). WRITEFILE,
	 * METAPROFILE and SQLMetrics name their connection, table or query themselves.
	 */
	static String jobXml() {
		// Arrow columns are "name type", without the sqlType code that COLS carries.
		String[] arrowCols = { "id integer", "name text", "amount numeric(12,2)", "upd_ts timestamp" };
		return job(JOB, "POSTGRES", "PGC_PGOUT",
				step("TABLE", 1, "src", "<database>postgres</database><schema>pgout_s</schema><table>pgout_src</table><isExisting>true</isExisting>"
						+ "<isCreate>false</isCreate><isTemp>false</isTemp><isCDC>false</isCDC><isTruncate>false</isTruncate>", columns(COLS))
				+ step("WRITEJDBC", 3, "to_dst", "<connection>PGC_PGOUT</connection><catalog>postgres</catalog><schema>pgout_s</schema><table>pgout_dst</table>"
						+ "<isTruncate>true</isTruncate><batchSize>2</batchSize><verboseCount>1</verboseCount><quoteChar>\"</quoteChar>", "")
				+ step("WriteIncident", 5, "incidents", "<incidentTypeId>9101:pgout check</incidentTypeId><iKeyColumns>id</iKeyColumns><iDeltaColumn>upd_ts</iDeltaColumn>", "")
				+ step("WRITEFILE", 7, "export", "<connectionName>PGC_PGOUT</connectionName><sourceSQL>select id, name, amount from pgout_s.pgout_src order by id</sourceSQL>"
						+ "<directory>" + OUT.getPath() + "</directory><prefix>pgout_src</prefix><extension>.psv</extension><delimiter>|</delimiter><sizeMB>10</sizeMB>"
						+ "<gzipCompress>false</gzipCompress><autoClean>false</autoClean><sanitize>true</sanitize><fetchSize>100</fetchSize>", "")
				+ step("METAPROFILE", 8, "profile", "<tableNode><data>PGC_PGOUT/postgres/pgout_s/pgout_src</data></tableNode><metricsNode><data>pgout_max</data></metricsNode>", "")
				+ step("SQLMetrics", 9, "metrics", "<metricsList>9101,9102</metricsList><isSource>true</isSource><isTarget>false</isTarget>", "")
				+ arrow(2, 1, 3, arrowCols) + arrow(4, 1, 5, arrowCols));
	}

	/**
	 * Depends on the state left by setUp; there is one run per class.
	 */
	@Test
	void stepsLeaveRowsAndFiles() throws Exception {
		assertEquals("COMPLETE", runBatch(jobFile(JOB, jobXml())));
		// Arrows report a state of their own, named "source-->target", in between the steps.
		assertEquals(List.of("src=COMPLETE", "src-->to_dst=COMPLETE", "to_dst=COMPLETE", "src-->incidents=COMPLETE", "incidents=COMPLETE",
				"export=COMPLETE", "profile=COMPLETE", "metrics=COMPLETE"), stepStates(JOB));
		// Gets the newest run number of this job's batch cycle. The incident and dq_result checks
		// below are matched against it.
		String run = repository("select max(r.batch_run_num) from batch_cycle_run r join batch_cycle b on b.batch_cycle_id = r.batch_cycle_id where b.batch_cycle_nm = '" + JOB + "'").get(0);

		// WRITEJDBC: truncated, then every source row into the target's columns of the same names (upd_ts has none; note keeps its default)
		assertEquals(List.of("1|a|10.00|none", "2|b||none", "3|c|x|300.00|none"),
				target("select id || '|' || name || '|' || coalesce(amount::text, '') || '|' || note from pgout_s.pgout_dst order by id"));

		// WriteIncident: one incident per source row at or after the last incident of the type, keyed by id
		assertEquals(List.of("1", "2", "3"), repository("select ikey from iapp.incidents where itype = 9101 order by ikey"));
		// Row 2's NULL amount is written into idata as "<empty>".
		assertTrue(repository("select idata from iapp.incidents where itype = 9101 and ikey = '2'").get(0).contains("amount = <empty>"));
		// A single distinct value, equal to the run number, shows that every incident of the type
		// carries it.
		assertEquals(List.of(run), repository("select distinct eltm_txid from iapp.incidents where itype = 9101"));

		// WRITEFILE: header and rows, the row count in the name, the delimiter taken out of the data
		File[] files = OUT.listFiles();
		// Only one file is expected: the directory was emptied in setUp and three short rows stay
		// far below sizeMB 10.
		assertEquals(1, files.length);
		// The file name is passed as the failure message so that an unexpected name shows up in
		// the report.
		assertTrue(files[0].getName().matches("pgout_src\\.\\d{12}\\.3\\.0\\.psv"), files[0].getName());
		// With sanitize on, '|' is dropped from 'c|x', giving 'cx'. The NULL amount becomes an
		// empty last field.
		assertEquals(List.of("id|name|amount", "1|a|10.00", "2|b|", "3|cx|300.00"), Files.readAllLines(files[0].toPath()));

		// METAPROFILE: the fixed metrics and the configured expression per column
		assertEquals(List.of("amount:null_cnt=1", "amount:pgout_max=300.00", "amount:record_cnt=3", "amount:unique_pct=66", "id:pgout_max=3", "id:unique_pct=100"),
				repository("select column_name || ':' || metrics_name || '=' || metrics_result from public.t_column_profile_results where connection_name = 'PGC_PGOUT' "
						+ "and table_path = 'postgres/pgout_s/pgout_src' and (column_name = 'amount' and metrics_name <> 'data_type_id' or column_name = 'id' and metrics_name in ('pgout_max', 'unique_pct')) order by 1"));

		// SQLMetrics: the definition's query with its placeholders filled, one result row per key
		assertEquals(List.of("a=10.00", "c|x=300.00"), repository("select metrics_key || '=' || metrics_value from metrics.dq_result where dq_id = 9101 and is_source and batch_run_number = " + run + " order by 1"));
		// With no filter, every row counts once per name. Definition 9101's filter amount > 0
		// drops 'b', because NULL > 0 is not true, and leaves a=10.00 and c|x=300.00.
		assertEquals(List.of("a=1", "b=1", "c|x=1"), repository("select metrics_key || '=' || metrics_value from metrics.dq_result where dq_id = 9102 and is_source and batch_run_number = " + run + " order by 1"));
	}
}
