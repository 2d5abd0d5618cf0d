/*
 * Runs a type 2 slowly changing dimension load on ClickHouse, driven by step XML.
 * initializeDerivative reads the table names and per-column roles into lists, and
 * executeDerivative must run after it because it builds SQL from those lists. executeDerivative
 * stages source rows with MD5 hashes, keeps only rows not yet in history through a view, and
 * appends them to a history table. It then derives effective and expiration times in a second view
 * and syncs the target table to that view. The helpers below quote names, build hash expressions
 * and resolve scratch table paths.
 */
package org.ixveria.engine.steps.clickhouse.core;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.engine.metadata.ScdColumn;
import org.ixveria.engine.steps.general.core.GeneralSQLTransformer;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CHSCD2 extends BaseStep {

	String mppSchema = "";
	BaseMeta srcMeta1 = null;
	JdbcConnection jdbcConnection = null;
	public String catalog;
	public String schema;
	public String scdTable;
	public String dimKey;
	public String effTs;
	public String expTs;
	public String changeTs;
	public String scdOrderExpression = "";
	boolean useWatermark = false;
	boolean useTxidFilter = false;

	List<ScdColumn> scdColumnsList = null;

	/**
	 * HIGHDATE is the quoted literal used as the expiration of the newest version of each key in
	 * the scd2 view; HIGHYEAR also appears in log text.
	 */
	String HIGHYEAR = "2099";
	String HIGHDATE = "'" + HIGHYEAR + "-12-31 23:59:59'";
	String KEYOFFSET_UNUSED = "0";
	/**
	 * In executeDerivative this value is only written to the log; dimension keys are computed with
	 * sipHash64 of the data hash instead.
	 */
	String INITIAL_KEY_VALUE = "100001";
	String H_HIST; // scd table
	String H_HIST_LOADER; // scratch scd load table
	String H_HIST_LOADER_V; // final filter output
	/**
	 * Holds the rows appended to history in this run; it is rebuilt from H_HIST_LOADER_V each
	 * time.
	 */
	String H_HIST_LOADER_DELTA;
	/**
	 * View over all of H_HIST that derives effTs and expTs; the target table is synced to it.
	 */
	String H_HIST_LOADER_V_SCD2;

	List<String> BASE_COLUMNS = null;// columns given by data originator | maps to match, change and ignore columns
	List<String> KEY_COLUMNS = null; // columns marked as a primary key/ match type
	List<String> KEY_CHANGE_COLUMNS = null; // match plus change type columns
	List<String> CHANGE_COLUMNS = null; // columns to identify as change
	List<String> IGNORE_COLUMNS = null; // columns marked as ignore
	/**
	 * The key hash covers match columns, the change hash covers change columns, and the data hash
	 * covers both, in the order the columns appear in the XML.
	 */
	String RECORD_KEY_HASH = "RECORD_KEY_HASH";
	String RECORD_CHANGE_HASH = "RECORD_CHANGE_HASH";
	String RECORD_DATA_HASH = "RECORD_DATA_HASH";

	/**
	 * Set twice in executeDerivative, first to the staged count and then to the delta count;
	 * runCleanup reads the last value.
	 */
	long rowCount = 0;// total count in the final source data set

	/**
	 * False joins staged rows only against the latest version of each key hash; true joins against
	 * every stored version.
	 */
	boolean compareAgainstHistory = false;
	/**
	 * Filled from max(changeTs) of the history table, or 1970-01-01 when history is empty.
	 */
	String changeTsWatermarkValue = ""; // setup below using target table using this value

	public CHSCD2(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	/**
	 * Lists are recreated here, so calling it again does not duplicate columns. Optional settings
	 * have their own try blocks and fall back to defaults; any other exception makes the method
	 * return false.
	 */
	@Override
	public boolean initializeDerivative() {
		try {
			// INSTANTIATE OBJECTS
			BASE_COLUMNS = new ArrayList<String>();
			KEY_COLUMNS = new ArrayList<String>();
			CHANGE_COLUMNS = new ArrayList<String>();
			IGNORE_COLUMNS = new ArrayList<String>();
			KEY_CHANGE_COLUMNS = new ArrayList<String>();
			scdColumnsList = new ArrayList<ScdColumn>();

			// Main Specification
			catalog = getValue("catalog", stepDetailElement);
			schema = getValue("schema", stepDetailElement);
			scdTable = getValue("scdTable", stepDetailElement);
			dimKey = getValue("dimKey", stepDetailElement);
			effTs = getValue("effTs", stepDetailElement);
			expTs = getValue("expTs", stepDetailElement);
			changeTs = getValue("changeTs", stepDetailElement);
			try {
				// May be empty here; executeDerivative replaces an empty value with changeTs
				// descending.
				scdOrderExpression = getValue("scdOrderExpression", stepDetailElement);
			} catch (Exception e1) {
				scdOrderExpression = "";
			}

			// Not wrapped like its neighbours, so an exception while reading it ends
			// initialization with false.
			useWatermark = Helper.isTrue(getValue("useWatermark", stepDetailElement));

			try {
				compareAgainstHistory = Helper.isTrue(getValue("compareAgainstHistory", stepDetailElement));
			} catch (Exception e1) {
				compareAgainstHistory = false;
			}

			try {
				useTxidFilter = Helper.isTrue(getValue("useTxidFilter", stepDetailElement));
			} catch (Exception e1) {
				useTxidFilter = false;
			}

			// Advanced Option
			try {
				INITIAL_KEY_VALUE = getValue("INITIAL_KEY_VALUE", stepDetailElement);
			} catch (Exception e1) {
				// use default specified values below...
			}

			// Covers an element that exists but is blank, which the catch above does not.
			if (Helper.isNullOrEmptyStr(INITIAL_KEY_VALUE)) {
				INITIAL_KEY_VALUE = "100001";
			}

			// One column can fall into several lists. For example, id(match), name(change) and
			// note(ignore) give KEY [id], CHANGE [name], KEY_CHANGE [id,name], IGNORE [note], and
			// BASE with all three.
			NodeList scdColumnNodeList = stepDetailElement.getElementsByTagName("scdColumn");
			for (int i = 0; i < scdColumnNodeList.getLength(); i++) {
				Node scdColumnNode = scdColumnNodeList.item(i);
				ScdColumn scdColumn = new ScdColumn(getValue("columnName", scdColumnNode),
						getValue("dataType", scdColumnNode), Helper.isTrue(getValue("isMatch", scdColumnNode)),
						Helper.isTrue(getValue("isChange", scdColumnNode)),
						Helper.isTrue(getValue("isIgnore", scdColumnNode)));

				scdColumnsList.add(scdColumn);
				BASE_COLUMNS.add(scdColumn.columnName);

				if (scdColumn.isMatch) {
					this.KEY_COLUMNS.add(scdColumn.columnName);
					this.KEY_CHANGE_COLUMNS.add(scdColumn.columnName);
				}

				if (scdColumn.isChange) {
					this.CHANGE_COLUMNS.add(scdColumn.columnName);
					this.KEY_CHANGE_COLUMNS.add(scdColumn.columnName);
				}

				if (scdColumn.isIgnore) {
					this.IGNORE_COLUMNS.add(scdColumn.columnName);
				}

			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Holds a condition such as a quoted ELTM_TXID > 500, where 500 is the target's current
	 * maximum.
	 */
	String defaultFilter = null;// only populate if is using optimizer and have a previous value

	/**
	 * Each return path, including exceptions, passes through the finally block that unlocks the
	 * connection.
	 */
	@Override
	public MaestroState executeDerivative() {
		try {
			jdbcConnection = getMppConnection();
			mppSchema = jdbcConnection.mppSchema;

			// Pointing outputMeta at the target first makes its getColumn, getTablePath and quote
			// refer to the target table.
			outputMeta.catalogName = catalog;
			outputMeta.schemaName = schema;
			outputMeta.tableOrViewName = scdTable;

			srcMeta1 = getInputMeta1();

			// look up the ELTM_TXID column on both source and target
			Column srcColumn = srcMeta1.getColumn(Helper.ELTM_TXID);
			Column tgtColumn = outputMeta.getColumn(Helper.ELTM_TXID);

			if (!compareAgainstHistory) {
				this.dbLogInfo("SCD will compare incoming change columns against LAST VERSION (rows that have expiration date of year "
						+ HIGHYEAR + ") from target scd table");
			} else {
				this.dbLogInfo("SCD will compare incoming change columns against ALL VERSIONS from target scd table");
			}

			this.quote("");

			// Runs only when both source and target have ELTM_TXID. The target maximum is placed
			// unquoted into the filter, and an empty target yields no filter.
			if (useTxidFilter) {
				this.dbLogInfo("Checking optimizer for " + Helper.ELTM_TXID);
				if (srcColumn != null && tgtColumn != null) {
					// means both sides have the column
					// get target side watermark value
					String target_wm_query = "select max(" + quote(tgtColumn.columnName) + ") from "
							+ outputMeta.getTablePath();
					jdbcConnection.connect(this, jdbcConnection.mppCatalog);
					String target_wm_value = jdbcConnection.getQueryTupleString(target_wm_query);
					if (Helper.isNullOrEmptyStr(target_wm_value)) {
						// target is empty no filter requested..
						this.defaultFilter = null;
					} else {
						// also initiate the filter rule
						this.defaultFilter = quote(srcColumn.columnName) + " > " + target_wm_value;
					}

					this.dbLogInfo(
							"Optimizing using ELTM_TXID, Value: " + target_wm_value + ", Filter: " + this.defaultFilter);
					if (!Helper.isNullOrEmptyStr(this.defaultFilter)) {
						BaseStep provider = getSourceStep1();
						// Only a GeneralSQLTransformer source is asked to rematerialize with the
						// filter; other source steps are read unfiltered.
						if (provider instanceof GeneralSQLTransformer) {
							GeneralSQLTransformer t1 = (GeneralSQLTransformer) provider;
							t1.runPostFilterMaterialize(this, new String[] { Helper.ELTM_TXID }, this.defaultFilter);
						}
					}
				} else {
					this.dbLogInfo("ELTM_TXID optimizer is off");
				}
			} else {
				this.dbLogInfo("ELTM_TXID optimizer is off");
			}

			// Fails when there is no input meta or the meta reports itself empty.
			if (srcMeta1 == null) {
				this.dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}

			if (srcMeta1.isEmpty()) {
				this.dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}

			jdbcConnection.connect(this, outputMeta.catalogName);

			// For schema Sales and table Customer this gives sales_customer_h, _v, _h_tmp,
			// _h_delta and _scd2, all placed by tbl.
			H_HIST = outputMeta.schemaName.toLowerCase() + "_" + outputMeta.tableOrViewName.toLowerCase() + "_h";
			H_HIST_LOADER_V = outputMeta.schemaName.toLowerCase() + "_" + outputMeta.tableOrViewName.toLowerCase()
					+ "_v";
			H_HIST_LOADER = outputMeta.schemaName.toLowerCase() + "_" + outputMeta.tableOrViewName.toLowerCase()
					+ "_h_tmp";
			H_HIST_LOADER_DELTA = outputMeta.schemaName.toLowerCase() + "_" + outputMeta.tableOrViewName.toLowerCase()
					+ "_h_delta";
			H_HIST_LOADER_V_SCD2 = outputMeta.schemaName.toLowerCase() + "_" + outputMeta.tableOrViewName.toLowerCase()
					+ "_scd2";

			dbLogInfo("Using HIGHDATE: " + HIGHYEAR);
			dbLogInfo("Using INITIAL_KEY_VALUE (if scd table is empty): " + INITIAL_KEY_VALUE);

			// create base tables if does not exists
			if (!jdbcConnection.mppTableExists(this, jdbcConnection.mppCatalog, jdbcConnection.mppSchema,
					H_HIST_LOADER)) {
				// where 1=0 copies only the source structure. The three hash columns are appended
				// in the same order that the insert below produces them.
				String H_HIST_LOADER_SQL = "create table " + tbl(H_HIST_LOADER) + " " + getPreDist(quote(RECORD_DATA_HASH))
						+ " AS SELECT *, ''::String as " + quote(RECORD_KEY_HASH) + ", ''::String as  "
						+ quote(RECORD_CHANGE_HASH) + ", ''::String as " + quote(RECORD_DATA_HASH) + " FROM "
						+ srcMeta1.getTablePath() + " where 1=0";

				if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, H_HIST_LOADER_SQL)) {
					return MaestroState.FAILED;
				}
			}

			// create table if does not exists
			if (!jdbcConnection.mppTableExists(this, jdbcConnection.mppCatalog, jdbcConnection.mppSchema, H_HIST)) {
				// dimKey is added as the last column. Later inserts use select *, so the delta
				// view must yield the same column order.
				String H_HIST_SQL = "create table " + tbl(H_HIST) + " " + getPreDist(quote(RECORD_KEY_HASH))
						+ " AS SELECT *, ''::String as " + quote(RECORD_KEY_HASH) + ", ''::String as  "
						+ quote(RECORD_CHANGE_HASH) + ", ''::String as " + quote(RECORD_DATA_HASH) + ", 0::Int64 as "
						+ quote(this.dimKey) + " FROM " + srcMeta1.getTablePath() + " where 1=0";

				if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, H_HIST_SQL)) {
					return MaestroState.FAILED;
				}
			}

			// load delta 1
			if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog,
					"truncate table " + tbl(H_HIST_LOADER))) {
				// The staging table is truncated so that it holds only this run's rows.
				return MaestroState.FAILED;
			}

			String H_HIST_LOADER_INSERT = "insert into " + tbl(H_HIST_LOADER) + " select *, "
					+ hashList(KEY_COLUMNS) + " AS " + quote(RECORD_KEY_HASH) + ", " + hashList(CHANGE_COLUMNS)
					+ " AS " + quote(RECORD_CHANGE_HASH) + ", " + hashList(KEY_CHANGE_COLUMNS) + " AS " + quote(RECORD_DATA_HASH)
					+ " from " + srcMeta1.getTablePath();

			// run a filter on the H_HIST_LOADER using the change_ts column in the source
			// find the maximum value of current change_ts timestamp, if null then use 1970
			if (useWatermark) {
				changeTsWatermarkValue = jdbcConnection.getQueryTuple("select coalesce(max(" + quote(changeTs)
						+ "::Nullable(DateTime)), '1970-01-01'::DateTime) from " + tbl(H_HIST));
				dbLogInfo(
						"Using Watermark Filter: " + this.changeTs + " >= " + this.changeTsWatermarkValue);
				H_HIST_LOADER_INSERT += " where " + quote(this.changeTs) + " >= " + "'"
						+ this.changeTsWatermarkValue + "'::DateTime";
			}

			// execute the load to tmp table after...
			if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog,
					H_HIST_LOADER_INSERT + "\n settings max_memory_usage=8589934592")) {
				return MaestroState.FAILED;
			}

			rowCount = jdbcConnection.getQueryTupleLong("select count(*) from " + tbl(H_HIST_LOADER));

			// With nothing staged, the step ends COMPLETE and leaves history and the target
			// untouched.
			if (rowCount <= 0) {
				this.dbLogInfo("Delta 1 record count: " + rowCount + ", Skipping with complete status");
				return MaestroState.COMPLETE;
			} else {
				this.dbLogInfo("Delta 1 record count: " + rowCount);
			}

			// default order by expression
			if (Helper.isNullOrEmptyStr(scdOrderExpression)) {
				// With this default, the latest changeTs wins inside each data hash partition.
				scdOrderExpression = quote(changeTs) + "desc";
			}

			// select using row_number and only pick rows with max = 1
			// this is a dedupe based on coding order of columns.. This also acts as a
			// dedupe technique when rows arrive duplicated
			// that is why we also removed existing rows but also those that are exact
			// duplicated by data columns
			String selectColumnsWithHashAndDimKeys = srcMeta1.getColumns_CSV_QUOTED() + ", " + quote(RECORD_KEY_HASH)
					+ ", " + quote(RECORD_CHANGE_HASH) + ", " + quote(RECORD_DATA_HASH) + ", " + quote(dimKey);
			// final SCD Final Rows Filter Preview View
			String H_HIST_LOADER_V_SQL = "create or replace view " + tbl(H_HIST_LOADER_V)
					+ " as select " + selectColumnsWithHashAndDimKeys + " from (select a.*, "
					+ "sipHash64(" + quote(RECORD_DATA_HASH) + ")::Int64 as " + quote(dimKey)
					+ ", row_number() over (partition by " + quote(RECORD_DATA_HASH) + " order by "
					+ scdOrderExpression + ") as eltm_rec_version_number from "
					+ tbl(H_HIST_LOADER) + " a left join "
					+ (compareAgainstHistory ? tbl(H_HIST)
							: "(select " + quote(RECORD_DATA_HASH) + " from " + tbl(H_HIST) + " order by "
									+ quote(changeTs) + " desc limit 1 by " + quote(RECORD_KEY_HASH) + ")")
					+ " b on a." + quote(RECORD_DATA_HASH)
					+ " = b." + quote(RECORD_DATA_HASH) + " where b." + quote(RECORD_DATA_HASH)
					+ " is null or empty(b." + quote(RECORD_DATA_HASH) + ") ) where eltm_rec_version_number = 1";

			if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, H_HIST_LOADER_V_SQL)) {
				return MaestroState.FAILED;
			}

			// final rows that will be inserted into FULL HISTORY
			String H_HIST_LOADER_DELTA_SQL = "create table " + tbl(H_HIST_LOADER_DELTA) + " "
					+ getPreDist(quote(dimKey)) + " AS SELECT * FROM "
					+ tbl(H_HIST_LOADER_V);

			// Created from the view on the first run; on later runs it is truncated and refilled.
			if (!jdbcConnection.mppTableExists(this, jdbcConnection.mppCatalog, jdbcConnection.mppSchema,
					H_HIST_LOADER_DELTA)) {
				if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, H_HIST_LOADER_DELTA_SQL)) {
					return MaestroState.FAILED;
				}
			} else {
				if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog,
						"truncate table " + tbl(H_HIST_LOADER_DELTA))) {
					return MaestroState.FAILED;
				}
				if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog,
						"insert into " + tbl(H_HIST_LOADER_DELTA) + " select * from "
								+ tbl(H_HIST_LOADER_V))) {
					return MaestroState.FAILED;
				}
			}

			rowCount = jdbcConnection.getQueryTupleLong("select count(*) from " + tbl(H_HIST_LOADER_DELTA));

			// When every staged row already exists in history, the step ends without touching
			// history or the target.
			if (rowCount <= 0) {
				this.dbLogInfo("Delta 2 record count: " + rowCount + ", Skipping with complete status");
				return MaestroState.COMPLETE;
			}


			// INSERT CHANGE HISTORY | assumes target structure will always have same types of
			// columns all the time by design
			String insertToHistorySQL = "insert into " + tbl(H_HIST) + " select * from "
					+ tbl(H_HIST_LOADER_DELTA);
			if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, insertToHistorySQL)) {
				return MaestroState.FAILED;
			}

			// rowCount here is the delta count, not the staged count.
			this.addMetrics(H_HIST_LOADER_DELTA, MetricsType.Rows_Inserted, rowCount);

			// scd2 view over the full history, expiration taken from the next version via leadInFrame
			String H_HIST_LOADER_V_SCD2_SQL = "create or replace view "
					+ tbl(H_HIST_LOADER_V_SCD2) + " as select "
					+ quote(dimKey) + ", " + quote(BASE_COLUMNS) + ", " + quote(changeTs) + " as "
					+ quote(effTs) + ", " + " coalesce(leadInFrame(" + quote(changeTs) + "::Nullable(DateTime)) over (partition by "
					+ quote(RECORD_KEY_HASH) + " order by " + quote(changeTs)
					+ " ROWS BETWEEN UNBOUNDED PRECEDING AND UNBOUNDED FOLLOWING), " + HIGHDATE + "::DateTime) as " + quote(expTs) + ", "
					+ quote(RECORD_KEY_HASH) + ", " + quote(RECORD_CHANGE_HASH) + ", "
					+ quote(RECORD_DATA_HASH) + " from " + tbl(H_HIST);

			if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, H_HIST_LOADER_V_SCD2_SQL)) {
				return MaestroState.FAILED;
			}

			// The delete runs before the insert. A row (k, t1, 2099) that now has a successor is
			// removed, and the view's (k, t1, t2) is inserted. The insert selects a.*, so the
			// target's column order must match the view's select list.
			String deleteKeysSQL = "alter table " + outputMeta.getTablePath() + " delete where ("
					+ quote(dimKey) + ", " + quote(effTs) + ", " + quote(expTs) + ") not in (select "
					+ quote(dimKey) + ", " + quote(effTs) + ", " + quote(expTs) + " from "
					+ tbl(H_HIST_LOADER_V_SCD2) + ")";
			String insertKeysSQL = "insert into " + outputMeta.getTablePath() + " select a.* from "
					+ tbl(H_HIST_LOADER_V_SCD2) + " a where (" + quote(dimKey) + ", " + quote(effTs)
					+ ", " + quote(expTs) + ") not in (select " + quote(dimKey) + ", " + quote(effTs)
					+ ", " + quote(expTs) + " from " + outputMeta.getTablePath() + ")";

			if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, deleteKeysSQL)) {
				return MaestroState.FAILED;
			}

			if (!jdbcConnection.executeQuery(this, jdbcConnection.mppCatalog, insertKeysSQL)) {
				return MaestroState.FAILED;
			}

			return MaestroState.COMPLETE;

		} catch (Exception e) {
			e.printStackTrace();
			dbLogError(e);
			return MaestroState.FAILED;
		} finally {
			Helper.unlock(jdbcConnection);
		}
	}

	/**
	 * Produces the MergeTree engine clause, with the given expression as the sort key.
	 */
	String getPreDist(String column_names_csv)
	{
		return "ENGINE = MergeTree ORDER BY (" + column_names_csv + ")";
	}

	@Override
	public boolean runCleanup() {
		try {
			jdbcConnection = getMppConnection();
			if (rowCount > 0) {
			}
		} catch (Exception e) {

		} finally {
			Helper.unlock(jdbcConnection);
		}

		try {
			return outputMeta.cleanDatabaseObjects(this);
		} catch (Exception e) {
			dbLogError(e);
			return false;
		}
	}

	/**
	 * Comma-joins the quoted names without spaces, so [a,b] becomes quote(a),quote(b).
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
	 * Trims the name before outputMeta quotes it.
	 */
	String quote(String column) {
		return this.outputMeta.quote(column.trim());
	}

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

	/**
	 * For alias A and column id this returns A. followed by the quoted id.
	 */
	String quoteAlias(String column, String alias) {
		return alias + "." + this.outputMeta.quote(column.trim());
	}

	/**
	 * Nulls become '-', so a null and a literal '-' contribute the same text to a hash.
	 */
	String getConcatExpression(String column, boolean isquote) {
		if (isquote) {
			return "case when isNull(" + quote(column) + ") then '-' else " + quote(column) + "::String end";
		} else {
			return "case when isNull(" + column + ") then '-' else " + column + "::String end";
		}
	}

	/**
	 * Values are joined with no separator, so a,bc and ab,c produce the same MD5 input.
	 */
	String hashList(List<String> columnsList) {

		String output = "";
		for (String column : columnsList) {
			if (output.length() > 0) {
				output += " || " + getConcatExpression(column, true);
			} else {
				output = getConcatExpression(column, true);
			}
		}

		// lower-case hex MD5 of the concatenated column values
		return "lower(Hex(MD5(" + output + ")))";
	}

	/**
	 * Three-part names are used for the NETEZZA, SNOWFLAKE and YELLOWBRICK job types. Other types
	 * use mppSchema, which is set only in executeDerivative.
	 */
	String tbl(String tableName) {
		if (job.jobType == JobTypes.NETEZZA
				|| job.jobType == JobTypes.SNOWFLAKE
				|| job.jobType == JobTypes.YELLOWBRICK) {
			return quote(jdbcConnection.mppCatalog) + "." + quote(jdbcConnection.mppSchema) + "." + quote(tableName);
		} else {
			return quote(mppSchema) + "." + quote(tableName);
		}
	}

	/**
	 * Returns the first match column in XML order, or null when none is marked.
	 */
	String getFirstKey() {
		for (ScdColumn c : scdColumnsList) {
			if (c.isMatch) {
				return c.columnName;
			}
		}

		return null;
	}

	/**
	 * Returns null rather than an empty string when the meta has no columns.
	 */
	String getJoinAliasColumns(BaseMeta source, String ALIAS) {
		String strColumns = "";
		for (int i = 0; i < source.columnsList.size(); i++) {
			if (strColumns.length() == 0)
				strColumns = ALIAS + "." + quote(source.columnsList.get(i).columnName);
			else
				strColumns += ", " + ALIAS + "." + quote(source.columnsList.get(i).columnName);
		}
		if (strColumns.length() == 0)
			return null;
		else
			return strColumns;
	}

	/**
	 * The select list comes from srcMeta1, while FROM uses source. Match columns id and region
	 * give ON A.id = B.id AND A.region = B.region.
	 */
	String getDeltaSelect(BaseMeta source, BaseMeta target) {
		String output = "SELECT " + getJoinAliasColumns(srcMeta1, "A") + " FROM " + source.getTablePath() + " A"
				+ " LEFT JOIN " + target.getTablePath() + " B" + " ON";
		int keyColCount = 0;
		for (ScdColumn c : scdColumnsList) {
			if (c.isMatch) {
				if (keyColCount == 0) {
					output += " A." + quote(c.columnName) + " = B." + quote(c.columnName);
				} else {
					output += " AND A." + quote(c.columnName) + " = B." + quote(c.columnName);
				}
				keyColCount++;
			}
		}

		return output;
	}

}
