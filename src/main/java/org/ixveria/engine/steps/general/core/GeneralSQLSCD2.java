/*
 * Keeps a versioned history table up to date from an input step by generating SQL for four staging
 * tables and then replacing every target row of the affected keys. initializeDerivative reads the
 * step settings from the XML element and sorts each scdColumn into key and change lists.
 * executeDerivative builds its SQL from those lists, so it must run after initialization.
 * runCleanup must run after executeDerivative because it uses the staging names, rowCount and the
 * duplicate-removal statement set there. Hash helpers expand a configured HASHEXPRESSION template,
 * and dialect helpers append distribution or clustering clauses chosen by job type.
 */
package org.ixveria.engine.steps.general.core;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.ScdColumn;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GeneralSQLSCD2 extends BaseStep {

	String mppSchema = "";
	BaseMeta srcMeta1 = null;
	JdbcConnection jdbcConnection = null;

	//INPUTS
	public String catalog;
	public String schema ;
	public String scdTable ;
	public String dimKey ;
	public String effTs ;
	public String expTs ;
	public String changeTs ;
	public String scdOrderExpression = "";
	boolean useWatermark = false;
	boolean useTxidFilter = false;
	List<ScdColumn> scdColumnsList = null;
	/**
	 * Both literals keep their own single quotes so they can be concatenated straight into SQL;
	 * HIGHDATE becomes EXP_TS of the newest version of each key.
	 */
	String DATEFORMAT = "'YYYY-MM-DD HH24:MI:SS'";
	String HIGHDATE = "'9999-12-31 23:59:59'";
	/**
	 * Replaced in executeDerivative by the largest existing dimKey, or INITIAL_KEY_VALUE when the
	 * target is empty. New keys are ROW_NUMBER plus this offset, so with a maximum of 100050 the
	 * first new key is 100051, and with an empty target and the default it is 100002.
	 */
	String KEYOFFSET = "0";
	String INITIAL_KEY_VALUE = "100001";
	/**
	 * Staging table names, each set in executeDerivative as getGuidName plus a suffix and
	 * qualified through tbl.
	 */
	String X1; //left join
	String X2; //hash
	String X3; //dim join
	String X4; //eff-exp-ts
	/**
	 * Filled by initializeDerivative in XML order; one column may appear in several lists, and
	 * BASE_COLUMNS holds every scdColumn.
	 */
	List<String> BASE_COLUMNS = null;
	List<String> KEY_COLUMNS = null;
	List<String> CHANGE_COLUMNS = null;
	List<String> IGNORE_COLUMNS = null;
	/**
	 * The target table must carry these three columns, since the X1 join, the X3 copy and
	 * Dim_Insert all read or write them.
	 */
	String RECORD_KEY_HASH = "RECORD_KEY_HASH";
	String RECORD_CHANGE_HASH = "RECORD_CHANGE_HASH";
	String RECORD_DATA_HASH = "RECORD_DATA_HASH";
	/**
	 * HASHEXPRESSION is a template whose $HASH_TEMPLATE, $HASH_RETURNS and $ARG placeholders are
	 * replaced by HASHTEMPLATE, RETURNS and the hashed argument.
	 */
	String HASHTEMPLATE = "";
	String HASHEXPRESSION = "";
	String RETURNS = "";
	/**
	 * Row count of X1; runCleanup uses it to know whether X2 to X4 were created.
	 */
	long rowCount = 0;
	/**
	 * When false, incoming rows are compared only with current versions (expiry year 9999); when
	 * true, with every stored version.
	 */
	boolean compareAgainstHistory = false;

	public GeneralSQLSCD2(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	/**
	 * Returns false if reading any required setting throws. Optional settings caught one by one
	 * fall back to defaults. The lists are rebuilt on each call, so repeated initialization does
	 * not append duplicate columns.
	 */
	public boolean initializeDerivative() {
    try {
			//SET INPUTS
			this.BASE_COLUMNS = new ArrayList<>();
			this.KEY_COLUMNS = new ArrayList<>();
			this.CHANGE_COLUMNS = new ArrayList<>();
			this.IGNORE_COLUMNS = new ArrayList<>();
			this.scdColumnsList = new ArrayList<>();
			this.catalog = getValue("catalog", stepDetailElement);
			this.schema = getValue("schema", stepDetailElement);
			this.scdTable = getValue("scdTable", stepDetailElement);
			this.dimKey = getValue("dimKey", stepDetailElement);
			this.effTs = getValue("effTs", stepDetailElement);
			this.expTs = getValue("expTs", stepDetailElement);
			this.changeTs = getValue("changeTs", stepDetailElement);
			// Optional: a failed read leaves no custom version ordering, and X4 then orders by
			// changeTs.
			try {
				this.scdOrderExpression = getValue("scdOrderExpression", stepDetailElement);
			} catch(Exception e) {
				this.scdOrderExpression = "";
			}
			// Not wrapped like the settings below, so if getValue throws here the outer catch
			// makes initialization fail.
			useWatermark = Helper.isTrue(getValue("useWatermark", stepDetailElement));

			try {
				compareAgainstHistory = Helper.isTrue(getValue("compareAgainstHistory", stepDetailElement));
			} catch(Exception e) {
				compareAgainstHistory = false;
			}
			try {
				useTxidFilter = Helper.isTrue(getValue("useTxidFilter", stepDetailElement));
			} catch(Exception e) {
				useTxidFilter = false;
			}

			this.HASHTEMPLATE =  getValue("HASHTEMPLATE", stepDetailElement);
			this.RETURNS = getValue("RETURNS", stepDetailElement);
			this.HASHEXPRESSION = getValue("HASHEXPRESSION", stepDetailElement);
			// A failed read keeps the field's current value; the check below also resets a null or
			// empty value to 100001.
			try {
				this.INITIAL_KEY_VALUE = getValue("INITIAL_KEY_VALUE", stepDetailElement);
			} catch(Exception e) {

			}
			if(Helper.isNullOrEmptyStr(this.INITIAL_KEY_VALUE)) {
				this.INITIAL_KEY_VALUE = "100001";
			}

			// Each scdColumn element supplies a name, a data type and three flags that decide
			// which lists it joins.
			NodeList scdColumnNodeList = stepDetailElement.getElementsByTagName("scdColumn");
	    for(int i = 0; i < scdColumnNodeList.getLength(); i++)   {
	      Node scdColumnNode = scdColumnNodeList.item(i);
	      ScdColumn scdColumn = new  ScdColumn( getValue("columnName",scdColumnNode),
																 						getValue("dataType",scdColumnNode),
																 							Helper.isTrue(getValue("isMatch",scdColumnNode)),
																 							Helper.isTrue(getValue("isChange",scdColumnNode)),
																 							Helper.isTrue(getValue("isIgnore",scdColumnNode)));
				scdColumnsList.add(scdColumn);
				BASE_COLUMNS.add(scdColumn.columnName);
				if(scdColumn.isMatch)   KEY_COLUMNS.add(scdColumn.columnName);
				if(scdColumn.isChange)   CHANGE_COLUMNS.add(scdColumn.columnName);
				if(scdColumn.isIgnore)   IGNORE_COLUMNS.add(scdColumn.columnName);
	    }
        return true;
    }
    catch(Exception e) {
        return false;
    }
	}

	/**
	 * defaultFilter holds the transaction-id predicate when the optimizer is active.
	 * Dim_Remove_Duplicates is built in executeDerivative and executed later by runCleanup.
	 */
	String defaultFilter = null;
	String Dim_Remove_Duplicates = "";

  /**
   * Sets the target path, optionally narrows the source by transaction id, then builds the staging
   * statements. It runs X1, stops after it when no change is found, else runs X2 to X4 and
   * rewrites the target in one transaction.
   */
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

			if(!compareAgainstHistory) {
				dbLogInfo("SCD will compare incoming change columns against LAST VERSION (rows that have expiration date of year 9999) from target scd table");
			} else {
				dbLogInfo("SCD will compare incoming change columns against ALL VERSIONS from target scd table");
			}

			// The optimizer needs the transaction-id column on both source and target. If the
			// target maximum is 5000, the filter becomes "ELTM_TXID" > 5000, and rows with a null
			// id are kept too.
			if(useTxidFilter) {
				dbLogInfo("Checking optimizer for " + Helper.ELTM_TXID);
				if(srcColumn != null && tgtColumn != null) {
					String target_wm_query = "select max(" + Helper.dQuoteStr(tgtColumn.columnName) + ") from " + outputMeta.getTablePath();
					jdbcConnection.connect(this, jdbcConnection.mppCatalog);
					String target_wm_value = jdbcConnection.getQueryTupleString(target_wm_query);

					// An empty target yields no maximum, so no filter is set and every source row
					// is compared.
					if(Helper.isNullOrEmptyStr(target_wm_value)) {
						this.defaultFilter = null;
					} else {
						this.defaultFilter = Helper.dQuoteStr(srcColumn.columnName) + " > " + target_wm_value ;
					}
					dbLogInfo("Optimizing using ELTM_TXID, Value: " + target_wm_value + ", Filter: " + this.defaultFilter + " OR \"ELTM_TXID\" IS NULL");
					// Only an input of type GeneralSQLTransformer is asked to re-materialize
					// itself with the filter; other inputs are read unfiltered.
					if(!Helper.isNullOrEmptyStr(this.defaultFilter)) {
						BaseStep provider = getSourceStep1();
						if(provider instanceof GeneralSQLTransformer) {
							GeneralSQLTransformer t1 = (GeneralSQLTransformer) provider;
							t1.runPostFilterMaterialize(this, new String[] {Helper.ELTM_TXID} , this.defaultFilter + " OR \"ELTM_TXID\" IS NULL");
						}
					}
				} else {
					dbLogInfo("ELTM_TXID optimizer is off");
				}
			} else {
				dbLogInfo("ELTM_TXID optimizer is off");
			}

			if(srcMeta1 == null) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			} else {
				if(srcMeta1.isEmpty()) {
					dbLogError("Source inputs are empty..");
					return MaestroState.FAILED;
				}
			}
			// The staging SQL below runs on the MPP catalog, but KEYOFFSET is read through this
			// connection from the target table.
			jdbcConnection.connect(this, outputMeta.catalogName);

			this.X1 =  getGuidName()+"_X1"; //left join
			this.X2 =  getGuidName()+"_X2";//hash
			this.X3 =  getGuidName()+"_X3";//dim join
			this.X4 =  getGuidName()+"_X4";//eff-exp-ts

			this.KEYOFFSET = jdbcConnection.getQueryTuple("select coalesce(max(" + quote(dimKey) + "), "+ INITIAL_KEY_VALUE +") from " + outputMeta.getTablePath());


			dbLogInfo("Using DATEFORMAT: " + DATEFORMAT);
			dbLogInfo("Using HIGHDATE: " + HIGHDATE);
			dbLogInfo("Using KEYOFFSET: " + KEYOFFSET);
			dbLogInfo("Using INITIAL_KEY_VALUE (if scd table is empty): " + INITIAL_KEY_VALUE);

			String X1_CR = "";
			if(useWatermark) {
				if(!compareAgainstHistory) {
					X1_CR = "create table " + tbl(X1) +
								" as (" + getDeltaSelect(srcMeta1, outputMeta) + " AND TO_CHAR(" + quote(expTs) + ",'YYYY') >= '9999'" +
								" WHERE B." + quote(getFirstKey()) + " IS NULL " +
								"OR A." + quote(changeTs) + " <> B." + quote(changeTs) +")" + getRandDist();
				} else {
					X1_CR = "create table " + tbl(X1) +
								" as (" + getDeltaSelect(srcMeta1, outputMeta) +
								" WHERE B." + quote(getFirstKey()) + " IS NULL OR " +
								"A." + quote(changeTs) + " <> B." + quote(changeTs) +")" + getRandDist();
				}
			}
			// The change hash joins the ON clause, so a target match means the same keys and
			// unchanged values. Testing only the first match column for NULL is enough because a
			// failed left join leaves every B column null. Here source rows are further limited to
			// transaction ids above the target maximum, or null ids.
			if(this.defaultFilter != null) {
				if(!compareAgainstHistory) {
					X1_CR = "create table " + tbl(X1) +
						" as (" + getDeltaSelect(srcMeta1, outputMeta) + " AND " + hashListAlias(this.CHANGE_COLUMNS, "A") + "=B." + quote(RECORD_CHANGE_HASH) + " AND TO_CHAR(" + quote(expTs) + ",'YYYY') >= '9999' " +
						"WHERE B." + quote(getFirstKey()) + " IS NULL " +
						"AND (A." + this.defaultFilter + " OR A." + Helper.dQuoteStr(srcColumn.columnName) + " IS NULL))" + getRandDist();
				} else {
					X1_CR = "create table " + tbl(X1) +
						" as (" + getDeltaSelect(srcMeta1, outputMeta) + " AND " + hashListAlias(this.CHANGE_COLUMNS, "A") + "=B." + quote(RECORD_CHANGE_HASH) +
						" WHERE B." + quote(getFirstKey()) + " IS NULL " +
						"AND (A." + this.defaultFilter + " OR A." + Helper.dQuoteStr(srcColumn.columnName) + " IS NULL))" + getRandDist();
				}

			} else {
				// Without a filter, X1 holds every source row that is new or whose change columns
				// differ from the compared versions.
				if(!compareAgainstHistory) {
					X1_CR = "create table " + tbl(X1) +
						" as (" + getDeltaSelect(srcMeta1, outputMeta) + " AND " + hashListAlias(this.CHANGE_COLUMNS, "A") + "=B." + quote(RECORD_CHANGE_HASH) + " AND TO_CHAR(" + quote(expTs) + ",'YYYY') >= '9999' " +
						"WHERE B." + quote(getFirstKey()) + " IS NULL)" + getRandDist();
				} else {
					X1_CR = "create table " + tbl(X1) +
						" as (" + getDeltaSelect(srcMeta1, outputMeta) + " AND " + hashListAlias(this.CHANGE_COLUMNS, "A") + "=B." + quote(RECORD_CHANGE_HASH) +
						" WHERE B." + quote(getFirstKey()) + " IS NULL)" + getRandDist();
				}

			}
			// Adds a per-row key hash and change hash. RECORD_DATA_HASH is first a blank char(32)
			// placeholder and is filled by the update that follows.
			String X2_CR = "create table " + tbl(X2) + " as (select " + quote(BASE_COLUMNS) + ", "  + hashList(KEY_COLUMNS) + " as " + quote(RECORD_KEY_HASH) + ", " + hashList(CHANGE_COLUMNS) + " as " + quote(RECORD_CHANGE_HASH) + ", cast('' as char(32)) as " + quote(RECORD_DATA_HASH) + " from " + tbl(X1) + ")" + getDistribute(RECORD_KEY_HASH);

			// The data hash hashes the two row hashes together, so it changes when either the keys
			// or the change values change.
			String X2_Update = "update " + tbl(X2) + " set " + quote(RECORD_DATA_HASH) + "=" + hashDouble(RECORD_KEY_HASH,RECORD_CHANGE_HASH);

			String X3_CR = "create table " + tbl(X3) + " as (select " + quote(dimKey) + ", " + quote(BASE_COLUMNS) + ", " + quote(RECORD_KEY_HASH) + ", " + quote(RECORD_CHANGE_HASH) + ", " + quote(RECORD_DATA_HASH) + " from " + outputMeta.getTablePath() + " where " + quote(RECORD_KEY_HASH) + " in (select " + quote(RECORD_KEY_HASH) + " from " + tbl(X2) + "))" + getDistribute(RECORD_DATA_HASH) + getOrganize(dimKey);

			// Copies all stored versions of the incoming keys with their existing dimKeys. Several
			// X2 rows with one key hash repeat those versions, which the DISTINCT in Dim_Insert
			// later collapses.
			X3_CR = "create table " + tbl(X3) + " as (select "
							+ quoteAlias(dimKey, "A") + ", "
							+ quoteAlias(BASE_COLUMNS, "A") + ", "
							+ quoteAlias(RECORD_KEY_HASH, "A") + ", "
							+ quoteAlias(RECORD_CHANGE_HASH, "A") + ", "
							+ quoteAlias(RECORD_DATA_HASH, "A") + " "
			 				+ "from " + outputMeta.getTablePath() + " A "
							+ "join " + tbl(X2) + " B "
							+ "on " + quoteAlias(RECORD_KEY_HASH, "A") + " = " + quoteAlias(RECORD_KEY_HASH, "B")  + " )"
							+ getDistribute(RECORD_DATA_HASH)
							+ getOrganize(dimKey);

			String X3_Insert = "insert into " + tbl(X3) + " select (ROW_NUMBER() OVER(ORDER BY " + quote(changeTs) + ") + " + KEYOFFSET + "), " + quote(BASE_COLUMNS) + ", " + quote(RECORD_KEY_HASH) + ", " + quote(RECORD_CHANGE_HASH) + ", " + quote(RECORD_DATA_HASH) + " from " + tbl(X2) + " where " + quote(RECORD_DATA_HASH) + " not in (select " + quote(RECORD_DATA_HASH) + " from " + outputMeta.getTablePath() + ")";

			if(!compareAgainstHistory) {

				// Appends X2 rows whose data hash matches no current target version and numbers
				// them from KEYOFFSET+1 in changeTs order. With offset 100050 and three such rows,
				// they get keys 100051 to 100053.
				X3_Insert = "insert into " + tbl(X3) + " select (ROW_NUMBER() OVER(ORDER BY " + quoteAlias(changeTs, "A") + ") + " + KEYOFFSET + "), "
									+ quoteAlias(BASE_COLUMNS, "A") + ", "
									+ quoteAlias(RECORD_KEY_HASH, "A") + ", "
									+ quoteAlias(RECORD_CHANGE_HASH, "A") + ", "
									+ quoteAlias(RECORD_DATA_HASH, "A") + " from " + tbl(X2) + " A "
				 		 			+ "left join " +  outputMeta.getTablePath() + " B "
						 			+ "on " + quoteAlias(RECORD_DATA_HASH, "A") + " = " + quoteAlias(RECORD_DATA_HASH, "B")
						 			+ " and to_char(B." + quote(expTs) + ",'YYYY')>='9999' "
						 			+ "where " + quoteAlias(RECORD_DATA_HASH, "B") + " is null";

			} else {

				// Against all versions, a row whose values equal any earlier version of its key is
				// not added again.
				X3_Insert = "insert into " + tbl(X3) + " select (ROW_NUMBER() OVER(ORDER BY " + quoteAlias(changeTs, "A") + ") + " + KEYOFFSET + "), "
									+ quoteAlias(BASE_COLUMNS, "A") + ", "
									+ quoteAlias(RECORD_KEY_HASH, "A") + ", "
									+ quoteAlias(RECORD_CHANGE_HASH, "A") + ", "
									+ quoteAlias(RECORD_DATA_HASH, "A") + " from " + tbl(X2) + " A "
				 		 			+ "left join " +  outputMeta.getTablePath() + " B "
						 			+ "on " + quoteAlias(RECORD_DATA_HASH, "A") + " = " + quoteAlias(RECORD_DATA_HASH, "B")
						 			+ " where " + quoteAlias(RECORD_DATA_HASH, "B") + " is null";

			}

			// Among rows sharing a data hash, deletes the one with the lower key, but only if that
			// key is above KEYOFFSET, so stored versions are never removed. If new rows 100051 and
			// 100052 share a hash, 100051 is deleted.
			String X3_Delete = "delete from " + tbl(X3) + " where " + quote(dimKey) + " >" + KEYOFFSET + " and " + quote(dimKey) + " in (select A." + quote(dimKey) + " from " + tbl(X3) + " A join " + tbl(X3) + " B on A." + quote(RECORD_DATA_HASH) + "=B." + quote(RECORD_DATA_HASH) + " and A." + quote(dimKey) + " < B." + quote(dimKey) + ")";

			// EFF_TS is the row's own changeTs, and EXP_TS is the next changeTs of the same key
			// hash, or HIGHDATE for the last. Changes on January 1 and March 1 give the first
			// version an expiry of March 1 and the second an expiry of HIGHDATE.
			String X4_CR = "create table " + tbl(X4) + " as (select *, " + quote(changeTs) + " as EFF_TS, coalesce(lead("  + quote(changeTs) + ") over (partition by " + quote(RECORD_KEY_HASH) + " order by " + quote(changeTs) + "), " + HIGHDATE + ") as EXP_TS from " + tbl(X3) +")" + getRandDist() + getOrganize(RECORD_KEY_HASH);

			if(job.jobType == JobTypes.EXASOL) {
				X4_CR = "create table " + tbl(X4) + " as (select K.*, " + quote(changeTs) + " as EFF_TS, coalesce(lead("  + quote(changeTs) + ") over (partition by " + quote(RECORD_KEY_HASH) + " order by " + quote(changeTs) + "), " + HIGHDATE + ") as EXP_TS from " + tbl(X3) + " K)" + getRandDist() + getOrganize(RECORD_KEY_HASH);
			}

			// The custom expression changes only the order that picks the next version; EFF_TS and
			// EXP_TS still come from changeTs.
			if(!Helper.isNullOrEmptyStr(this.scdOrderExpression)) {
				dbLogInfo("Using Version Order Expression: order by " + this.scdOrderExpression);
				X4_CR = "create table " + tbl(X4) + " as (select *, " + quote(changeTs) + " as EFF_TS, coalesce(lead("  + quote(changeTs) + ") over (partition by " + quote(RECORD_KEY_HASH) + " order by " + this.scdOrderExpression + "), " + HIGHDATE + ") as EXP_TS from " + tbl(X3) +")" + getRandDist() + getOrganize(RECORD_KEY_HASH);
				if(job.jobType == JobTypes.EXASOL) {
					X4_CR = "create table " + tbl(X4) + " as (select K.*, " + quote(changeTs) + " as EFF_TS, coalesce(lead("  + quote(changeTs) + ") over (partition by " + quote(RECORD_KEY_HASH) + " order by " + this.scdOrderExpression + "), " + HIGHDATE + ") as EXP_TS from " + tbl(X3) + " K)" + getRandDist() + getOrganize(RECORD_KEY_HASH);
				}
			}

			// Deletes every target row of the keys in X4, then reinserts their full history
			// rebuilt in X4, old and new versions together. This is safe only because X3 copied
			// all stored versions of those keys.
			String Dim_Delete = "delete from " + outputMeta.getTablePath() + " where (" + quote(KEY_COLUMNS) + ") in (select distinct " + quote(KEY_COLUMNS) + " from " + tbl(X4) + ")";
			String Dim_Insert = "insert into " + outputMeta.getTablePath() + "(" + quote(dimKey) + ", " + quote(BASE_COLUMNS) + ", " + quote(effTs) + ", " + quote(expTs) + ", " + quote(RECORD_KEY_HASH) + ", " + quote(RECORD_CHANGE_HASH) + ", " + quote(RECORD_DATA_HASH) + ") select distinct " + quote(dimKey) + ", " + quote(BASE_COLUMNS) + ", EFF_TS, EXP_TS, " + quote(RECORD_KEY_HASH) + ", " + quote(RECORD_CHANGE_HASH) + ", " + quote(RECORD_DATA_HASH) + " from " + tbl(X4);

			// Two versions with equal changeTs give the earlier one an EXP_TS equal to its EFF_TS
			// at second precision, so such zero-length versions are removed during cleanup.
			Dim_Remove_Duplicates = "delete from "+ outputMeta.getTablePath() + " where TO_CHAR("+ quote(effTs) +", " + DATEFORMAT + ") = TO_CHAR("+ quote(expTs) +", " + DATEFORMAT + ")";

			// The X1 count decides the path: zero means nothing to apply and leaves X2 to X4
			// uncreated. Each later step stops the run on its first failed statement.
			if(!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, X1_CR)) { return MaestroState.FAILED; }
			rowCount = Long.parseLong(jdbcConnection.getQueryTuple("select count(*) from " + tbl(X1)));
			if(rowCount == 0) {
				dbLogInfo("No changes detected");
			} else {
				if(!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, X2_CR)) { return MaestroState.FAILED; }
				if(!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, X2_Update)) { return MaestroState.FAILED; }
				if(!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, X3_CR)) { return MaestroState.FAILED; }
				if(!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, X3_Insert)) { return MaestroState.FAILED; }
				if(!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, X3_Delete)) { return MaestroState.FAILED; }
				if(!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, X4_CR)) { return MaestroState.FAILED; }
				// Dim_Delete and Dim_Insert run together against the target catalog, while the staging
				// steps run against the MPP catalog.
				if(!jdbcConnection.executeQueriesInTransaction(this, outputMeta.catalogName, Dim_Delete, Dim_Insert)) { return MaestroState.FAILED; }
			}
			return MaestroState.COMPLETE;
		} catch(Exception e) {
			e.printStackTrace();
			dbLogError(e);
			return MaestroState.FAILED;
		} finally {
			// Releases the connection on every path, including early FAILED returns and
			// exceptions.
			Helper.unlock(jdbcConnection);
		}
	}

	/**
	 * Hash distribution clause for the dialects that support it; other job types get an empty
	 * string and the database default.
	 */
	String getDistribute(String column) {
		if( this.job.jobType == JobTypes.NETEZZA) {
			return " DISTRIBUTE ON (" + quote(column) + ")";
		} else if(this.job.jobType == JobTypes.GREENPLUM) {
			return " DISTRIBUTED BY (" + quote(column) + ")";
		} else if(this.job.jobType == JobTypes.YELLOWBRICK) {
			return " DISTRIBUTE ON (" + quote(column) + ")";
		}
		return "";
	}
    
	/**
	 * Random distribution for staging tables that are not joined on one column; on Greenplum it
	 * also requests append-optimized columnar storage.
	 */
	String getRandDist() {
		if( this.job.jobType == JobTypes.NETEZZA) {
			return " DISTRIBUTE ON RANDOM";
		} else if(this.job.jobType == JobTypes.GREENPLUM) {
			return " WITH (appendoptimized=true, orientation=column) DISTRIBUTED RANDOMLY";
		}
		return "";
	}

	/**
	 * Sort or cluster clause for Netezza and Yellowbrick; empty for other job types.
	 */
	String getOrganize(String column) {
		if( this.job.jobType == JobTypes.NETEZZA) {
			return " ORGANIZE ON (" + quote(column) + ")";
		} else if(this.job.jobType == JobTypes.YELLOWBRICK) {
			return " CLUSTER ON (" + quote(column) + ")";
		} 
		return "";
	}

	/**
	 * Removes zero-length versions, then drops the staging tables. Errors in that block are
	 * swallowed so that outputMeta.cleanDatabaseObjects still runs, and its result becomes the
	 * return value.
	 */
	public boolean runCleanup() {
		try {
			jdbcConnection = getMppConnection();
			jdbcConnection.executeQueryIgnore(this, outputMeta.catalogName,Dim_Remove_Duplicates);
			jdbcConnection.dropTable(this, tbl(X1));
			if(rowCount > 0) {
				jdbcConnection.dropTable(this, tbl(X4));
				jdbcConnection.dropTable(this, tbl(X3));
				jdbcConnection. dropTable(this, tbl(X2));
				jdbcConnection. dropTable(this, tbl(X1));
			}
		} catch(Exception e) {

		} finally {
			Helper.unlock(jdbcConnection);
		}
		try {
			return outputMeta.cleanDatabaseObjects(this);

		} catch(Exception e) {
      dbLogError(e);
      return false;
    }
	}

	/**
	 * Joins the quoted names with commas and no spaces; an empty list gives an empty string.
	 */
	String quote(List<String> column_s) {
		String output = "";
		for(String data : column_s) {
			if(output.length()>0) {
				output =  output + "," + quote(data);
			} else {
				output = quote(data);
			}
		}
		return output;
	}

	/**
	 * Trims before quoting so stray spaces in the configured names do not end up inside quoted
	 * identifiers.
	 */
	String quote(String column) {
		return outputMeta.quote(column.trim());
	}

	String quoteAlias(List<String> column_s, String alias) {
		String output = "";
		for(String data : column_s) {
			if(output.length()>0) {
				output =  output + "," + quoteAlias(data, alias);
			} else {
				output = quoteAlias(data, alias);
			}
		}
		return output;
	}

	String quoteAlias(String column, String alias) {
		return alias + "." + outputMeta.quote(column.trim());
	}

	/**
	 * isquote decides whether the column name is passed through the target's identifier quoting
	 * before it replaces $ARG.
	 */
	String hashSingleAlias(String column, String alias, boolean isquote) {
		if(isquote) {
			return HASHEXPRESSION.replace("$HASH_TEMPLATE", HASHTEMPLATE).replace("$HASH_RETURNS", RETURNS).replace("$ARG", alias + "." + quote(column));
		} else {
			return HASHEXPRESSION.replace("$HASH_TEMPLATE", HASHTEMPLATE).replace("$HASH_RETURNS", RETURNS).replace("$ARG", alias + "." + column);
		}
	}

	/**
	 * Builds H(H(A."C1")||H(A."C2")) for columns C1 and C2. It must keep the same shape as
	 * hashList, because the X1 join compares its result with the RECORD_CHANGE_HASH values that X2
	 * stored through hashList.
	 */
	String hashListAlias(List<String>columnsList, String alias) {
		String output = "";
		for(String column : columnsList) {
			if(output.length()>0) {
				output = output + "||" +  hashSingleAlias(column, alias, true);
			} else {
				output =  hashSingleAlias(column, alias, true);
			}
		}
		return hashSingle(output, false); //must be false... so not to quote.. since this is single vs single (double-hash)
	}

	String hashSingle(String column, boolean isquote) {
		if(isquote) {
			return HASHEXPRESSION.replace("$HASH_TEMPLATE", HASHTEMPLATE).replace("$HASH_RETURNS", RETURNS).replace("$ARG", quote(column));
		} else {
			return HASHEXPRESSION.replace("$HASH_TEMPLATE", HASHTEMPLATE).replace("$HASH_RETURNS", RETURNS).replace("$ARG", column);
		}
	}

	/**
	 * With the two hash column names this yields H(H("RECORD_KEY_HASH")||H("RECORD_CHANGE_HASH")),
	 * the row's data hash.
	 */
	String hashDouble(String column1, String column2) {
		List<String> columns = new ArrayList<>();
		columns.add(column1);
		columns.add(column2);
		return hashList(columns);
	}

	/**
	 * Hashes each quoted column, concatenates the results with ||, then hashes the concatenation
	 * as an unquoted expression.
	 */
	String hashList(List<String>columnsList) {
		String output = "";
		for(String column : columnsList) {
			if(output.length()>0) {
				output = output + "||" + hashSingle(column, true);
			} else {
				output = hashSingle(column, true);
			}
		}
		return hashSingle(output, false); //must be false... so not to quote.. since this is single vs single (double-hash)
	}

	/**
	 * mppSchema and jdbcConnection are set in executeDerivative, so this is only usable after that
	 * has obtained the connection.
	 */
	String tbl(String tableName) {
		// these targets need the catalog-qualified name
		if(this.job.jobType == JobTypes.NETEZZA || this.job.jobType == JobTypes.SNOWFLAKE || this.job.jobType == JobTypes.YELLOWBRICK) {
			return quote(jdbcConnection.mppCatalog) + "." + quote(jdbcConnection.mppSchema) + "." + quote(tableName);
		} else {
			return quote(mppSchema) + "." + quote(tableName);
		}
	}

	/**
	 * Returns the first isMatch column in XML order, or null when none is flagged; callers put
	 * this column in the SQL they build.
	 */
	String getFirstKey() {
		for(ScdColumn c : this.scdColumnsList) {
			if(c.isMatch) {
				return c.columnName;
			}
		}
		return null;
	}

	/**
	 * Lists every source column prefixed by the alias; it returns null instead of an empty string
	 * when the source has no columns.
	 */
	String getJoinAliasColumns(BaseMeta source, String ALIAS) {
		String strColumns = "";
		for(int i = 0; i < source.columnsList.size(); i++) {
			if(strColumns.length() == 0) {
				strColumns = ALIAS + "." + quote(source.columnsList.get(i).columnName);
			} else {
				strColumns = strColumns + ", " + ALIAS + "." + quote(source.columnsList.get(i).columnName);
			}
		}
		if(strColumns.length()== 0) {
			return null;
		} else {
			return strColumns;
		}
	}

	/**
	 * The text ends inside the ON clause with the match-column equalities, so callers can append
	 * more join conditions and then their own WHERE clause.
	 */
	String getDeltaSelect( BaseMeta source, BaseMeta target ) {
		String output = "SELECT " + getJoinAliasColumns(srcMeta1, "A") + " FROM " + source.getTablePath() + " A "
							+ "LEFT JOIN " + target.getTablePath() + " B ON";
		int keyColCount = 0;
		for(ScdColumn c : this.scdColumnsList) {
			if(c.isMatch) {
				if(keyColCount == 0) {
					output = output + " A." + quote(c.columnName) + " = B." + quote(c.columnName);
				} else {
					output = output + " AND A." + quote(c.columnName) + " = B." + quote(c.columnName);
				}
				keyColCount++;
			}
		}
		return output;
	}

}
