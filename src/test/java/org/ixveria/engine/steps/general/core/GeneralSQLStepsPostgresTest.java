/*
 * Runs the transform steps of POSTGRES jobs against shared orders and customers tables in the
 * target database. Each test builds the job XML from the static helpers at the bottom, runs it
 * through runBatch, and compares the rows in the target tables. Several tests also check that no
 * TMP_<digits>_<jobId>_ views or tables are left once the run ends. The SCD test runs one job file
 * three times, so its changes between runs matter. The last test builds a job of deliberate
 * mistakes and checks each failing step's state and logged error. The helpers turn column specs of
 * the form "name type sqlType", separated by '|', into XML fragments.
 */
package org.ixveria.engine.steps.general.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.ixveria.JobTestSupport;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The transform steps of a POSTGRES job against the local target database, each run through RunBatch's path in a job with
 * others: arrows (direct and non-direct), FUNCTION, FILTER, DATAMASK, UNION, MINUS, DEDUPE, JOIN, AGGREGATE, VIEW, FUNCTION2,
 * AGGREGATE2, PIVOT, TABLE (temp, create, existing, truncate, CDC key merge), SCD1 and SCD2; then the mistakes the steps check.
 */
class GeneralSQLStepsPostgresTest extends JobTestSupport {
	/**
	 * Serves both as the connection registered in setUp and as the platform connection passed to
	 * every job().
	 */
	static final String PLATFORM = "PGC_PGTRANS";
	/**
	 * Column spec for the orders table: "name type sqlType" entries separated by '|'.
	 */
	static final String ORDERS = "id integer 4|cust text 12|amount numeric(12,2) 2";

	/**
	 * The rows created here are read by several tests, which drop and create only their own
	 * tables.
	 */
	@BeforeAll
	static void setUp() throws Exception {
		// Orders hold ann 10, bob 25 and ann 40. Customers map ann to Oslo and bob to Rome.
		jdbcConnection(PLATFORM);
		target("create schema if not exists pgtrans_s", "drop table if exists pgtrans_s.orders, pgtrans_s.customers cascade",
				"create table pgtrans_s.orders(id integer, cust text, amount numeric(12,2))",
				"insert into pgtrans_s.orders values (1,'ann',10),(2,'bob',25),(3,'ann',40)",
				"create table pgtrans_s.customers(cust text, city text)", "insert into pgtrans_s.customers values ('ann','Oslo'),('bob','Rome')");
	}

	/**
	 * Chains a mapping arrow, FUNCTION, FILTER and DATAMASK into a table that the job creates
	 * itself.
	 */
	@Test
	void arrowsFunctionFilterDataMaskIntoCreatedTable() throws Exception {
		// Step 9 is isCreate, so the table is dropped first to leave the job a free name.
		target("drop table if exists pgtrans_s.map_out");
		// note has no link in the arrow, so it reaches the created table as NULL.
		String out = "oid integer 4|cust text 12|amt2 numeric 2|note text 12";
		// Amounts 10, 25 and 40 become amt2 20, 50 and 80 after FUNCTION. FILTER amt2 > 30 then
		// keeps ids 2 and 3, and DATAMASK renames cust to cust_m.
		String body = table(1, "orders", "orders", "isExisting", cols(ORDERS))
				// not a direct mapping: renamed columns and an unlinked one, which becomes cast(null as text)
				+ mapArrow(2, 1, 3, "id integer|cust text|amount numeric(12,2)", "oid integer|cust text|amt numeric(12,2)|note text", "id>oid|cust>cust|amount>amt")
				+ step(3, "FUNCTION", "doubled", "", col("oid", "integer", 4) + col("cust", "text", 12) + expr("amt2", "numeric", 2, "\"amt\" * 2", null)
						+ col("note", "text", 12), cols(out))
				+ arrow(4, 3, 5, names(out))
				+ step(5, "FILTER", "big", "<filterCondition>\"amt2\" &gt; 30</filterCondition>", "", cols(out))
				+ arrow(6, 5, 7, names(out))
				// the tagged column is renamed with postFix; the others carry no cTags
				+ step(7, "DATAMASK", "mask", "<maskFunction>md5</maskFunction><returnType>text</returnType><postFix>_m</postFix>", col("oid", "integer", 4)
						+ expr("cust", "text", 12, "md5(\"cust\")", "mask") + col("amt2", "numeric", 2) + col("note", "text", 12), cols(out.replace("cust ", "cust_m ")))
				+ arrow(8, 7, 9, names(out.replace("cust ", "cust_m ")))
				+ table(9, "map_out", "map_out", "isCreate", cols(out.replace("cust ", "cust_m ")));
		// jobFile writes the XML; runBatch returns the job's final state.
		assertEquals("COMPLETE", runBatch(jobFile("pgtrans_map", job("pgtrans_map", "POSTGRES", PLATFORM, body))));
		// The expected hashes come from the database's own md5, so they match what the masking
		// expression produced. note prints as 'null' through coalesce.
		assertEquals(List.of("2|" + md5("bob") + "|50.00|null", "3|" + md5("ann") + "|80.00|null"),
				target("select oid || '|' || cust_m || '|' || amt2 || '|' || coalesce(note, 'null') from pgtrans_s.map_out order by oid"));
		// the views of the arrow and the steps are dropped by the cleanup
		String jobId = repository("select job_id from job where job_nm = 'pgtrans_map'").get(0);
		// '~' is the Postgres regex match; the pattern covers the TMP_ names that carry this job's
		// id.
		assertTrue(target("select table_name from information_schema.views where table_name ~ '^TMP_[0-9]+_" + jobId + "_'").isEmpty());
	}

