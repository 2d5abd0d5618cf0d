/*
 * Stages rows from a JDBC or data source into a transient MergeTree table, loading each incoming
 * file on a parallel loader thread, then moves the staged rows into the target table.
 * initializeDerivative reads the step settings. parallelLoadInitialize then builds the transient
 * table, optionally truncates the target, creates the thread group and fills the shared column
 * lists. Next, parallelLoadStart dispatches one loader per file. executeDerivative checks the
 * group's exit status and calls merge, which either deletes matching keys and inserts or does a
 * plain insert. runCleanup then builds an optional key/value view and drops the transient objects,
 * while getDeltaExpression and getDeltaValue read the target's watermark for incremental
 * extraction.
 */
package org.ixveria.engine.steps.pipeline.core;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.ColumnMapper;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.parallel.steps.ParallelGroupNode;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.messaging.metadata.IntegratorColumn;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

public class JdbcTargetClickhouse extends BaseStep {
	/**
	 * Name used to fetch a pooled JdbcConnection in every method here; this default and the ones
	 * below are replaced by initializeDerivative.
	 */
	public String connection = "";
	public String catalog = "DEFAULT";
	public String schema = "ADMIN";
	public String table = "";
	/**
	 * Holds the keys read here: keep.temp, load.options, delta.watermark.query and
	 * delta.value.expression. It stays null until initializeDerivative succeeds, and runCleanup,
	 * getLoadCommand and the delta methods dereference it.
	 */
	AgentArg loadOptionsArg = null;
	/**
	 * Becomes the size of the ParallelGroupNode created in parallelLoadInitialize.
	 */
	int threads = 1;
	boolean truncate = false;

	/**
	 * Created only in parallelLoadInitialize; executeDerivative dereferences it, so initialization
	 * must run first.
	 */
	ParallelGroupNode parallelNodeGroup = null;
	/**
	 * Replaced with the connection's mppSchema; the staging table and view live there and in
	 * jc.mppCatalog, not in this.catalog.
	 */
	String tmpSchema = "ADMIN";
	/**
	 * Stays null until parallelLoadInitialize derives it from the connection, catalog, schema and
	 * table names.
	 */
	String tmpTableName = null;
	String tmpViewName = "dropme";

	int currentIndex = 0;
	/**
	 * Collects transit (source) columns and the target table's columns in assertTargetTable.
	 */
	ColumnMapper mapper = new ColumnMapper();
	/**
	 * Both CSVs are filled by assertTargetTable and used as column lists when no column links
	 * exist. targetColumns is also substring-tested by createFlattenedKeyValueView.
	 */
	String sourceColumns = "";
	String targetColumns = "";

	public JdbcTargetClickhouse(String stepType, int stepId, String stepName, Element stepElement, Job jobInput) {
		super(stepType, stepId, stepName, stepElement, jobInput);

	}

