/*
 * Loads a type 2 slowly changing dimension by generating T-SQL statements and running them over a
 * JDBC connection. initializeDerivative reads the step's XML settings and sorts the configured
 * columns into match, change and ignore lists. executeDerivative then fills four work tables in
 * order: X1 holds new or changed source rows, X2 adds MD5 key, change and data hashes, X3 gathers
 * existing target versions for those keys plus new versions with fresh surrogate keys, and X4
 * derives effective and expiry timestamps. The target's rows for the touched keys are then deleted
 * and rewritten from X4. runCleanup depends on the work table names, schema, row count and
 * duplicate-removal statement that executeDerivative leaves in fields, so it only does its full
 * job after execution.
 */
package org.ixveria.engine.steps.synapse.core;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.ScdColumn;
import org.ixveria.engine.steps.general.core.GeneralSQLTransformer;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SynapseSQLSCD2 extends BaseStep {
	/**
	 * Work-table schema copied from the connection in executeDerivative; tbl uses it for job types
	 * that get a two-part table name.
	 */
	String mppSchema = "";
	BaseMeta srcMeta1 = null;
	JdbcConnection jdbcConnection = null;
	/**
	 * These hold column names, not values: dimKey is the surrogate key, effTs and expTs the
	 * validity bounds written to the target, changeTs the source timestamp that orders versions.
	 * Only scdOrderExpression starts as an empty string; the others stay null until
	 * initializeDerivative runs.
	 */
	public String catalog, schema, scdTable, dimKey, effTs, expTs, changeTs, scdOrderExpression = "";
	boolean useWatermark = false, useTxidFilter = false;
	
	List<ScdColumn> scdColumnsList = null;
	
	/**
	 * Expiry written for the newest version of each key; its year 9999 is what the current-version
	 * tests compare against.
	 */
	String HIGHDATE = "'9999-12-31 23:59:59'";
	/**
	 * Replaced in executeDerivative by the largest surrogate key already in the target, kept as
	 * text and spliced into SQL so new keys start above it.
	 */
	String KEYOFFSET = "0";
	String INITIAL_KEY_VALUE = "100001";

	/**
	 * Names of the four work tables, built from the step's GUID name plus a suffix and dropped
	 * again in runCleanup.
	 */
	String X1, X2, X3, X4;
	List<String> BASE_COLUMNS = null;
	List<String> KEY_COLUMNS = null;
    List<String> CHANGE_COLUMNS = null;
    List<String> IGNORE_COLUMNS = null;
	String RECORD_KEY_HASH = "RECORD_KEY_HASH";
	String RECORD_CHANGE_HASH = "RECORD_CHANGE_HASH";
	String RECORD_DATA_HASH = "RECORD_DATA_HASH";
	String HASHTEMPLATE = "", HASHEXPRESSION = "", RETURNS = "";
	/**
	 * Rows found in X1; runCleanup drops X2 to X4 only when it is above zero, because execution
	 * stops right after X1 when nothing changed.
	 */
	long rowCount = 0;
	boolean compareAgainstHistory = false;//to compare against exp date = 9999 (false), to compare against all date ranges (true)

	public SynapseSQLSCD2(String step_type, int step_id, String step_name, Element step_element, Job containing_job) {
		super(step_type, step_id, step_name, step_element, containing_job);
	}

	/**
	 * Returns false if any required setting cannot be read; the optional settings each have their
	 * own catch, so a failure reading one keeps its default instead of failing initialization.
	 */
	@Override
	public boolean initializeDerivative() {
		try {
			BASE_COLUMNS = new ArrayList<>();
			KEY_COLUMNS = new ArrayList<>();
			CHANGE_COLUMNS = new ArrayList<>();
			IGNORE_COLUMNS = new ArrayList<>();
			scdColumnsList = new ArrayList<>();
			
			catalog = getValue("catalog", stepDetailElement);
			schema = getValue("schema", stepDetailElement);
			scdTable = getValue("scdTable", stepDetailElement);
			dimKey = getValue("dimKey", stepDetailElement);
			effTs = getValue("effTs", stepDetailElement);
			expTs = getValue("expTs", stepDetailElement);
			changeTs = getValue("changeTs", stepDetailElement);
			// Optional; an empty value means versions are ordered by changeTs alone.
			try {
				scdOrderExpression = getValue("scdOrderExpression", stepDetailElement);
			} catch (Exception ex) {
				scdOrderExpression = "";
			}
			useWatermark = Helper.isTrue(getValue("useWatermark", stepDetailElement));
			try {
				compareAgainstHistory = Helper.isTrue(getValue("compareAgainstHistory", stepDetailElement));
			} catch (Exception ex) {
				compareAgainstHistory = false;
			}
			try {
				useTxidFilter = Helper.isTrue(getValue("useTxidFilter", stepDetailElement));
			} catch (Exception ex) {
				useTxidFilter = false;
			}

			HASHTEMPLATE = getValue("HASHTEMPLATE", stepDetailElement);
			RETURNS = getValue("RETURNS", stepDetailElement);
			HASHEXPRESSION = getValue("HASHEXPRESSION", stepDetailElement);
			// An unreadable or empty INITIAL_KEY_VALUE falls back to 100001.
			try {
				INITIAL_KEY_VALUE = getValue("INITIAL_KEY_VALUE", stepDetailElement);
			} catch (Exception ex) {}
			if (Helper.isNullOrEmptyStr(INITIAL_KEY_VALUE)) {
				INITIAL_KEY_VALUE = "100001";
			}

			// Each scdColumn element becomes one ScdColumn whose name goes into BASE_COLUMNS in
			// document order; the three flags are checked separately, so one column can sit in
			// several of the key, change and ignore lists.
			NodeList scdColumnNodeList = stepDetailElement.getElementsByTagName("scdColumn");
			for (int i = 0; i < scdColumnNodeList.getLength(); i++) {
				Node scdColumnNode = scdColumnNodeList.item(i);
				ScdColumn scdColumn = new ScdColumn(
					getValue("columnName", scdColumnNode)
					,getValue("dataType", scdColumnNode)
					,Helper.isTrue(getValue("isMatch", scdColumnNode))
					,Helper.isTrue(getValue("isChange", scdColumnNode))
					,Helper.isTrue(getValue("isIgnore", scdColumnNode))
				);
				scdColumnsList.add(scdColumn);
				BASE_COLUMNS.add(scdColumn.columnName);
				if (scdColumn.isMatch) {
					KEY_COLUMNS.add(scdColumn.columnName);
				}
				if (scdColumn.isChange) {
					CHANGE_COLUMNS.add(scdColumn.columnName);
				}
				if (scdColumn.isIgnore) {
					IGNORE_COLUMNS.add(scdColumn.columnName);
				}
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * defaultFilter stays null unless the ELTM_TXID optimizer finds a target watermark;
	 * Dim_Remove_Duplicates is built in executeDerivative but run later by runCleanup.
	 */
	String defaultFilter = null, Dim_Remove_Duplicates = "";
	/**
	 * Runs the statements strictly in sequence and returns FAILED at the first one that reports
	 * failure; an empty delta ends early as COMPLETE. Exceptions are logged and turned into
	 * FAILED, and the connection is unlocked in every case.
	 */
	@Override
	public MaestroState executeDerivative() {
		try {
			jdbcConnection = getMppConnection();
			mppSchema = jdbcConnection.mppSchema;

			outputMeta.catalogName = catalog;
			outputMeta.schemaName = schema;
			outputMeta.tableOrViewName = scdTable;

			srcMeta1 = getInputMeta1();
			
			Column srcColumn = srcMeta1.getColumn(Helper.ELTM_TXID);
			Column tgtColumn = outputMeta.getColumn(Helper.ELTM_TXID);

			if (!compareAgainstHistory) {
				this.dbLogInfo("SCD will compare incoming change columns against LAST VERSION (rows that have expiration date of year 9999) from target scd table");
			} else {
				this.dbLogInfo("SCD will compare incoming change columns against ALL VERSIONS from target scd table");
			}
			// The optimizer needs ELTM_TXID in both source and target. Example: target maximum 123
			// gives the filter "ELTM_TXID" > 123, and an upstream GeneralSQLTransformer
			// rematerializes only rows above 123 or with a null txid. An empty maximum leaves
			// defaultFilter null, so the unfiltered delta query below is used.
			if (useTxidFilter) {
				this.dbLogInfo("Checking optimizer for " + Helper.ELTM_TXID);
				if ((srcColumn != null) && (tgtColumn != null)) {//Optimizer ON
					String target_wm_query = "select max(" + Helper.dQuoteStr(tgtColumn.columnName) + ") from " + outputMeta.getTablePath();
					jdbcConnection.connect(this, jdbcConnection.mppCatalog);
					String target_wm_value = jdbcConnection.getQueryTupleString(target_wm_query);
					if (Helper.isNullOrEmptyStr(target_wm_value))
						defaultFilter = null;
					else
						defaultFilter = Helper.dQuoteStr(srcColumn.columnName) + " > " + target_wm_value;

					this.dbLogInfo("Optimizing using ELTM_TXID, Value: "+ target_wm_value + ", Filter: " + defaultFilter + " OR \"ELTM_TXID\" IS NULL");
					if (!Helper.isNullOrEmptyStr(defaultFilter)) {
						BaseStep provider = getSourceStep1();
						if (provider instanceof GeneralSQLTransformer) {
							GeneralSQLTransformer t1 = (GeneralSQLTransformer) provider;
							t1.runPostFilterMaterialize(this, new String[] { Helper.ELTM_TXID }, defaultFilter + " OR \"ELTM_TXID\" IS NULL");
						}
					}
				} else {//Optimizer OFF
					this.dbLogInfo("ELTM_TXID optimizer is off");
				}
			} else {
				this.dbLogInfo("ELTM_TXID optimizer is off");
			}

			if (srcMeta1 == null) {
				this.dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}
			if (srcMeta1.isEmpty()) {
				this.dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}

			jdbcConnection.connect(this, outputMeta.catalogName);

			X1 = getGuidName() + "_X1";
			X2 = getGuidName() + "_X2";
			X3 = getGuidName() + "_X3";
			X4 = getGuidName() + "_X4";

			// Example: a target whose largest key is 500 yields 500, so new rows get 501, 502 and
			// so on; an empty target has a null maximum, giving 100001 and a first new key of
			// 100002.
			KEYOFFSET = jdbcConnection.getQueryTuple("select coalesce(max(" + quote(dimKey) + "), "+INITIAL_KEY_VALUE+") from " + outputMeta.getTablePath());
			this.dbLogInfo("Using HIGHDATE: " + HIGHDATE);
			this.dbLogInfo("Using KEYOFFSET: " + KEYOFFSET);
			this.dbLogInfo("Using INITIAL_KEY_VALUE (if scd table is empty): " + INITIAL_KEY_VALUE);


			String X1_CR = "";
			if (useWatermark) {
				if (!compareAgainstHistory) {
					X1_CR = "create table " + tbl(X1) + " WITH (distribution=ROUND_ROBIN) as (" + getDeltaSelect(srcMeta1, outputMeta) + " AND CONVERT(VARCHAR(4), " + quote(expTs) + ", 112) >= '9999' WHERE B." + quote(getFirstKey()) + " IS NULL OR A." + quote(changeTs) + " <> B." + quote(changeTs) + ")"+getRandDist();
				} else {
					X1_CR = "create table " + tbl(X1) + " WITH (distribution=ROUND_ROBIN) as (" + getDeltaSelect(srcMeta1, outputMeta) + " WHERE B." + quote(getFirstKey()) + " IS NULL OR A." + quote(changeTs) + " <> B." + quote(changeTs) + ")"+getRandDist();
				}
			} 
			// With a watermark filter, X1 also keeps only source rows whose ELTM_TXID is above it
			// or null; prefixing "A." qualifies the quoted column that starts defaultFilter.
			if (defaultFilter != null) {
				if (!compareAgainstHistory) {
					X1_CR = "create table " + tbl(X1) + " WITH (distribution=ROUND_ROBIN) as (" + getDeltaSelect(srcMeta1, outputMeta) + " AND " + hashListAlias(CHANGE_COLUMNS, "A") + "=B." + quote(RECORD_CHANGE_HASH) + " AND CONVERT(VARCHAR(4), " + quote(expTs) + ", 112) >= '9999"+ "' WHERE B." + quote(getFirstKey()) + " IS NULL AND (A." + defaultFilter + " OR A." + Helper.dQuoteStr(srcColumn.columnName) + " IS NULL))"+getRandDist();
				} else {
					X1_CR = "create table " + tbl(X1) + " WITH (distribution=ROUND_ROBIN) as (" + getDeltaSelect(srcMeta1, outputMeta) + " AND " + hashListAlias(CHANGE_COLUMNS, "A") + "=B." + quote(RECORD_CHANGE_HASH) + " WHERE B." + quote(getFirstKey()) + " IS NULL AND (A." + defaultFilter + " OR A." + Helper.dQuoteStr(srcColumn.columnName) + " IS NULL))"+getRandDist();
				}
			} else {
				// getDeltaSelect ends inside an open ON clause, so this appends a match on the
				// source change hash against the target's stored RECORD_CHANGE_HASH and, without
				// compareAgainstHistory, limits target rows to those whose expiry year is 9999
				// (CONVERT style 112 gives yyyymmdd, cut to four characters). WHERE B.firstKey IS
				// NULL then keeps source rows with no such match: new keys or changed values.
				// Example: source key 7 with hash H1 against a current target row for key 7 with
				// H0 finds no match and is kept; with H1 it is dropped.
				if (!compareAgainstHistory) {
					X1_CR = "create table " + tbl(X1) + " WITH (distribution=ROUND_ROBIN) as (" + getDeltaSelect(srcMeta1, outputMeta) + " AND " + hashListAlias(CHANGE_COLUMNS, "A") + "=B." + quote(RECORD_CHANGE_HASH) + " AND CONVERT(VARCHAR(4), " + quote(expTs) + ", 112) >= '9999"+ "' WHERE B." + quote(getFirstKey()) + " IS NULL)"+getRandDist();
				} else {
					X1_CR = "create table " + tbl(X1) + " WITH (distribution=ROUND_ROBIN) as (" + getDeltaSelect(srcMeta1, outputMeta) + " AND " + hashListAlias(CHANGE_COLUMNS, "A") + "=B." + quote(RECORD_CHANGE_HASH) + " WHERE B." + quote(getFirstKey()) + " IS NULL)"+getRandDist();
				}
			}

			// RECORD_DATA_HASH starts as a blank CHAR(32) so the column exists with the right
			// type; X2_Update then sets it to the MD5 of the key hash and change hash together,
			// identifying one key with one set of change values.
			String X2_CR = "create table " + tbl(X2) + " WITH (distribution=ROUND_ROBIN) as (select " + quote(BASE_COLUMNS) + ", " + hashList(KEY_COLUMNS) + " as " + quote(RECORD_KEY_HASH) + ", " + hashList(CHANGE_COLUMNS) + " as " + quote(RECORD_CHANGE_HASH) + ", cast('' as char(32)) as " + quote(RECORD_DATA_HASH) + " from " + tbl(X1) + ")"+getDistribute(RECORD_KEY_HASH);
			String X2_Update = "update " + tbl(X2) + " set " + quote(RECORD_DATA_HASH) + "=" + hashDouble(RECORD_KEY_HASH, RECORD_CHANGE_HASH);

			// Check which records are new or changed so that we avoid re-inserting the rows that have not changed
			String X3_CR = "create table " + tbl(X3) + " WITH (distribution=ROUND_ROBIN) as (select " + quote(dimKey) + ", " + quote(BASE_COLUMNS) + ", " + quote(RECORD_KEY_HASH) + ", " + quote(RECORD_CHANGE_HASH) + ", " + quote(RECORD_DATA_HASH) + " from " + outputMeta.getTablePath() + " where " + quote(RECORD_KEY_HASH) + " in (select " + quote(RECORD_KEY_HASH) + " from " + tbl(X2) + "))"+getDistribute(RECORD_DATA_HASH)+getOrganize(dimKey);
			// Copies every existing target version, of any expiry, whose key hash appears in X2,
			// keeping its dimKey, so X4 can recompute those versions' periods together with the
			// new ones.
			X3_CR = "create table " + tbl(X3) + " WITH (distribution=ROUND_ROBIN) as (select " + quoteAlias(dimKey, "A") + ", " + quoteAlias(BASE_COLUMNS, "A") + ", " + quoteAlias(RECORD_KEY_HASH, "A") + ", " + quoteAlias(RECORD_CHANGE_HASH, "A") + ", " + quoteAlias(RECORD_DATA_HASH, "A") + " from " + outputMeta.getTablePath() + " A join " + tbl(X2) + " B on " + quoteAlias(RECORD_KEY_HASH, "A") + " = " + quoteAlias(RECORD_KEY_HASH, "B") + " )"+getDistribute(RECORD_DATA_HASH)+getOrganize(dimKey);

			String X3_Insert = "insert into " + tbl(X3) + " select (ROW_NUMBER() OVER(ORDER BY " + quote(changeTs) + ") + " + KEYOFFSET + "), " + quote(BASE_COLUMNS) + ", " + quote(RECORD_KEY_HASH) + ", " + quote(RECORD_CHANGE_HASH) + ", " + quote(RECORD_DATA_HASH) + " from " + tbl(X2) + " where " + quote(RECORD_DATA_HASH) + " not in (select " + quote(RECORD_DATA_HASH) + " from " + outputMeta.getTablePath() + ")";
			// Adds X2 rows whose data hash is not already in the target (current versions only,
			// unless compareAgainstHistory), numbered by changeTs above KEYOFFSET: offset 500 and
			// three rows at t1<t2<t3 give keys 501, 502, 503. X3_Delete then keeps only the lowest
			// new key per data hash, so if 501 and 503 share a hash, 503 goes; keys at or below
			// the offset are never removed.
			if (!compareAgainstHistory) {
				X3_Insert = "insert into " + tbl(X3) + " select (ROW_NUMBER() OVER(ORDER BY " + quoteAlias(changeTs, "A") + ") + " + KEYOFFSET + "), " + quoteAlias(BASE_COLUMNS, "A") + ", " + quoteAlias(RECORD_KEY_HASH, "A") + ", " + quoteAlias(RECORD_CHANGE_HASH, "A") + ", " + quoteAlias(RECORD_DATA_HASH, "A") + " from " + tbl(X2) + " A left join " + outputMeta.getTablePath() + " B on " + quoteAlias(RECORD_DATA_HASH, "A") + " = " +  quoteAlias(RECORD_DATA_HASH, "B") + " AND CONVERT(VARCHAR(4), B." + quote(expTs) + ", 112) >= '9999"+ "' where " +  quoteAlias(RECORD_DATA_HASH, "B") + " is null";
			} else {
				X3_Insert = "insert into " + tbl(X3) + " select (ROW_NUMBER() OVER(ORDER BY " + quoteAlias(changeTs, "A") + ") + " + KEYOFFSET + "), " + quoteAlias(BASE_COLUMNS, "A") + ", " + quoteAlias(RECORD_KEY_HASH, "A") + ", " + quoteAlias(RECORD_CHANGE_HASH, "A") + ", " + quoteAlias(RECORD_DATA_HASH, "A") + " from " + tbl(X2) + " A left join " + outputMeta.getTablePath() + " B on " + quoteAlias(RECORD_DATA_HASH, "A") + " = " +  quoteAlias(RECORD_DATA_HASH, "B") + " where " +  quoteAlias(RECORD_DATA_HASH, "B") + " is null";
			}

			// Ensure that only the earliest version of the record can be inserted to prevent duplicate key errors.
			String X3_Delete = "delete from " + tbl(X3) + " where " + quote(dimKey) + " >" + KEYOFFSET + " and " + quote(dimKey) + " in (select A." + quote(dimKey) + " from " + tbl(X3) + " A join " + tbl(X3) + " B on A." + quote(RECORD_DATA_HASH) + "=B." + quote(RECORD_DATA_HASH) + " and A." + quote(dimKey) + " > B." + quote(dimKey) + " and B." + quote(dimKey) + " >" + KEYOFFSET + ")";

			// For each key hash, EXP_TS is the next version's changeTs and the newest gets
			// HIGHDATE. Example: versions at t1, t2, t3 get periods t1 to t2, t2 to t3, and t3 to
			// 9999-12-31 23:59:59.
			String X4_CR = "create table " + tbl(X4) + " WITH (distribution=ROUND_ROBIN) as (select *, " + quote(changeTs) + " as EFF_TS, coalesce(lead(" + quote(changeTs) + ") over (partition by " + quote(RECORD_KEY_HASH) + " order by " + quote(changeTs) + "), " + HIGHDATE + ") as EXP_TS from " + tbl(X3) + ")"+getRandDist()+getOrganize(RECORD_KEY_HASH);
			// The custom expression only replaces the ordering inside lead; EFF_TS is still
			// changeTs.
			if (!Helper.isNullOrEmptyStr(scdOrderExpression)) {//if scdOrderExpression is provided
				this.dbLogInfo("Using Version Order Expression: order by " + scdOrderExpression);
				X4_CR = "create table " + tbl(X4) + " WITH (distribution=ROUND_ROBIN) as (select *, " + quote(changeTs) + " as EFF_TS, coalesce(lead(" + quote(changeTs) + ") over (partition by " + quote(RECORD_KEY_HASH) + " order by " + scdOrderExpression + "), " + HIGHDATE + ") as EXP_TS from " + tbl(X3) + ")"+getRandDist()+getOrganize(RECORD_KEY_HASH);
			}
			// Remove first, Insert Second
			String Dim_Delete = "delete A from " + outputMeta.getTablePath() + " A join " + tbl(X4) + " B on " + Helper.getEquiJoinKeysCondition(KEY_COLUMNS, "A", "B", outputMeta);
			// Dim_Delete removes every target row that matches an X4 row on the match columns,
			// which is the whole history of each touched key, and Dim_Insert writes X4 back with
			// EFF_TS and EXP_TS into effTs and expTs. Deleting first matters: the other order
			// would let the delete remove the rows just inserted. DISTINCT drops fully identical
			// rows, such as an existing version that X3's join repeated because X2 held two rows
			// for its key.
			String Dim_Insert = "insert into " + outputMeta.getTablePath() + "(" + quote(dimKey) + ", " + quote(BASE_COLUMNS) + ", " + quote(effTs) + ", " + quote(expTs) + ", " + quote(RECORD_KEY_HASH) + ", " + quote(RECORD_CHANGE_HASH) + ", " + quote(RECORD_DATA_HASH) + ") select distinct " + quote(dimKey) + ", " + quote(BASE_COLUMNS) + ", EFF_TS, EXP_TS, " + quote(RECORD_KEY_HASH) + ", " + quote(RECORD_CHANGE_HASH) + ", " + quote(RECORD_DATA_HASH) + " from " + tbl(X4);
			// Delete rows that have the same effective and expiration date
			Dim_Remove_Duplicates = "delete from " + outputMeta.getTablePath() + " where " + quote(effTs) + " = " + quote(expTs);

			// Work-table statements run in the MPP catalog; only the final delete and insert
			// target the output catalog.
			if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, X1_CR)) {
				return MaestroState.FAILED;
			}

			// With zero rows X2 to X4 are never created, which is why runCleanup checks rowCount
			// before dropping them.
			rowCount = Long.parseLong(jdbcConnection.getQueryTuple("select count(*) from " + tbl(X1)));
			if (rowCount == 0) {
				this.dbLogInfo("No changes detected");
				return MaestroState.COMPLETE;
			}

			if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, X2_CR)) {
				return MaestroState.FAILED;
			}

			if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, X2_Update)) {
				return MaestroState.FAILED;
			}

			if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, X3_CR)) {
				return MaestroState.FAILED;
			}

			if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, X3_Insert)) {
				return MaestroState.FAILED;
			}

			if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, X3_Delete)) {
				return MaestroState.FAILED;
			}

			if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, X4_CR)) {
				return MaestroState.FAILED;
			}
			
			// The delete and insert are passed together to executeQueriesInTransaction in the
			// order built above.
			if (!jdbcConnection.executeQueriesInTransaction(this, outputMeta.catalogName, Dim_Delete, Dim_Insert)) {
				return MaestroState.FAILED;
			}

			return MaestroState.COMPLETE;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			this.dbLogError(ex);
			return MaestroState.FAILED;
		}
		finally {
			Helper.unlock(jdbcConnection);
		}
	}

	/**
	 * Returns a distribution clause for the NETEZZA, GREENPLUM and YELLOWBRICK job types and an
	 * empty string otherwise, leaving just the WITH (distribution=ROUND_ROBIN) clause.
	 */
	String getDistribute(String column) {
		if (this.job.jobType == JobTypes.NETEZZA) {
			return " DISTRIBUTE ON ("+quote(column)+")";
        } 
		if (this.job.jobType == JobTypes.GREENPLUM) {
			return " DISTRIBUTED BY ("+quote(column)+")";
        } 
		if (this.job.jobType == JobTypes.YELLOWBRICK) {
			return " DISTRIBUTE ON ("+quote(column)+")";
        }
		return "";
	}

	/**
	 * Random-distribution suffix for NETEZZA and GREENPLUM; empty for every other job type.
	 */
	String getRandDist() {
		if (this.job.jobType == JobTypes.NETEZZA) {
			return " DISTRIBUTE ON RANDOM";
        } 
		if (this.job.jobType == JobTypes.GREENPLUM) {
			return " WITH (appendoptimized=true, orientation=column) DISTRIBUTED RANDOMLY";
        }
		return "";
	}

	/**
	 * Clustering suffix for NETEZZA and YELLOWBRICK; empty for every other job type.
	 */
	String getOrganize(String column) {
		if (this.job.jobType == JobTypes.NETEZZA) {
			return " ORGANIZE ON ("+quote(column)+")";
        } 
		if (this.job.jobType == JobTypes.YELLOWBRICK) {
			return " CLUSTER ON ("+quote(column)+")";
        }
		return "";
	}

	/**
	 * Runs the duplicate-period delete with errors ignored, then drops the work tables; X1 is
	 * dropped even when the run stopped after it. Exceptions in this part are swallowed, so the
	 * result returned is that of cleanDatabaseObjects alone.
	 */
	@Override
	public boolean runCleanup() {
		try {
			jdbcConnection = getMppConnection();

			jdbcConnection.executeQueryIgnore(this, outputMeta.catalogName, Dim_Remove_Duplicates);

			jdbcConnection.dropTable(this, tbl(X1));
			if (rowCount > 0) {
				jdbcConnection.dropTable(this, tbl(X4));
				jdbcConnection.dropTable(this, tbl(X3));
				jdbcConnection.dropTable(this, tbl(X2));
				jdbcConnection.dropTable(this, tbl(X1));
			}
		} catch (Exception ex) {
		} finally {
			Helper.unlock(jdbcConnection);
		}

		try {
			return outputMeta.cleanDatabaseObjects(this);
		} catch (Exception ex) {
			this.dbLogError(ex);
			return false;
		}
	}

	/**
	 * Joins the quoted names with bare commas in list order; an empty list yields an empty string.
	 */
	String quote(List<String> column_s) {
		String output = "";
		for (String data : column_s) {
			if (output.length() > 0) {
				output += "," + quote(data);
			} else {
				output = quote(data);
			}
		}
		return output;
	}

	/**
	 * Trims before quoting, so surrounding spaces in configured names are ignored; a null name
	 * throws NullPointerException from trim.
	 */
	String quote(String column) {
		return outputMeta.quote(column.trim());
	}

	
	/**
	 * Same joining as quote(List), with every name prefixed by the alias.
	 */
	String quoteAlias(List<String> column_s, String alias) {
		String output = "";
		for (String data : column_s) {
			if (output.length() > 0) {
				output += "," + quoteAlias(data, alias);
			} else {
				output = quoteAlias(data, alias);
			}
		}
		return output;
	}

	String quoteAlias(String column, String alias) {
		return alias + "." + outputMeta.quote(column.trim());
	}

	String hashSingleAlias(String column, String alias, boolean isquote) {
		if (isquote) return "CONVERT(CHAR(32),HashBytes('MD5', coalesce(CAST(" + alias + "." + quote(column) + " AS VARCHAR(128)),' ')),2)";
			return "CONVERT(CHAR(32),HashBytes('MD5', coalesce(CAST(" + alias + "." + column + " AS VARCHAR(128)),' ')),2)";
	}

	/**
	 * Must produce the same expression as hashList apart from the alias, because its result is
	 * compared with RECORD_CHANGE_HASH stored from hashList; any difference would make every
	 * source row look changed. Each value is cast to VARCHAR(128) with NULL replaced by a space,
	 * so NULL and a single space hash the same.
	 */
	String hashListAlias(List<String> columnsList, String alias) {
		String concatenated_columns = "";
		for (String column : columnsList) {
			if (concatenated_columns.length() == 0) {
				concatenated_columns = "coalesce(cast(" + alias + "." + quote(column) + " as VARCHAR(128)),' ')";
			} else {
				concatenated_columns += ", coalesce(cast(" + alias + "." + quote(column) + " as VARCHAR(128)),' ')";
			}
		}
		// CONCAT needs at least two arguments, so a single column is hashed directly.
		if (columnsList.size() > 1) {
			return "CONVERT(CHAR(32),HashBytes('MD5', CONCAT(" + concatenated_columns + ")),2)";
		} else {
			return "CONVERT(CHAR(32),HashBytes('MD5', (" + concatenated_columns + ")),2)";
		}
	}

	String hashSingle(String column, boolean isquote) {
		if (isquote)
			return HASHEXPRESSION.replace("$HASH_TEMPLATE", HASHTEMPLATE).replace("$HASH_RETURNS", RETURNS).replace("$ARG", quote(column));
		else
			return HASHEXPRESSION.replace("$HASH_TEMPLATE", HASHTEMPLATE).replace("$HASH_RETURNS", RETURNS).replace("$ARG", column);
	}

	/**
	 * Example: a 32-character key hash and a 32-character change hash are concatenated to 64
	 * characters and hashed again into one 32-character data hash.
	 */
	String hashDouble(String column1, String column2) {
		List<String> columns = new ArrayList<>();
		columns.add(column1); columns.add(column2);
		return hashList(columns);
	}

	/**
	 * Columns are left unqualified so they resolve against whichever table the surrounding
	 * statement reads; HashBytes gives 16 bytes and CONVERT style 2 turns them into 32 hex
	 * characters without a 0x prefix.
	 */
	String hashList(List<String> columnsList) {
		String concatenated_columns = "";
		for (String column : columnsList) {
			if (concatenated_columns.length() == 0) {
				concatenated_columns = "coalesce(cast(" + quote(column) + " as VARCHAR(128)),' ')";
			} else {
				concatenated_columns += ", coalesce(cast(" + quote(column) + " as VARCHAR(128)),' ')";
			}
		}
		if (columnsList.size() > 1) {
			return "CONVERT(CHAR(32),HashBytes('MD5', CONCAT(" + concatenated_columns + ")),2)";
		} else {
			return "CONVERT(CHAR(32),HashBytes('MD5', (" + concatenated_columns + ")),2)";
		}
	}

	/**
	 * NETEZZA, SNOWFLAKE and YELLOWBRICK get catalog.schema.table from the connection; other job
	 * types get mppSchema.table, so both need executeDerivative to have set the connection and
	 * schema first.
	 */
	String tbl(String tableName) {
		if (this.job.jobType == JobTypes.NETEZZA || this.job.jobType == JobTypes.SNOWFLAKE || this.job.jobType == JobTypes.YELLOWBRICK) {
			return quote(jdbcConnection.mppCatalog) + "." + quote(jdbcConnection.mppSchema) + "." + quote(tableName);
		} else {
			return quote(mppSchema) + "." + quote(tableName);
		}
	}

	/**
	 * Returns the first match column in configuration order, or null when none is flagged. Because
	 * the join uses equality, a matched target row can never have NULL here, so IS NULL on it
	 * reliably marks source rows with no match.
	 */
	String getFirstKey() {
		for (ScdColumn c: scdColumnsList) {
			if (c.isMatch) return c.columnName;
		}
		return null;
	}

	/**
	 * Lists every source column with the alias prefix, or returns null when the source has no
	 * columns.
	 */
	String getJoinAliasColumns(BaseMeta source, String ALIAS) {
		String strColumns = "";
		for (int i = 0; i < source.columnsList.size(); i++) {
			if (strColumns.length() == 0) {
				strColumns = ALIAS + "." + quote(source.columnsList.get(i).columnName);
			} else {
				strColumns = strColumns + ", " + ALIAS + "." + quote(source.columnsList.get(i).columnName);
			}
		}
		if (strColumns.length() == 0)
			return null;
		return strColumns;
	}

	/**
	 * Joins the match columns with AND in configuration order and leaves the ON clause open so
	 * callers can append further conditions and their WHERE clause.
	 */
	String getDeltaSelect(BaseMeta source, BaseMeta target) {
		String output = "SELECT " + getJoinAliasColumns(srcMeta1, "A") + " FROM " + source.getTablePath() + " A LEFT JOIN " + target.getTablePath() + " B ON";
		int keyColCount = 0;
		for (ScdColumn c: scdColumnsList) {
			if (c.isMatch) {
				if (keyColCount == 0)
					output += " A." + quote(c.columnName) + " = B." + quote(c.columnName);
				else
					output += " AND A." + quote(c.columnName) + " = B." + quote(c.columnName);
				keyColCount++;
			}
		}
		return output;
	}

}