	/**
	 * Checks UNION ALL feeding two truncated tables, one of them through DEDUPE, and MINUS into a
	 * third.
	 */
	@Test
	void unionDedupeMinusIntoTruncatedTables() throws Exception {
		// a holds a duplicate (2,'y'). set_union starts with (9,'old'), which must disappear to
		// prove truncation.
		target("drop table if exists pgtrans_s.a, pgtrans_s.b, pgtrans_s.set_union, pgtrans_s.set_all, pgtrans_s.set_minus",
				"create table pgtrans_s.a(id integer, v text)", "insert into pgtrans_s.a values (1,'x'),(2,'y'),(2,'y'),(3,'z')",
				"create table pgtrans_s.b(id integer, v text)", "insert into pgtrans_s.b values (2,'y'),(4,'w')",
				"create table pgtrans_s.set_union(id integer, v text)", "insert into pgtrans_s.set_union values (9,'old')",
				"create table pgtrans_s.set_all(id integer, v text)", "create table pgtrans_s.set_minus(id integer, v text)");
		// Both source tables and all three targets share this two-column shape.
		String c = "id integer 4|v text 12";
		// Arrows 6 and 15 both read UNION step 5, which gives it two readers. MINUS reads a
		// through arrow 10 and b through arrow 12.
		String body = table(1, "a", "a", "isExisting", cols(c)) + table(2, "b", "b", "isExisting", cols(c))
				+ arrow(3, 1, 5, names(c)) + arrow(4, 2, 5, names(c))
				// two readers: the union is built as a table (CTAS) rather than a view
				+ step(5, "UNION", "both", "<isUnionAll>true</isUnionAll>", "", cols(c))
				+ arrow(6, 5, 7, names(c))
				+ step(7, "DEDUPE", "one_per_id", "<keyColumns>id</keyColumns><sortExpression>\"v\"</sortExpression>"
						+ "<expressionTemplate>ROW_NUMBER() OVER (PARTITION BY $KEY_COLUMNS ORDER BY $ORDER_COLUMNS)</expressionTemplate>", "", cols(c))
				+ arrow(8, 7, 9, names(c))
				+ table(9, "set_union", "set_union", "isExisting isTruncate", cols(c))
				+ arrow(15, 5, 16, names(c))
				+ table(16, "set_all", "set_all", "isExisting isTruncate", cols(c))
				// sourceA names the arrow whose rows are kept (its output meta carries that id)
				+ arrow(10, 1, 11, names(c)) + arrow(12, 2, 11, names(c))
				+ step(11, "MINUS", "a_not_b", "<sourceA>$10.a</sourceA>", "", cols(c))
				+ arrow(13, 11, 14, names(c))
				+ table(14, "set_minus", "set_minus", "isExisting isTruncate", cols(c));
		// UNION ALL yields 1x, 2y, 2y, 3z, 2y and 4w, six rows. set_all keeps all of them; DEDUPE
		// keeps the first by v per id.
		assertEquals("COMPLETE", runBatch(jobFile("pgtrans_sets", job("pgtrans_sets", "POSTGRES", PLATFORM, body))));
		assertEquals(List.of("1x", "2y", "3z", "4w"), target("select id || v from pgtrans_s.set_union order by id"));
		assertEquals(List.of("6"), target("select count(*) from pgtrans_s.set_all"));
		// Every row of b is removed from a: (2,'y') goes, leaving 1x and 3z.
		assertEquals(List.of("1x", "3z"), target("select id || v from pgtrans_s.set_minus order by id"));
	}