	// This can be used to derive the initialization parameters
	// Return true/false based on the success of the process
	@Override
	public boolean initializeDerivative() {
		// Every setting except truncate passes through getVarData. A threads value that parseInt
		// rejects throws, which is caught here and reported as false.
		try {
			connection = getVarData(getValue("connection", stepDetailElement));
			catalog = getVarData(getValue("catalog", stepDetailElement));
			schema = getVarData(getValue("schema", stepDetailElement));
			table = getVarData(getValue("table", stepDetailElement));
			threads = Integer.parseInt(getVarData(getValue("threads", stepDetailElement)));
			// truncate is tested on the raw value, without variable substitution.
			truncate = Helper.isTrue(getValue("truncate", stepDetailElement));
			loadOptionsArg = new AgentArg(getVarData(getValue("loadOptionsArg", stepDetailElement)));

			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	Long replicationID = 0l;
	Long replicationWatermark = 0l;

	@Override
	public MaestroState executeDerivative() {
		try {
			// A halt stops the loader nodes, but the exit status is still read below, so the merge
			// is skipped unless the group reports COMPLETE.
			if (hasParallelLoadIssues || haltRequested) {
				dbLogError("Terminating parallel loaders");
				parallelNodeGroup.haltNodes();
			}

			MaestroState state = parallelNodeGroup.getExitStatus();

			if (state != MaestroState.COMPLETE) {
				dbLogError("Error occured while loading");
				return MaestroState.FAILED;
			}

			dbLogInfo("Merging to target");

			// Only reached when every loader finished with COMPLETE; merge picks the key-based or
			// plain insert path.
			return merge();
		} catch (Exception e) {
			dbLogError(e);
			return MaestroState.FAILED;
		}
	}

	/**
	 * Runs only when the target's common-column CSV contains all five marker names. The test uses
	 * String.contains on the whole CSV, so it matches substrings rather than exact column names.
	 */
	boolean createFlattenedKeyValueView() {
		// internal cdc

		if (targetColumns.contains("_id") && targetColumns.contains("_keyName") && targetColumns.contains("_keyValue")
				&& targetColumns.contains("_keyType") && targetColumns.contains("_txId")) {
			// View is named after the target table with "_vf" appended and normalized by
			// Helper.getProperName.
			String wideViewName = Helper.getProperName(this.table + "_vf");
			JdbcConnection jc = null;
			try {
				info("Starting key pair widening process..");
				jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
				jc.connect(this, jc.mppCatalog);

				if (!targetColumns.contains("_txSeq")) {
					String alterDDL = "";
					this.dbLogInfo("Adding column: _txSeq");
					alterDDL = "ALTER TABLE " + Helper.getTablePathNQ(this, schema, table) + " ADD COLUMN IF NOT EXISTS _txSeq Nullable(Int64) DEFAULT 0";
				}

				// Any earlier version of the view is dropped before the CREATE OR REPLACE below.
				jc.executeQuery(this, jc.mppCatalog,
						"DROP VIEW IF EXISTS " + Helper.getTablePathNQ(this, schema, wideViewName));

				// Groups by _id so each entity becomes one row. Each distinct key name becomes its
				// own column, and MAX(_txId) keeps the latest transaction id.
				String selectPart = "CREATE OR REPLACE VIEW $viewname as\n" + 
							"SELECT _id\n" + 
							"$flattened, MAX(_txId) as _txId\n" +
							"from " + Helper.getTablePathNQ(this, schema, table) + "\n" + 
							"GROUP BY _id";

				String flattenedPart = "";

				// Key names are read live from the target table, so the view's columns follow
				// whatever keys are stored when cleanup runs.
				List<String> columns = jc.getQueryTupleList(jc.mppCatalog,
						"select distinct _keyName from " + Helper.getTablePathNQ(this, schema, table));
				for (String _keyName : columns) {
					// For a key name color this appends ", groupConcat('|')(case when _keyName =
					// 'color' then coalesce(_keyValue,'') end) as " plus the name returned by
					// getProperAttributeName. Several values for one _id are joined with '|'.
					flattenedPart = flattenedPart + ", groupConcat('|')" + "(case when _keyName = " + toStringLiteral(_keyName)
							+ " then coalesce(_keyValue,'') end) as " + Helper.getProperAttributeName(_keyName) + "\n";
				}

				// With no distinct key names, flattenedPart stays empty and the view holds only
				// _id and _txId.
				String viewDDL = selectPart.replace("$flattened", flattenedPart).replace("$viewname",
						Helper.getTablePathNQ(this, schema, wideViewName));

				jc.executeQuery(this, jc.mppCatalog, viewDDL);

				dbLogInfo("Flattened view created: " + Helper.getTablePathNQ(this, schema, wideViewName));
				return true;

			} catch (Exception e) {
				e.printStackTrace();
				// Failures only print the stack trace; runCleanup ignores this method's result, so
				// cleanup proceeds either way.
				return false;
			} finally {
				if (jc != null) {
					Helper.unlock(jc);
				}
			}
		} else {
			info("Skipping key pair widening process..");
		}
		// The skip path also returns false, so false does not by itself mean an error.
		return false;
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
	 * not doubled again; a\b'c becomes 'a\\b\'c'. A null argument becomes the text null via
	 * String.valueOf.
	 */
	private static String toStringLiteral(String value) {
		String text = String.valueOf(value);
		return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	@Override
	public boolean runCleanup() {
		// The flattened view is attempted before the keep.temp check, so it is built even when the
		// transient table is kept.
		createFlattenedKeyValueView();
		
		// check if transient table should be kept
		if (loadOptionsArg.isTrue("keep.temp")) {
			dbLogInfo("Transient table is not dropped: " + Helper.getTablePathNQ(this, tmpSchema, tmpTableName));
			return true;
		}

		JdbcConnection jc = null;
		try {
			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, jc.mppCatalog);

			// Both drops use IF EXISTS, so cleanup after a failed or partial initialization still
			// succeeds.
			jc.executeQuery(this, jc.mppCatalog, "DROP TABLE IF EXISTS " + Helper.getTablePathNQ(this, tmpSchema, tmpTableName));
			jc.executeQuery(this, jc.mppCatalog, "DROP VIEW IF EXISTS " + Helper.getTablePathNQ(this, tmpSchema, tmpViewName));

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (jc != null) {
				Helper.unlock(jc);
			}
		}
	}

	@Override
	public boolean parallelLoadInitialize(BaseStep senderStep) {
		JdbcConnection jc = null;
		try {
			// Only these two source types are accepted; handleEncodedColumns branches on the same
			// two to find the decode list.
			if ((senderStep instanceof JdbcSource) || (senderStep instanceof DataSource)) {
				// all good we support this type of source
			} else {
				dbLogError("Incompatible source step");
				return false;
			}

			// Later methods (DDL template, keys, delimiter, watermark) all read sourceStep, so it
			// must be set before anything below runs.
			this.sourceStep = senderStep;

			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, jc.mppCatalog);

			tmpSchema = jc.mppSchema;
			// For connection c1, catalog DEFAULT, schema ADMIN and table orders, the name is
			// volt_c1_DEFAULT_ADMIN_orders_thread_all, if getProperName leaves those parts
			// unchanged. The name is the same on every run for one target, so the drop below
			// clears leftovers from the previous run.
			tmpTableName = "volt_" + Helper.getProperName(connection) + "_" + Helper.getProperName(catalog) + "_"
					+ Helper.getProperName(schema) + "_" + Helper.getProperName(table) + "_thread_all";

			tmpTableName = tmpTableName.trim();
			// The view name is derived from the table name; handleEncodedColumns creates the view
			// during merge.
			tmpViewName = "v_" + tmpTableName;

			String ddl = getCreateTableDDLTemplate().replace("$TARGET", Helper.getTablePathNQ(this, tmpSchema, tmpTableName));

			// The drop is run through the ignore-silent variant, so a failure there does not stop
			// the step. A failed CREATE does abort initialization.
			jc.executeQueryIgnoreSilent(this, jc.mppCatalog, "DROP TABLE IF EXISTS " + Helper.getTablePathNQ(this, tmpSchema, tmpTableName), false);
			if (!jc.executeQuery(this, jc.mppCatalog, ddl)) {
				return false;
			}
			if (this.truncate) {
				// The truncate statement comes from the $QUERY_TRUNCATE variable with $TARGET
				// filled in and runs in this.catalog. A failure only aborts when the target table
				// exists, so a missing target counts as nothing to truncate.
				String truncTargetQuery = getVarData("$QUERY_TRUNCATE").replace("$TARGET", Helper.getTablePathNQ(this, this.schema, this.table));
				if (!jc.executeQuery(this, this.catalog, truncTargetQuery) && jc.mppTableExists(this, this.catalog, this.schema, this.table))
					return false;
			}

			// The thread group exists before assertTargetTable runs. If the assertion fails,
			// initialization still returns false.
			parallelNodeGroup = new ParallelGroupNode(this.threads);

			dbLogInfo("Loader initialized with " + this.threads + " parallel threads");

			// Creates the target if needed and fills sourceColumns and targetColumns, which both
			// merge paths depend on.
			if (!assertTargetTable()) {
				return false;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (jc != null) {
				Helper.unlock(jc);
			}
		}
		
	}

	@Override
	public synchronized boolean parallelLoadStart(BaseStep senderStep, Object dataObject) {
		if (hasParallelLoadIssues || haltRequested) {
			error("Step has load issues, setting haltRequested = true");
			// Flags the source as well, so producers stop sending new files once a load problem is
			// seen.
			this.sourceStep.haltRequested = true;
			this.haltRequested = true;
			return false;
		}

		if (dataObject instanceof File) {
			File f = (File) dataObject;

			JdbcTargetClickhouseLoaderThread node = new JdbcTargetClickhouseLoaderThread(this,
					"Load." + f.getName(), f);

			// If the group does not start the node, the result of the loader's silentAction()
			// becomes this call's result.
			if (!parallelNodeGroup.addNodeStart(node)) {
				return node.silentAction();
			} else {
				return true;
			}
		} else {
			dbLogError("Incompatible object type received");
			return false;
		}
	}

	/**
	 * Returns 0 both for an empty result and for any exception, so a 0 cannot tell an empty table
	 * from a failed query.
	 */
	public long getTargetTableRowCount() {
		JdbcConnection jc = null;

		try {
			jc = PG.jdbcConnectionManager.getJdbcConnection(this.connection);
			jc.connect(this, this.catalog);

			String output = jc.getQueryTupleIgnore(this.catalog, "SELECT COUNT(*) FROM " + Helper.getTablePathNQ(this, this.schema, this.table));

			if (Helper.isNullOrEmptyStr(output)) {
				return 0;
			} else {
				return Long.parseLong(output);
			}

		} catch (Exception e) {
			return 0;
		} finally {
			if (jc != null) {
				Helper.unlock(jc);
			}
		}

	}

	public String getLoadCommand(File filePath) {
		// Fills the load.options template. $LOCALFILE and $FILENAME both become the absolute file
		// path, $DELIMITER comes from the source step and $TARGET is the unquoted schema.table of
		// the staging table. getVarData then resolves any remaining variables.
		String options = loadOptionsArg.getArgValue("load.options").replace("$DELIMITER", this.sourceStep.getDelimiter())
				.replace("$LOCALFILE", filePath.getAbsolutePath()).replace("$FILENAME", filePath.getAbsolutePath())
				.replace("$TARGET", tmpSchema + "." + tmpTableName);

		return getVarData(options);
	}

	String getCreateTableDDLTemplate() {
		// The fallback sort key is the first transit column. That expression is always evaluated,
		// so transitMeta must have at least one column even when keys exist. allow_nullable_key
		// lets a nullable column serve as the ORDER BY key.
		String ddlTemplate = "CREATE TABLE $TARGET (" + transitMeta.getColumnsWithDataTypesCSV_QUOTED_KEYS_CH("", sourceStep.getKeysArray()) + ") ENGINE = MergeTree ORDER BY (" + transitMeta.columnsList.get(0).columnName + ") SETTINGS allow_nullable_key = 1";
		
		// order by needs to have a deterministic sorting
		if (sourceStep.getKeysArray().length > 0)
			ddlTemplate = "CREATE TABLE $TARGET (" + transitMeta.getColumnsWithDataTypesCSV_QUOTED_KEYS_CH("", sourceStep.getKeysArray()) + ") ENGINE = MergeTree ORDER BY (" + sourceStep.getKeysArray()[0] + ") SETTINGS allow_nullable_key = 1";

		// $TARGET is left in place so the same template can build both the staging table and the
		// target table.
		return ddlTemplate;
	}

	/**
	 * This does a basic check to ensure target table would exist and creates it if not.
	 * 
	 * @return true if desired table exists or if it has been successfully created
	 */
	boolean assertTargetTable() {

		// The existence check and CREATE run in this.catalog, and the target gets the same column
		// types and sort key as the staging table.
		JdbcConnection jc = null;
		try {

			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, catalog);

			// create table if not exists
			if (!jc.mppTableExists(this, this.catalog, this.schema, this.table)) {
				String ddl = getCreateTableDDLTemplate().replace("$TARGET",
						Helper.getTablePathNQ(this, this.schema, this.table));
				jc.executeQuery(this, this.catalog, ddl);
				dbLogInfo("Table created: " + Helper.getTablePathNQ(this, this.schema, this.table));
			}

			// asserting columns

			for (Column col : transitMeta.columnsList) {
				mapper.addSourceColumn(col);
			}

			// WHERE 1=0 returns no rows, so only the result metadata is used to learn the target's
			// column list.
			for (IntegratorColumn col : jc.getIntegratorColumnsFromQuery(this.catalog,
					"SELECT * FROM " + Helper.getTablePathNQ(this, this.schema, this.table) + " WHERE 1=0")) {
				mapper.addTargetColumn(col.getColumn());
			}

			// These CSVs are the column lists for inserts when no column links are configured.
			sourceColumns = mapper.getCommonColumnsSelectSourceCSV("");
			targetColumns = mapper.getCommonColumnsSelectTargetCSV("");

			return true;
		} catch (Exception e) {
			dbLogError("Assert failed", e);
			return false;
		} finally {
			if (jc != null)
				Helper.unlock(jc);
		}
	}

	// This step was designed for delta load and upsert operations, this method makes suitable decisions for the pathway
	MaestroState merge() throws Exception {
		// by default we assume there are key columns
		if (sourceStep.getKeys().trim().length() > 0) {
			// A non-blank key list, after trimming, selects delete-then-insert; otherwise all
			// staged rows are appended.
			return runDeltaMerge();
		} else {
			return runDirectMerge();
		}
	}

	/**
	 * Records whether the merge source view decodes any columns. Each merge path sets it through
	 * handleEncodedColumns, and runDeltaMerge uses it to choose view or table.
	 */
	boolean isEncodedNow = false;

	MaestroState runDirectMerge() throws Exception {
		JdbcConnection jc = null;
		try {
			info("Running insert");

			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, catalog);

			// When column links exist, their source side is refreshed against the staging table in
			// the mpp catalog and their target side against the target table. Their quoted CSVs
			// then replace the mapper's lists.
			if (columnLinkMapper.links.size() > 0) {
				dbLogInfo("runDirectMerge: Column link mapper is not empty");

				columnLinkMapper.updateSourceLinks(this, jc, jc.mppCatalog, tmpSchema, tmpTableName);
				columnLinkMapper.updateTargetLinks(this, jc, this.catalog, schema, table);

				// handleEncodedColumns must run before the insert, because the insert reads
				// tmpViewName, which that call drops and recreates.
				String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";

				// this also creates view on the fly
				isEncodedNow = handleEncodedColumns(jc);

				// reset mergeQuery for the actual work
				mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, this.schema, this.table))
						.replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, this.tmpSchema, this.tmpViewName))
						.replace("$TARGET_COLUMNS", columnLinkMapper.getTargetColumnsCSVQuoted(this))
						.replace("$SOURCE_COLUMNS", columnLinkMapper.getSourceColumnsCSVQuoted(this));