	/**
	 * Checks JOIN into AGGREGATE, a temp table, and a CDC merge keyed on city, with a second
	 * ungrouped AGGREGATE branch off the join.
	 */
	@Test
	void joinAggregateTempTableThenCdcMerge() throws Exception {
		// Oslo 1 should be replaced, Rome added, and Paris, which has no source row, kept.
		target("drop table if exists pgtrans_s.city_totals", "create table pgtrans_s.city_totals(city text, total numeric(12,2))",
				"insert into pgtrans_s.city_totals values ('Oslo',1),('Paris',7)");
		// j is the join output, where city arrives aliased as town. t is the per-city aggregate.
		String j = "id integer 4|town text 12|amount numeric(12,2) 2", t = "city text 12|total numeric(12,2) 2";
		// $3 and $4 are the ids of the arrows into the join, used as table aliases. The inner join
		// on cust emits id, city as town, and amount.
		String joinDetail = "<firstJoinSource>$3</firstJoinSource><joinSource><sourceAlias>$3</sourceAlias></joinSource><joinSource><sourceAlias>$4</sourceAlias></joinSource>"
				+ "<joinCondition><joinType>INNER JOIN</joinType><joinWith>$4</joinWith><joinExpression>$3.\"cust\" = $4.\"cust\"</joinExpression></joinCondition>"
				+ joinColumn("$3.\"id\"", "id") + joinColumn("$4.\"city\"", "town") + joinColumn("$3.\"amount\"", "amount");
		// the grouped column is renamed (town to city); the second AGGREGATE groups nothing: one row, no GROUP BY
		String aggDetail = aggregate("town", "city", false, "") + aggregate("amount", "total", true, "SUM");
		// Arrow 4 passes only cust and city from customers. The CDC target marks city as its key
		// through keyCol.
		String body = table(1, "orders", "orders", "isExisting", cols(ORDERS)) + table(2, "customers", "customers", "isExisting", cols("cust text 12|city text 12"))
				+ arrow(3, 1, 5, names(ORDERS)) + arrow(4, 2, 5, "cust text", "city text")
				+ step(5, "JOIN", "with_city", joinDetail, "", cols(j))
				+ arrow(6, 5, 7, names(j))
				+ step(7, "AGGREGATE", "per_city", aggDetail, "", cols(t))
				+ arrow(8, 7, 9, names(t))
				+ table(9, "staged", "unused", "isTemp", cols(t))
				+ arrow(10, 9, 11, names(t))
				+ table(11, "city_totals", "city_totals", "isExisting isCDC isStatistics isVacuum", keyCol("city", "text", 12) + col("total", "numeric(12,2)", 2))
				+ arrow(12, 5, 13, names(j))
				+ step(13, "AGGREGATE", "all_orders", aggregate("id", "n", true, "COUNT"), "", cols("n bigint -5"))
				+ arrow(14, 13, 15, "n bigint")
				+ table(15, "order_count", "order_count", "isCreate", cols("n bigint -5"));
		// Step 15 is isCreate, so order_count must not exist yet.
		target("drop table if exists pgtrans_s.order_count");
		// Per city: Oslo = ann 10 + 40 = 50 and Rome = bob 25. The ungrouped COUNT over the three
		// joined rows gives 3.
		assertEquals("COMPLETE", runBatch(jobFile("pgtrans_join", job("pgtrans_join", "POSTGRES", PLATFORM, body))));
		assertEquals(List.of("3"), target("select n::text from pgtrans_s.order_count"));
		// Oslo and Rome replaced or added by key, Paris kept
		assertEquals(List.of("Oslo 50.00", "Paris 7.00", "Rome 25.00"), target("select city || ' ' || total from pgtrans_s.city_totals order by city"));
		// Covers arrows as well as steps, since each state string ends in "=COMPLETE".
		assertTrue(stepStates("pgtrans_join").stream().allMatch(s -> s.endsWith("=COMPLETE")));
	}

	/**
	 * Checks VIEW as a source, FUNCTION2 with a filter, AGGREGATE2 with HAVING, and PIVOT on a
	 * key-tagged source.
	 */
	@Test
	void viewFunction2Aggregate2Pivot() throws Exception {
		// sales has two ann/jan rows (10 and 1), so the pivot must sum them.
		target("drop table if exists pgtrans_s.f2_out, pgtrans_s.a2_out, pgtrans_s.sales, public.pgtrans_pivot", "drop view if exists pgtrans_s.orders_v",
				"create view pgtrans_s.orders_v as select * from pgtrans_s.orders", "create table pgtrans_s.sales(cust text, mon text, amount integer)",
				"insert into pgtrans_s.sales values ('ann','jan',10),('ann','feb',5),('bob','jan',7),('ann','jan',1)");
		// FUNCTION2 outputs id and the uppercased cust. AGGREGATE2 outputs the group column plus a
		// count and a sum.
		String f2 = "id integer 4|cust_u text 12", a2 = "cust text 12|n integer 4|total numeric(12,2) 2";
		// The three branches run independently in one job: steps 1–5, steps 6–10, and steps 11–13.
		String body = step(1, "VIEW", "orders_view", "<database>postgres</database><schema>pgtrans_s</schema><view>orders_v</view>", "", cols(ORDERS))
				+ arrow(2, 1, 3, names(ORDERS))
				+ step(3, "FUNCTION2", "big_upper", "<filterExpression>\"amount\" &gt; 15</filterExpression>" + output("id", "\"id\"", "integer", false, false)
						+ output("cust_u", "upper(\"cust\")", "text", false, false), "", cols(f2))
				+ arrow(4, 3, 5, names(f2))
				+ table(5, "f2_out", "f2_out", "isCreate", cols(f2))
				+ table(6, "orders", "orders", "isExisting", cols(ORDERS))
				+ arrow(7, 6, 8, names(ORDERS))
				+ step(8, "AGGREGATE2", "repeat_buyers", "<havingExpression>count(*) &gt; 1</havingExpression>" + output("cust", "\"cust\"", "text", false, true)
						+ output("n", "count(*)", "integer", true, false) + output("total", "sum(\"amount\")", "numeric(12,2)", true, false), "", cols(a2))
				+ arrow(9, 8, 10, names(a2))
				+ table(10, "a2_out", "a2_out", "isCreate", cols(a2))
				// the key tag of the source TABLE reaches PIVOT through the arrow
				+ table(11, "sales", "sales", "isExisting", keyCol("cust", "text", 12) + col("mon", "text", 12) + col("amount", "integer", 4))
				+ arrow(12, 11, 13, "cust text", "mon text", "amount integer")
				+ step(13, "PIVOT", "by_month", "<pivotName>pgtrans_pivot</pivotName><pivotColumn>mon</pivotColumn><pivotValueColumn>amount</pivotValueColumn>"
						+ "<pivotColumnPrefix>m_</pivotColumnPrefix><aggregateFunction>sum($COLUMN)</aggregateFunction><maxColumns>10</maxColumns>", "", "");
		assertEquals("COMPLETE", runBatch(jobFile("pgtrans_shape", job("pgtrans_shape", "POSTGRES", PLATFORM, body))));
		// Only amounts above 15 pass: bob 25 (id 2) and ann 40 (id 3).
		assertEquals(List.of("2 BOB", "3 ANN"), target("select id || ' ' || cust_u from pgtrans_s.f2_out order by id"));
		// bob has a single order, so HAVING count(*) > 1 drops him. ann has 2 orders totalling 50.
		assertEquals(List.of("ann 2 50.00"), target("select cust || ' ' || n || ' ' || total from pgtrans_s.a2_out"));
		// ann: jan 10+1 = 11, feb 5. bob has no feb row, so m_feb is NULL and prints as '-'.
		assertEquals(List.of("ann 5 11", "bob - 7"), target("select cust || ' ' || coalesce(m_feb::text, '-') || ' ' || m_jan from public.pgtrans_pivot order by cust"));
		// No tmp_pgtrans_pivot table is left once the job ends.
		assertTrue(target("select table_name from information_schema.tables where table_name = 'tmp_pgtrans_pivot'").isEmpty());
		// the FUNCTION2 and AGGREGATE2 views are dropped by the cleanup
		String jobId = repository("select job_id from job where job_nm = 'pgtrans_shape'").get(0);
		assertTrue(target("select table_name from information_schema.views where table_name ~ '^TMP_[0-9]+_" + jobId + "_'").isEmpty());
	}