				if (!jc.executeQuery(this, this.catalog, mergeQuery)) {
					return MaestroState.FAILED;
				}

				return MaestroState.COMPLETE;
			} else {
				dbLogInfo("runDirectMerge: Column link mapper is empty");

				String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";

				// Same ordering need as the linked branch: the view the insert selects from is
				// created here.
				isEncodedNow = handleEncodedColumns(jc);

				mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, this.schema, this.table))
						.replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, this.tmpSchema, this.tmpViewName))
						.replace("$TARGET_COLUMNS", this.targetColumns).replace("$SOURCE_COLUMNS", this.sourceColumns);

				if (!jc.executeQuery(this, this.catalog, mergeQuery)) {
					return MaestroState.FAILED;
				}

				return MaestroState.COMPLETE;
			}
		} catch (Exception e) {
			dbLogError("Direct merge failed", e);
			return MaestroState.FAILED;
		} finally {
			if (jc != null) {
				Helper.unlock(jc);
			}
		}
	}

	/**
	 * Always drops the view first. It recreates it as a plain SELECT * and returns false, or with
	 * base64Decode on listed columns and returns true. For any other source type the view is not
	 * recreated and false is returned.
	 */
	boolean handleEncodedColumns(JdbcConnection jc) throws Exception {
		sourceStep.dbLogInfo("Checking for encoding formats..");
		jc.execute("DROP VIEW IF EXISTS " + Helper.getTablePathNQ(this, this.tmpSchema, this.tmpViewName));

		if (sourceStep instanceof JdbcSource) {
			JdbcSource src = (JdbcSource) sourceStep;
			if (src.decodeList.isEmpty()) {
				jc.execute("CREATE VIEW " + Helper.getTablePathNQ(this, this.tmpSchema, this.tmpViewName) + " AS SELECT * FROM "
						+ Helper.getTablePathNQ(this, this.tmpSchema, this.tmpTableName));
				return false;
			} else {
				String selectQuery = "";

				// Columns come from the staging table in the order the connection reports them.
				// With columns id and payload and a decode list holding payload, the view selects
				// id and base64Decode(payload) as payload, each name quoted by job.quote.
				for (Column c : jc.getMppColumnsFromTable(job.jobType.toString(), this.tmpSchema, this.tmpSchema, this.tmpTableName)) {
					if (selectQuery.isEmpty()) {
						if (Helper.listContains(src.decodeList, c.columnName)) {
							selectQuery = "base64Decode(" + job.quote(c.columnName) + ") as " + job.quote(c.columnName);
						} else {
							selectQuery = job.quote(c.columnName);
						}
					} else {
						if (Helper.listContains(src.decodeList, c.columnName)) {
							selectQuery = selectQuery + ", base64Decode(" + job.quote(c.columnName) + ") as " + job.quote(c.columnName);
						} else {
							selectQuery = selectQuery + ", " + job.quote(c.columnName);
						}
					}
				}
				
				jc.execute("CREATE VIEW " + Helper.getTablePathNQ(this, this.tmpSchema, this.tmpViewName) + " AS SELECT " + selectQuery + " FROM "
						+ Helper.getTablePathNQ(this, this.tmpSchema, this.tmpTableName));

				return true;
			}
		} else if (sourceStep instanceof DataSource) {
			DataSource src = (DataSource) sourceStep;
			if (src.decodeList.isEmpty()) {
				jc.execute("CREATE VIEW " + Helper.getTablePathNQ(this, this.tmpSchema, this.tmpViewName) + " AS SELECT * FROM "
						+ Helper.getTablePathNQ(this, this.tmpSchema, this.tmpTableName));
				return false;
			} else {
				String selectQuery = "";

				for (Column c : jc.getMppColumnsFromTable(job.jobType.toString(), this.tmpSchema, this.tmpSchema, this.tmpTableName)) {
					if (selectQuery.isEmpty()) {
						if (Helper.listContains(src.decodeList, c.columnName)) {
							selectQuery = "base64Decode(" + job.quote(c.columnName) + ") as " + job.quote(c.columnName);
						} else {
							selectQuery = job.quote(c.columnName);
						}
					} else {
						if (Helper.listContains(src.decodeList, c.columnName)) {
							selectQuery = selectQuery + ", base64Decode(" + job.quote(c.columnName) + ") as " + job.quote(c.columnName);
						} else {
							selectQuery = selectQuery + ", " + job.quote(c.columnName);
						}
					}
				}

				jc.execute("CREATE VIEW " + Helper.getTablePathNQ(this, this.tmpSchema, this.tmpViewName) + " AS SELECT " + selectQuery + " FROM "
						+ Helper.getTablePathNQ(this, this.tmpSchema, this.tmpTableName));

				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Turns the slash-separated key list into a comma list: id/region becomes id,region. Null or
	 * empty input gives null, and unlike the deprecated condition builder the keys are not
	 * trimmed.
	 */
	String splitKeys (String keys) {
		String output = "";
				
		if (Helper.isNullOrEmptyStr(keys))
			return null;
		
		String[] split = keys.split("/");
		
		for (String key:split) {
			if (output.length()==0) {
				output = key;
			} else {
				output = output + "," + key;
			}
		}
		
		
		return output;
	}
	MaestroState runDeltaMerge() throws Exception {
		// Truncation already emptied the target during initialization, so deleting matching keys
		// would find nothing and a plain insert is enough.
		if (this.truncate) {
			// when truncate is on, full refresh is a plain insert!!
			dbLogInfo("Truncate is ON, switching to direct insert");
			return runDirectMerge();
		}

		JdbcConnection jc = null;
		try {

			info("Running key based upsert");
			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, catalog);

			if (!columnLinkMapper.links.isEmpty()) {
				dbLogInfo("runDeltaMerge: Column link mapper is not empty");

				columnLinkMapper.updateSourceLinks(this, jc, jc.mppCatalog, tmpSchema, tmpTableName);
				columnLinkMapper.updateTargetLinks(this, jc, this.catalog, schema, table);

				// The view is rebuilt here, and isEncodedNow decides below whether the delete and
				// insert read the view or the raw staging table.
				isEncodedNow = handleEncodedColumns(jc);

				String deleteQuery = "ALTER TABLE $TARGET_TABLE DELETE WHERE EXISTS (SELECT 1 FROM $SOURCE_TABLE WHERE "
						+ columnLinkMapper.getEquiJoinKeysConditionTableAlias(sourceStep.getKeys().split("/"), this.table,
								this.tmpTableName)
						+ ")";
				
				// For keys id/region this yields a DELETE WHERE (id,region) in (SELECT id,region
				// FROM staging). mutations_sync = 2 makes the statement wait for the mutation to
				// finish, so the insert cannot race the delete.
				deleteQuery = "ALTER TABLE $TARGET_TABLE DELETE WHERE (" + splitKeys(sourceStep.getKeys()) + ") in (SELECT " + splitKeys(sourceStep.getKeys()) + " FROM " + 
				"$SOURCE_TABLE) SETTINGS mutations_sync = 2";
				
				if (isEncodedNow) {
					deleteQuery = deleteQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, this.schema, this.table))
							.replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, this.tmpSchema, this.tmpViewName));
				} else {
					deleteQuery = deleteQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, this.schema, this.table))
							.replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, this.tmpSchema, this.tmpTableName));
				}

				if (!jc.executeQuery(this, this.catalog, deleteQuery)) {
					return MaestroState.FAILED;
				}
				
				// reset insert query for actual work!

				String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
				
				// Matches the delete: the decoded view when decoding applied, otherwise the
				// staging table directly.
				if (isEncodedNow) {
					mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, this.schema, this.table))
							.replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, this.tmpSchema, this.tmpViewName))
							.replace("$TARGET_COLUMNS", columnLinkMapper.getTargetColumnsCSVQuoted(this))
							.replace("$SOURCE_COLUMNS", columnLinkMapper.getSourceColumnsCSVQuoted(this));
				} else {
					mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, this.schema, this.table))
							.replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, this.tmpSchema, this.tmpTableName))
							.replace("$TARGET_COLUMNS", columnLinkMapper.getTargetColumnsCSVQuoted(this))
							.replace("$SOURCE_COLUMNS", columnLinkMapper.getSourceColumnsCSVQuoted(this));
				}

				if (!jc.executeQuery(this, this.catalog, mergeQuery)) {
					return MaestroState.FAILED;
				}

				return MaestroState.COMPLETE;
			} else {
				dbLogInfo("runDeltaMerge: Column link mapper is empty");

				String deleteQuery = "DELETE FROM $TARGET_TABLE A WHERE EXISTS (SELECT 1 FROM $SOURCE_TABLE B WHERE "
						+ getEquiJoinKeysCondition_Deprecated() + ")";
				
				// Without links, both statements always read the view. It is created at the call
				// below, before the delete string is executed.
				deleteQuery = "ALTER TABLE $TARGET_TABLE DELETE WHERE (" + splitKeys(sourceStep.getKeys()) + ") in (SELECT " + splitKeys(sourceStep.getKeys()) + " FROM " + 
				"$SOURCE_TABLE) SETTINGS mutations_sync = 2";
				
				deleteQuery = deleteQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, this.schema, this.table))
						.replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, this.tmpSchema, this.tmpViewName));

				// Must run before the delete executes, because the delete's subquery reads the
				// view that this call recreates.
				isEncodedNow = handleEncodedColumns(jc);

				if (!jc.executeQuery(this, this.catalog, deleteQuery)) {
					return MaestroState.FAILED;
				}

				// reset insert query for actual work!
				String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";

				// Uses the mapper's common-column CSVs from assertTargetTable, not the link lists.
				mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, this.schema, this.table))
						.replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, this.tmpSchema, this.tmpViewName))
						.replace("$TARGET_COLUMNS", this.targetColumns).replace("$SOURCE_COLUMNS", this.sourceColumns);

				if (!jc.executeQuery(this, this.catalog, mergeQuery)) {
					return MaestroState.FAILED;
				}

				return MaestroState.COMPLETE;
			}

		} catch (Exception e) {
			dbLogError("Delta merge failed", e);
			return MaestroState.FAILED;
		} finally {
			if (jc != null)
				Helper.unlock(jc);
		}
	}

	// DEPRECATED: use getEquiJoinKeysConditionTableAlias function instead of this!!!
	String getEquiJoinKeysCondition_Deprecated() {
		// For keys "id / region" this builds A.id = B.id AND A.region = B.region, trimming each
		// key; A and B are the aliases it expects on target and source.
		String condition = "";
		for (String key : sourceStep.getKeys().split("/")) {
			String expr = "A." + key.trim() + " = B." + key.trim();
			if (condition.length() > 0) {
				condition = condition + " AND " + expr;
			} else {
				condition = expr;
			}
		}

		return condition;
	}

	// Returns the expression to add to the source extractor to achieve a delta load
	// WHERE columnname > X
	public String getDeltaExpression() throws Exception {
		JdbcConnection jc = null;
		ResultSet rs = null;

		try {

			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, catalog);

			// By default reads the target's maximum of the source's watermark expression. The
			// result becomes a WHERE clause the source uses to extract only newer rows.
			String sql = "SELECT MAX("+sourceStep.getWatermarkExpression()+") FROM "
					+ Helper.getTablePathNQ(this, schema, table);

			// The override template accepts either $EXPRESSION or $COLUMN for the watermark
			// expression, plus $TARGET for the target table path.
			if (!loadOptionsArg.isDefault("delta.watermark.query"))
				sql = loadOptionsArg.getString("delta.watermark.query")
						.replace("$EXPRESSION",  sourceStep.getWatermarkExpression())
						.replace("$COLUMN", sourceStep.getWatermarkExpression())
						.replace("$TARGET", Helper.getTablePathNQ(this, schema, table));
			
			dbLogInfo("Running delta watermark sql: " + sql);
			 

			rs = jc.getResultSet(getVarData(sql));

			ResultSetMetaData rsmd = rs.getMetaData();

			rs.next();

			// The JDBC type of the maximum decides below how the value is written into the clause.
			int sqlType = rsmd.getColumnType(1);
			String value = rs.getString(1);

			String output = value;

			dbLogInfo("Max value is: " + value);
			// A null maximum, as from an empty target table, gives WHERE 1=1, meaning a full
			// extraction.
			if (value == null) return "WHERE 1=1";

			info("Data Type: " + sqlType);
			// check if source is Oracle or a time value is being used, in that case for
			// convenience always
			// use to_date snippet
			String sourceDriver = "";
			// TODO: Fix source quering: if a transform is connected it may have multiple
			// sources
			// if source is a transform, get the second source to retrieve watermark
			if (sourceStep.getSourceStep1() instanceof JdbcSource) {
				// Three lookups run in order: the source's own source, the source itself, then
				// this step's source's source. Each match overwrites sourceDriver, so the last
				// matching one decides the driver name read from t_jdbc.
				JdbcSource js = (JdbcSource) sourceStep.getSourceStep1();
				info("Source Connection: " + js.sourceConnection);
				sourceDriver = PG
						.getQueryValueString(
								"select jdbc_driver_name from t_jdbc where connection_name = '" + js.sourceConnection
										+ "'",
								"jdbc_driver_name");
			}

			// check sources to get source driver for watermark but fine tune it to use it
			// for date/time values
			if (sourceStep instanceof JdbcSource) {
				JdbcSource js = (JdbcSource) sourceStep;
				info("Source Connection: " + js.sourceConnection);
				sourceDriver = PG
						.getQueryValueString(
								"select jdbc_driver_name from t_jdbc where connection_name = '" + js.sourceConnection
										+ "'",
								"jdbc_driver_name");
			}
			if (this.getSourceStep1().getSourceStep1() instanceof JdbcSource) {
				JdbcSource js = (JdbcSource) this.getSourceStep1().getSourceStep1();
				info("Source Connection: " + js.sourceConnection);
				sourceDriver = PG
						.getQueryValueString(
								"select jdbc_driver_name from t_jdbc where connection_name = '" + js.sourceConnection
										+ "'",
								"jdbc_driver_name");
			}

			info("Source Driver: " + sourceDriver);

			// -6, 4, 5, -5, 6, 7, 8, 2, 3 are numeric types

			if (sqlType == Types.TINYINT || sqlType == Types.SMALLINT || sqlType == Types.INTEGER
					|| sqlType == Types.BIGINT || sqlType == Types.FLOAT || sqlType == Types.REAL
					|| sqlType == Types.DOUBLE || sqlType == Types.NUMERIC || sqlType == Types.DECIMAL) {
				// Numeric maxima are inserted unquoted: a maximum of 1500 gives WHERE expr >=
				// 1500. Using >= means rows equal to the stored maximum are extracted again.
				return "WHERE "+sourceStep.getWatermarkExpression()+" >= " + output;
			} else if (sqlType == Types.TIMESTAMP) {
				if (sourceDriver.toLowerCase().contains("oracle")) {
					// Keeps only the first ten characters, the date part of an ISO timestamp, for
					// drivers whose name contains oracle. A timestamp with any other driver falls
					// through to the quoted form at the end.
					return "WHERE "+sourceStep.getWatermarkExpression()+" >= to_date(substr('" + output + "',1,10),'YYYY-MM-DD')";
				} else if (sourceDriver.toLowerCase().contains("postgres")) {
					return "WHERE "+sourceStep.getWatermarkExpression()+" >= to_date('" + output + "','YYYY-MM-DD')";
				}
			} else {// this is applicable for array types or string functions...
				if (sourceDriver.toLowerCase().contains("oracle")) {
					// check ISO format and do a simple condition
					if (output.contains("-")) {
						return "WHERE "+sourceStep.getWatermarkExpression()+" >= to_date(substr('" + output + "',1,10),'YYYY-MM-DD')";
					}
				} else if (sourceDriver.toLowerCase().contains("postgres")) {
					if (output.contains("-")) {
						return "WHERE "+sourceStep.getWatermarkExpression()+" >= to_date('" + output + "','YYYY-MM-DD')";
					}
				}
			}

			// expected output:
			return "WHERE "+sourceStep.getWatermarkExpression()+" >= '" + output + "'";

		} catch (Exception e) {
			// Failures propagate to the caller; the finally block still releases the connection.
			throw e;
		} finally {
			if (jc != null) {
				Helper.unlock(jc);
			}
		}
	}
	
	// This function returns the new delta watermark value of the target
	public String getDeltaValue() throws Exception {
		JdbcConnection jc = null;
		ResultSet rs = null;

		try {

			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, catalog);

			// Same default query as getDeltaExpression, but overridden by delta.value.expression.
			// The raw maximum is returned with no clause around it.
			String sql = "SELECT MAX("+sourceStep.getWatermarkExpression()+") FROM "
					+ Helper.getTablePathNQ(this, schema, table);

			if (!loadOptionsArg.isDefault("delta.value.expression"))
				sql = loadOptionsArg.getString("delta.value.expression")
						.replace("$EXPRESSION",  sourceStep.getWatermarkExpression())
						.replace("$COLUMN", sourceStep.getWatermarkExpression())
						.replace("$TARGET", Helper.getTablePathNQ(this, schema, table));
			
			dbLogInfo("Running delta watermark sql: " + sql);
			 

			rs = jc.getResultSet(getVarData(sql));

			ResultSetMetaData rsmd = rs.getMetaData();

			rs.next();

			rsmd.getColumnType(1);
			String value = rs.getString(1);

			// A null maximum returns null. Any exception returns an empty string instead of
			// throwing, unlike getDeltaExpression.
			return value;
		} catch (Exception e) {
			return "";
		} finally {
			if (jc != null) {
				Helper.unlock(jc);
			}
		}
	}
}