	/**
	 * One job file runs three times: a first load, a change, and a change that the target refuses.
	 */
	@Test
	void scd1AndScd2OverTwoRuns() throws Exception {
		// scd1_dim starts with (1,'old') to show an overwrite. scd2_dim carries the dim key, the
		// effective and expiry columns, and the three hash columns.
		target("drop table if exists pgtrans_s.dim_src, pgtrans_s.scd1_dim, pgtrans_s.scd2_dim, pgtrans_s.tx_src, pgtrans_s.tx_dim",
				"create table pgtrans_s.dim_src(id integer, name text, chg_ts timestamp)",
				"insert into pgtrans_s.dim_src values (1,'ann','2024-01-01'),(2,'bob','2024-01-01')",
				"create table pgtrans_s.scd1_dim(id integer, name text, chg_ts timestamp)", "insert into pgtrans_s.scd1_dim values (1,'old','2023-01-01')",
				"create table pgtrans_s.scd2_dim(dim_key bigint, id integer, name text, chg_ts timestamp, eff_ts timestamp, exp_ts timestamp, "
						+ "\"RECORD_KEY_HASH\" text, \"RECORD_CHANGE_HASH\" text, \"RECORD_DATA_HASH\" text)",
				"create table pgtrans_s.tx_src(id integer, name text, \"ELTM_TXID\" bigint)", "insert into pgtrans_s.tx_src values (1,'ann',1),(2,'bob',1)",
				"create table pgtrans_s.tx_dim(id integer, name text, \"ELTM_TXID\" bigint)");
		// tx adds an ELTM_TXID column, which changes which source rows SCD1 compares.
		String s = "id integer 4|name text 12|chg_ts timestamp 93", tx = "id integer 4|name text 12|ELTM_TXID bigint -5";
		// id is the match key and name the change column. chg_ts is neither.
		String scd = scdColumn("id", true, false) + scdColumn("name", false, true) + scdColumn("chg_ts", false, false);
		// Steps 3 and 5 both read table 1, through arrows 2 and 4. Steps 6–8 are a separate SCD1
		// branch over the tx tables.
		String body = table(1, "dim_src", "dim_src", "isExisting", cols(s))
				+ arrow(2, 1, 3, names(s))
				+ step(3, "SCD1", "dim1", "<catalog>postgres</catalog><schema>pgtrans_s</schema><scdTable>scd1_dim</scdTable>" + scd, "", "")
				+ arrow(4, 1, 5, names(s))
				+ step(5, "SCD2", "dim2", "<catalog>postgres</catalog><schema>pgtrans_s</schema><scdTable>scd2_dim</scdTable><dimKey>dim_key</dimKey>"
						+ "<effTs>eff_ts</effTs><expTs>exp_ts</expTs><changeTs>chg_ts</changeTs><useWatermark>false</useWatermark>"
						+ "<HASHTEMPLATE></HASHTEMPLATE><RETURNS></RETURNS><HASHEXPRESSION>md5(coalesce(cast($ARG as text),''))</HASHEXPRESSION>" + scd, "", "")
				// ELTM_TXID in source and target: from the second run on only source rows above the target's maximum are compared
				+ table(6, "tx_src", "tx_src", "isExisting", cols(tx))
				+ arrow(7, 6, 8, names(tx))
				+ step(8, "SCD1", "tx1", "<catalog>postgres</catalog><schema>pgtrans_s</schema><scdTable>tx_dim</scdTable>"
						+ scdColumn("id", true, false) + scdColumn("name", false, true) + scdColumn("ELTM_TXID", false, false), "", cols(tx));
		// The same file is reused, so every run belongs to the same job.
		java.io.File file = jobFile("pgtrans_scd", job("pgtrans_scd", "POSTGRES", PLATFORM, body));
		assertEquals("COMPLETE", runBatch(file));
		// SCD1 overwrites 'old' with 'ann' and inserts bob.
		assertEquals(List.of("1 ann", "2 bob"), target("select id || ' ' || name from pgtrans_s.scd1_dim order by id"));
		// Both first versions are open, with an expiry in year 9999.
		assertEquals(List.of("100002 1 ann 9999", "100003 2 bob 9999"),
				target("select dim_key || ' ' || id || ' ' || name || ' ' || extract(year from exp_ts) from pgtrans_s.scd2_dim order by dim_key"));

		// ann is renamed with a later chg_ts. Every tx_dim name becomes 'kept' to show which rows
		// the second run compares. Row 3 arrives with txid 2.
		target("update pgtrans_s.dim_src set name = 'anna', chg_ts = '2024-02-01' where id = 1", "update pgtrans_s.tx_dim set name = 'kept'",
				"insert into pgtrans_s.tx_src values (3,'cy',2)");
		// Second run of the same job, over the changed source and target.
		assertEquals("COMPLETE", runBatch(file));
		// SCD1 keeps one row per id with the newest name.
		assertEquals(List.of("1 anna", "2 bob"), target("select id || ' ' || name from pgtrans_s.scd1_dim order by id"));
		// the old version of key 1 expires when the new one takes effect
		assertEquals(List.of("100002 1 ann 2024-02-01 00:00:00", "100003 2 bob 9999-12-31 23:59:59", "100004 1 anna 9999-12-31 23:59:59"),
				target("select dim_key || ' ' || id || ' ' || name || ' ' || exp_ts from pgtrans_s.scd2_dim order by dim_key"));
		// Target max ELTM_TXID is 1 after run one, so rows 1 and 2 (txid 1) are not compared and
		// stay 'kept'. Only row 3 (txid 2) is added.
		assertEquals(List.of("1 kept", "2 kept", "3 cy"), target("select id || ' ' || name from pgtrans_s.tx_dim order by id"));
		// the work tables (X1..X4, _INSERT, _UPDATE) and the materialized arrow are dropped by the cleanup
		String jobId = repository("select job_id from job where job_nm = 'pgtrans_scd'").get(0);
		// Work tables are real tables, so this checks information_schema.tables rather than views.
		assertTrue(target("select table_name from information_schema.tables where table_name ~ '^TMP_[0-9]+_" + jobId + "_'").isEmpty());

		// an SCD2 insert that fails takes back its delete: key 1 keeps its history
		target("alter table pgtrans_s.scd2_dim add check (name <> 'anne')", "update pgtrans_s.dim_src set name = 'anne', chg_ts = '2024-03-01' where id = 1");
		// The check constraint refuses 'anne', so the SCD2 insert fails and the whole run ends
		// FAILED.
		assertEquals("FAILED", runBatch(file));
		// The count stays at the three rows of the second run, which shows the delete was taken
		// back with the failed insert.
		assertEquals(3, target("select dim_key from pgtrans_s.scd2_dim").size());
	}

	/**
	 * Each failing step below is meant to hit a different check.
	 */
	@Test
	void checkedMistakesEndAsTheCodeSays() throws Exception {
		// sales is recreated empty and is read without a key tag, so PIVOT finds no key column.
		target("drop table if exists pgtrans_s.sales", "create table pgtrans_s.sales(cust text, mon text, amount integer)");
		// Steps 7 and 8 have no incoming arrow. Step 1 names a table that does not exist.
		String body = table(1, "missing", "pgtrans_no_such", "isExisting", cols("id integer 4"))
				+ table(4, "sales_nokey", "sales", "isExisting", cols("cust text 12|mon text 12|amount integer 4"))
				+ arrow(5, 4, 6, "cust text", "mon text", "amount integer")
				+ step(6, "PIVOT", "no_key", "<pivotName>pgtrans_pivot2</pivotName><pivotColumn>mon</pivotColumn><pivotValueColumn>amount</pivotValueColumn>"
						+ "<pivotColumnPrefix>m_</pivotColumnPrefix><aggregateFunction>sum($COLUMN)</aggregateFunction><maxColumns>10</maxColumns>", "", "")
				+ table(7, "temp_no_input", "unused", "isTemp", cols("id integer 4"))
				+ step(8, "FILTER", "filter_no_input", "<filterCondition>1 = 1</filterCondition>", "", cols("id integer 4"))
				// an empty condition is written as it is after WHERE (the class comment says so): the database refuses the view
				+ arrow(9, 4, 10, "cust text", "mon text", "amount integer")
				+ step(10, "FILTER", "filter_empty", "<filterCondition></filterCondition>", "", cols("cust text 12|mon text 12|amount integer 4"));
		// One failing step is enough for the job to end FAILED, while other steps still run.
		assertEquals("FAILED", runBatch(jobFile("pgtrans_checks", job("pgtrans_checks", "POSTGRES", PLATFORM, body))));
		// The arrows into failing steps still end COMPLETE.
		assertEquals(List.of("missing=FAILED", "sales_nokey=COMPLETE", "sales_nokey-->no_key=COMPLETE", "no_key=FAILED", "temp_no_input=FAILED",
				"filter_no_input=FAILED", "sales_nokey-->filter_empty=COMPLETE", "filter_empty=FAILED"), stepStates("pgtrans_checks"));
		// Reads this job's logged errors from its newest run only, in step-id order, leaving out
		// the bare 'FAILED' entries.
		List<String> errors = repository("select d.step_name || ': ' || d.log_message from t_step_run_detail d join job j on j.job_id = d.job_id where j.job_nm = 'pgtrans_checks' "
				+ "and d.log_is_error and d.log_message <> 'FAILED' and d.batch_run_num = (select max(batch_run_num) from t_step_run_detail where job_id = d.job_id) "
				+ "order by d.step_id");
		// filter_empty has the highest step id (10), so it comes last. It is matched by regex
		// because it carries the database's own message; (?s) lets '.' span line breaks.
		assertTrue(errors.remove(errors.size() - 1).matches("(?s)filter_empty: CREATE VIEW .* WHERE \\s+ERROR: syntax error at end of input.*"));
		// What remains is the four messages raised by the steps' own checks.
		assertEquals(List.of("missing: Precheck Failed. Table: \"pgtrans_s\".\"pgtrans_no_such\" does not exist",
				"no_key: Key column(s) not found, please tag key columns..", "temp_no_input: Input is empty for temp table",
				"filter_no_input: Source inputs are empty.."), errors);
	}

	// ---- job XML pieces: columns given as "name type sqlType" separated by '|'

	static String cols(String specs) {
		// Splits the specs on '|' and passes each "name type sqlType" entry on to columns().
		return columns(specs.split("\\|"));
	}

	/**
	 * Turns a spec into arrow column names by dropping the last space-separated token (the
	 * sqlType). For example, "amount numeric(12,2) 2" becomes "amount numeric(12,2)".
	 */
	static String[] names(String specs) {
		String[] parts = specs.split("\\|");
		// Each entry needs at least one space, or lastIndexOf returns -1 and substring throws.
		for (int i = 0; i < parts.length; i++) parts[i] = parts[i].substring(0, parts[i].lastIndexOf(' '));
		return parts;
	}

	static String col(String name, String type, int sqlType) {
		// Builds a one-column spec in the format that columns() takes.
		return columns(name + " " + type + " " + sqlType);
	}

	static String keyCol(String name, String type, int sqlType) {
		// Works by text replacement, so it only has effect if columns() emits exactly
		// "<isKey>false</isKey>".
		return col(name, type, sqlType).replace("<isKey>false</isKey>", "<isKey>true</isKey>");
	}

	/** An expression column, optionally with cTags. */
	static String expr(String name, String type, int sqlType, String expression, String tags) {
		// The expression is inserted as raw text, so it must already be valid XML. When tags is
		// null, no cTags element is added.
		return col(name, type, sqlType).replace("<isExpression>false</isExpression>", "<isExpression>true</isExpression><columnExpression>" + expression + "</columnExpression>")
				.replace("</column>", tags == null ? "</column>" : "<cTags>" + tags + "</cTags></column>");
	}

	static String step(int id, String type, String name, String detail, String transit, String output) {
		// transit and output must be non-null. Empty strings leave their element out entirely.
		return "<step><stepType>" + type + "</stepType><stepID>" + id + "</stepID><stepName>" + name + "</stepName>\n<stepDetail>" + detail + "</stepDetail>\n"
				+ (transit.isEmpty() ? "" : "<transitColumns>" + transit + "</transitColumns>\n") + (output.isEmpty() ? "" : "<outputColumns>" + output + "</outputColumns>\n")
				+ "</step>\n";
	}

	/** A TABLE step on pgtrans_s.table with the given flags (space separated) set. */
	static String table(int id, String name, String table, String flags, String output) {
		// Always targets postgres/pgtrans_s; only the table name varies.
		StringBuilder d = new StringBuilder("<database>postgres</database><schema>pgtrans_s</schema><table>" + table + "</table>");
		// Every flag is written out, true or false. Padding with spaces makes only whole words
		// match: "isExisting isTruncate" sets those two flags and leaves the other five false.
		for (String f : new String[] { "isExisting", "isCreate", "isTemp", "isCDC", "isTruncate", "isStatistics", "isVacuum" })
			d.append("<").append(f).append(">").append((" " + flags + " ").contains(" " + f + " ")).append("</").append(f).append(">");
		return step(id, "TABLE", name, d.toString(), "", output);
	}

	/** An arrow with its own input and output columns ("name type") and links ("source>target"). */
	static String mapArrow(int id, int source, int target, String inputs, String outputs, String links) {
		// Input and output entries are split on a single space into name and type, so a type must
		// not contain a space. Links are split on '>'.
		StringBuilder sb = new StringBuilder("<stepArrow><stepID>" + id + "</stepID><sourceStep>" + source + "</sourceStep><targetStep>" + target + "</targetStep>\n");
		for (String c : inputs.split("\\|"))
			sb.append("<inputColumn><columnName>").append(c.split(" ")[0]).append("</columnName><dataType>").append(c.split(" ")[1]).append("</dataType></inputColumn>\n");
		for (String c : outputs.split("\\|"))
			sb.append("<outputColumn><columnName>").append(c.split(" ")[0]).append("</columnName><dataType>").append(c.split(" ")[1]).append("</dataType></outputColumn>\n");
		for (String l : links.split("\\|"))
			sb.append("<linker><source>").append(l.split(">")[0]).append("</source><target>").append(l.split(">")[1]).append("</target></linker>\n");
		return sb.append("</stepArrow>\n").toString();
	}

	static String joinColumn(String column, String alias) {
		// The dataType is fixed to text whatever the source column is.
		return "<joinOutputColumn><columnName>" + column + "</columnName><dataType>text</dataType><alias>" + alias + "</alias></joinOutputColumn>";
	}

	static String aggregate(String input, String output, boolean isAggregate, String function) {
		// Both data types are fixed to text. Group-by columns pass isAggregate false and an empty
		// function.
		return "<aggregateColumn><inputColumnName>" + input + "</inputColumnName><inputDataType>text</inputDataType><outputColumnName>" + output
				+ "</outputColumnName><outputDataType>text</outputDataType><isAggregate>" + isAggregate + "</isAggregate><aggregateName>" + function
				+ "</aggregateName></aggregateColumn>";
	}

	static String output(String alias, String expression, String type, boolean isAggregate, boolean isGroupBy) {
		// The expression goes in as raw text, so '>' and '<' inside it must already be escaped.
		return "<aggregateOutputColumn><alias>" + alias + "</alias><aggregateExpression>" + expression + "</aggregateExpression><dataType>" + type
				+ "</dataType><isAggregate>" + isAggregate + "</isAggregate><isGroupBy>" + isGroupBy + "</isGroupBy></aggregateOutputColumn>";
	}

	static String scdColumn(String name, boolean isMatch, boolean isChange) {
		// isIgnore is always false; only match and change vary.
		return "<scdColumn><columnName>" + name + "</columnName><dataType>text</dataType><isMatch>" + isMatch + "</isMatch><isChange>" + isChange
				+ "</isChange><isIgnore>false</isIgnore></scdColumn>";
	}

	static String md5(String s) throws Exception {
		// Lets the target database compute the hash, so it matches the md5() that DATAMASK ran
		// there.
		return target("select md5('" + s + "')").get(0);
	}
}
