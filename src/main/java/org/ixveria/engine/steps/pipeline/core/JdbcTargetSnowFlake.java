/*
 * Loads files handed over by a source step into a target table through a stage and a transient
 * table. parallelLoadInitialize checks the source, recreates the transient table and sets the
 * stage path. It optionally truncates the target, creates the target if it is missing and works
 * out the shared columns. parallelLoadStart wraps each File in a staging node that uploads it to
 * stagePath. executeDerivative waits for those nodes, then merge copies the staged files into the
 * transient table, removes them from the stage and inserts into the target, with a delete by key
 * first when the source has keys. runCleanup drops the view and transient table unless keep.temp
 * is set.
 */
package org.ixveria.engine.steps.pipeline.core;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;

import org.apache.commons.io.FileUtils;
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

public class JdbcTargetSnowFlake extends BaseStep {

	// --------------------------------------------------------------------
	// Source attributes
	public String connection = "";
	public String catalog = "DEFAULT"; // used as database tho
	public String schema = "ADMIN";
	public String table = "";
	/**
	 * Option bag read by this step: "keep.temp" (cleanup), "load.options" (the copy command
	 * template with $TARGET and $STAGEPATH) and "delta.watermark.query" (watermark SQL override).
	 */
	AgentArg loadOptionsArg = null;
	// --------------------------------------------------------------------
	int threads = 1; // Multi threaded load
	boolean truncate = false;
	ParallelGroupNode parallelNodeGroup = null;
	String tmpDatabase = "ELTMAESTRO"; // here it is DATABASE!
	String tmpSchema = "ADMIN"; // here it is SCHEMA!
	/**
	 * Stays null until parallelLoadInitialize names it, so cleanup and merge rely on
	 * initialization having run first.
	 */
	String tmpTableName = null;
	String tmpViewName = null;
	int currentIndex = 0;
	ColumnMapper mapper = new ColumnMapper();
	/**
	 * Filled by assertTargetTable with the columns present in both source metadata and target
	 * table, and used by the merges when no column links are defined.
	 */
	String sourceColumns = "";
	String targetColumns = "";
	/**
	 * Stage location for this target; staging threads PUT files under stagePath + "/", and merge
	 * copies from that folder, then removes it.
	 */
	public String stagePath = "";

	public JdbcTargetSnowFlake(String stepType, int stepId, String stepName, Element stepElement, Job jobInput) {
		super(stepType, stepId, stepName, stepElement, jobInput);
	}

	@Override
	public boolean initializeDerivative() {
		try {
			connection = getVarData(getValue("connection", stepDetailElement));
			catalog = getVarData(getValue("catalog", stepDetailElement));
			schema = getVarData(getValue("schema", stepDetailElement));
			table = getVarData(getValue("table", stepDetailElement));
			// A missing or non-numeric value throws NumberFormatException, which the catch turns
			// into a false return.
			threads = Integer.parseInt(getVarData(getValue("threads", stepDetailElement)));
			truncate = Helper.isTrue(getValue("truncate", stepDetailElement));
			loadOptionsArg = new AgentArg(getVarData(getValue("loadOptionsArg", stepDetailElement)));
			// These job-variable values are only used for the first connect in
			// parallelLoadInitialize, which then replaces them with the connection's own catalog
			// and schema.
			tmpDatabase = job.jobVariables.getVariableValue("$SYSTEM_DEFAULT_DATABASE");
			tmpSchema = job.jobVariables.getVariableValue("$SYSTEM_DEFAULT_SCHEMA");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public MaestroState executeDerivative() {
		try {
			// Halting the nodes first means the wait below does not keep staging files after a
			// node failed or a halt was asked for.
			if (hasParallelLoadIssues || haltRequested) {
				dbLogError("Terminating parallel loaders");
				parallelNodeGroup.haltNodes();
			}
			// Waiting parallel loaders
			MaestroState state = parallelNodeGroup.getExitStatus();
			// The target is only touched when every staging node finished; any other exit state
			// fails the step without a merge.
			if (state == MaestroState.COMPLETE) {
				return merge();
			}
			dbLogError("Error occured while loading");
			return MaestroState.FAILED;
		} catch (Exception e) {
			dbLogError(e);
			return MaestroState.FAILED;
		}
	}

	@Override
	public boolean runCleanup() {
		// With keep.temp both the transient table and the decoder view stay in place for
		// inspection.
		if (loadOptionsArg.isTrue("keep.temp")) {
			dbLogInfo("Transient table is not dropped: " + Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));
			return true;
		}
		JdbcConnection jc = null;
		try {
			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, tmpDatabase);
			// Dropped with errors ignored because the view exists only when handleEncodedColumns
			// found columns to decode.
			jc.executeQueryIgnoreSilent(this, tmpDatabase, getVarData("$QUERY_DROP_VIEW").replace("$TARGET", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpViewName)), true);
			jc.executeQuery(this, tmpDatabase, getVarData("$QUERY_DROP_TABLE").replace("$TARGET", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName)));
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
			// Only these two source types are accepted because getDecodeList reads decodeList from
			// exactly them.
			if (!((senderStep instanceof JdbcSource) || (senderStep instanceof DataSource))) {
				dbLogError("Incompatible source step");
				return false;
			}
			sourceStep = senderStep;
			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, tmpDatabase);
			// The connection's own catalog and schema override the job defaults for every later
			// use of the transient table and view.
			tmpDatabase = jc.mppCatalog;
			tmpSchema = jc.mppSchema;
			// The name depends only on the connection and the three target settings, so two loads
			// of the same target through the same connection reuse and recreate the same transient
			// table.
			tmpTableName = "volt_" + Helper.getProperName(connection) + "_" + Helper.getProperName(catalog) + "_" + Helper.getProperName(schema) + "_" + Helper.getProperName(table) + "_thread_all";
			tmpTableName = tmpTableName.trim();
			tmpViewName = ("v_" + tmpTableName).trim();
			// Appending the transient table name gives each target its own folder in the stage.
			stagePath = getVarData("@$SYSTEM_DEFAULT_DATABASE.$SYSTEM_DEFAULT_SCHEMA.CORELLI_STAGE_INTERNAL/corelli_stage/" + tmpTableName);
			String ddl = getCreateTableDDLTemplate().replace("$TARGET", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));
			// VERY IMPORTANT, DROP VIEW FIRST!
			jc.executeQueryIgnoreSilent(this, tmpDatabase, getVarData("$QUERY_DROP_VIEW").replace("$TARGET", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpViewName)), true);
			// Errors are ignored here so a first run, with no table yet, does not fail.
			jc.executeQueryIgnoreSilent(this, tmpDatabase, getVarData("$QUERY_DROP_TABLE").replace("$TARGET", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName)), true);
			// This is single shot DDL
			jc.executeQuery(this, tmpDatabase, ddl);
			if (truncate) {
				String truncTargetQuery = getVarData("$QUERY_TRUNCATE").replace("$TARGET", Helper.getTablePathNQ(this, catalog, schema, table));
				// A failed truncate aborts only when the target exists; on a missing target the
				// failure is tolerated because assertTargetTable creates the table below.
				if (!jc.executeQuery(this, catalog, truncTargetQuery) && jc.mppTableExists(this, catalog, schema, table))
					return false;
			}
			parallelNodeGroup = new ParallelGroupNode(threads);
			dbLogInfo("Loader initialized with " + threads + " parallel threads");
			// Asserting target table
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
			// The source is also halted so it stops producing files once a staging node has
			// failed.
			sourceStep.haltRequested = true;
			haltRequested = true;
			return false;
		}
		if (dataObject instanceof File) {
			File f = (File) dataObject;
			JdbcTargetSnowFlakeStagingThread node = new JdbcTargetSnowFlakeStagingThread(this, "Stage." + f.getName(), f);
			node.silentAction();
			// A false result means the node was queued rather than started; in both cases the file
			// is accepted.
			if (!parallelNodeGroup.addNodeStart(node)) {
				info("Stage is busy [Queued] --> " + f.getName());
			} else {
				info("Stage is running [running] --> " + f.getName());
			}
			return true;
		}

		dbLogError("Incompatible object type received");
		return false;
	}

	/**
	 * Returns 0 both for an empty table and for any failure, so a 0 does not tell the two apart.
	 */
	public long getTargetTableRowCount() {
		JdbcConnection jc = null;
		try {
			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, catalog);
			// Running it ignore silent
			String output = jc.getQueryTupleIgnore(catalog, "SELECT COUNT(*) FROM " + Helper.getTablePathNQ(this, catalog, schema, table));
			if (Helper.isNullOrEmptyStr(output)) {
				return 0l;
			}
			return Long.parseLong(output);
		} catch (Exception e) {
			return 0;
		} finally {
			if (jc != null) {
				Helper.unlock(jc);
			}
		}
	}

	public String getUploadQuery(File filePath) throws Exception {
		// Reading the PUT script template from the integrator metadata directory
		File f = new File(Helper.getEnvironmentValue("PGDIR") + "/metadata/integrators/" + job.jobType.toString().toLowerCase().trim() + "/get_corelli_put_script");
		if (!f.exists()) {
			throw new Exception("Corelli PUT script not configured for " + job.jobType + ": missing " + f.getAbsolutePath());
		}
		return FileUtils.readFileToString(f, Charset.defaultCharset());
	}

	String getCreateTableDDLTemplate() {
		// The same column list builds both the transient table and a missing target, so a created
		// target matches the transient layout.
		String ddlTemplate = "CREATE TABLE $TARGET (" + transitMeta.getColumnsWithDataTypesCSV_QUOTED("") + ")";
		return ddlTemplate;
	}

	boolean assertTargetTable() {
		JdbcConnection jc = null;
		try {
			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, catalog);
			// An existing target keeps its own columns; only a missing one is created from the
			// source metadata.
			if (!jc.mppTableExists(this, catalog, schema, table)) {
				String ddl = getCreateTableDDLTemplate().replace("$TARGET", Helper.getTablePathNQ(this, catalog, schema, table));
				jc.executeQuery(this, catalog, ddl);
				dbLogInfo("Table created: " + Helper.getTablePathNQ(this, catalog, schema, table));
			}
			for (Column col : transitMeta.columnsList) {
				mapper.addSourceColumn(col);
			}
			// WHERE 1=0 returns no rows, so this query only supplies the target's column metadata.
			for (IntegratorColumn col : jc.getIntegratorColumnsFromQuery(catalog, "SELECT * FROM " + Helper.getTablePathNQ(this, catalog, schema, table) + " WHERE 1=0")) {
				mapper.addTargetColumn(col.getColumn());
			}
			// The mapper keeps only columns found on both sides, so extra target columns are left
			// out of the insert.
			sourceColumns = mapper.getCommonColumnsSelectSourceCSV("");
			targetColumns = mapper.getCommonColumnsSelectTargetCSV("");
			return true;
		} catch (Exception e) {
			dbLogError("Assert failed", e);
			return false;
		} finally {
			if (jc != null) {
				Helper.unlock(jc);
			}
		}
	}

	/**
	 * Order matters: copy the staged files into the transient table, clear the stage, then pick
	 * the delta or direct merge.
	 */
	MaestroState merge() throws Exception {
		JdbcConnection jc = null;
		try {
			// Copying staged files into the transient table
			info("Running insert");
			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, tmpDatabase);

			// Example: with stagePath "@x/y", $STAGEPATH becomes "@x/y/" and $TARGET becomes the
			// transient table path.
			String copyCommand = loadOptionsArg.getArgValue("load.options").replace("$TARGET", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName)).replace("$STAGEPATH", stagePath + "/");
			if (!jc.executeQuery(this, tmpDatabase, copyCommand)) {
				throw new Exception("Copy command failed");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				// Runs on success and failure alike, so files from this run do not stay in the
				// stage folder.
				String cleanup = "remove " + stagePath + "/";
				jc.executeQuery(this, tmpDatabase, cleanup);
			} catch (Exception ee) {
				dbLogError("Error occured while trying to clean stage", ee);
				ee.printStackTrace();
			}
			if (jc != null) {
				Helper.unlock(jc);
			}
		}

		// Keys are "/"-separated. A non-blank keys string selects the key-based delta merge.
		if (sourceStep.getKeys().trim().length() > 0) {
			return runDeltaMerge();
		}
		return runDirectMerge();
	}

	/**
	 * Appends every transient row to the target with no key matching, so rows already present are
	 * duplicated.
	 */
	MaestroState runDirectMerge() throws Exception {
		JdbcConnection jc = null;
		try {
			info("Running insert");
			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, catalog);
			// handle encoded/decoded column(s)
			boolean isEncoded = handleEncodedColumns(jc);
			// When decoding applies, rows are read through the view so base64 columns arrive
			// decoded.
			String srcRef = isEncoded ? Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpViewName) : Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName);
			// Explicit column links take precedence over the mapper lists; both link sides are
			// refreshed against the live tables before the SQL is built.
			if (columnLinkMapper.links.size() > 0) {
				columnLinkMapper.updateSourceLinks(this, jc, tmpDatabase, tmpSchema, tmpTableName);
				columnLinkMapper.updateTargetLinks(this, jc, catalog, schema, table);
				String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
				mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table)).replace("$SOURCE_TABLE", srcRef).replace("$TARGET_COLUMNS", columnLinkMapper.getTargetColumnsCSVQuoted(this)).replace("$SOURCE_COLUMNS", columnLinkMapper.getSourceColumnsCSVQuoted(this));
				if (!jc.executeQuery(this, catalog, mergeQuery)) {
					return MaestroState.FAILED;
				}
				return MaestroState.COMPLETE;
			}
			String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
			mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table)).replace("$SOURCE_TABLE", srcRef).replace("$TARGET_COLUMNS", targetColumns).replace("$SOURCE_COLUMNS", sourceColumns);
			if (!jc.executeQuery(this, catalog, mergeQuery)) {
				return MaestroState.FAILED;
			}
			return MaestroState.COMPLETE;
		} catch (Exception e) {
			dbLogError("Direct merge failed", e);
			return MaestroState.FAILED;
		} finally {
			if (jc != null) {
				Helper.unlock(jc);
			}
		}
	}

	MaestroState runDeltaMerge() throws Exception {
		// With truncate on, the target was already emptied during initialization, so deleting
		// matching keys would remove nothing.
		if (truncate) {
			dbLogInfo("Truncate is ON, switching to direct insert");
			return runDirectMerge();
		}
		JdbcConnection jc = null;
		try {
			info("Running key based upsert");
			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, catalog);
			// handle encoded/decoded column(s)
			boolean isEncoded = handleEncodedColumns(jc);
			String srcRef = isEncoded ? Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpViewName) : Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName);
			if (columnLinkMapper.links.size() > 0) {
				columnLinkMapper.updateSourceLinks(this, jc, tmpDatabase, tmpSchema, tmpTableName);
				columnLinkMapper.updateTargetLinks(this, jc, catalog, schema, table);
				// Keys are split on "/", and the condition qualifies columns with the target table
				// name and with whichever of the view or transient table is the source.
				String deleteQuery = "DELETE FROM $TARGET_TABLE WHERE EXISTS (SELECT 1 FROM $SOURCE_TABLE WHERE "
						+ columnLinkMapper.getEquiJoinKeysConditionTableAlias(sourceStep.getKeys().split("/"), table, isEncoded ? tmpViewName : tmpTableName) + ")";
				// The delete matches keys against the same source as the insert, so base64-encoded
				// key columns are compared in decoded form.
				deleteQuery = deleteQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table)).replace("$SOURCE_TABLE", srcRef);
				if (!jc.executeQuery(this, catalog, deleteQuery)) {
					return MaestroState.FAILED;
				}
				String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
				mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table)).replace("$SOURCE_TABLE", srcRef).replace("$TARGET_COLUMNS", columnLinkMapper.getTargetColumnsCSVQuoted(this)).replace("$SOURCE_COLUMNS", columnLinkMapper.getSourceColumnsCSVQuoted(this));
				if (!jc.executeQuery(this, catalog, mergeQuery)) {
					return MaestroState.FAILED;
				}
				return MaestroState.COMPLETE;

			}
			// Example: keys "ID/REGION" produce A.ID = B.ID AND A.REGION = B.REGION, so every
			// target row whose keys appear in the staged data is deleted before the insert adds
			// the new versions.
			String deleteQuery = "DELETE FROM $TARGET_TABLE A WHERE EXISTS (SELECT 1 FROM $SOURCE_TABLE B WHERE " + getEquiJoinKeysCondition_Deprecated() + ")";
			deleteQuery = deleteQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table)).replace("$SOURCE_TABLE", srcRef);
			if (!jc.executeQuery(this, catalog, deleteQuery)) {
				return MaestroState.FAILED;
			}
			String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
			mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table)).replace("$SOURCE_TABLE", srcRef).replace("$TARGET_COLUMNS", targetColumns).replace("$SOURCE_COLUMNS", sourceColumns);
			if (!jc.executeQuery(this, catalog, mergeQuery)) {
				return MaestroState.FAILED;
			}
			return MaestroState.COMPLETE;
		} catch (Exception e) {
			dbLogError("Delta merge failed", e);
			return MaestroState.FAILED;
		} finally {
			if (jc != null) {
				Helper.unlock(jc);
			}
		}
	}

	String getEquiJoinKeysCondition_Deprecated() {
		String condition = "";
		// Only reached with a non-blank keys string; each key is trimmed, so "ID / REGION" works
		// like "ID/REGION".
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

	boolean handleEncodedColumns(JdbcConnection jc) throws Exception {
		String viewPath = Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpViewName);
		String tablePath = Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName);
		// Dropping view if it exists
		jc.executeQueryIgnoreSilent(this, catalog, "DROP VIEW IF EXISTS " + viewPath, true);
		List<String> decodeList = getDecodeList();
		if (decodeList != null && (!decodeList.isEmpty())) {
			String selectQuery = "";
			// Building the view's select list
			for (Column c : jc.getMppColumnsFromTable(job.jobType.toString(), tmpDatabase, tmpSchema, tmpTableName)) {
				String expr;
				if (Helper.listContains(decodeList, c.columnName)) {
					// Example: columns A and B with B listed give a select list of quoted A, then
					// BASE64_DECODE_STRING over quoted B aliased back to quoted B.
					expr = "BASE64_DECODE_STRING(" + job.quote(c.columnName) + ") as " + job.quote(c.columnName);
				} else {
					expr = job.quote(c.columnName);
				}
				selectQuery = selectQuery.isEmpty() ? expr : selectQuery + ", " + expr;
			}
			// Creating view
			jc.executeQuery(this, catalog, "CREATE VIEW " + viewPath + " AS SELECT " + selectQuery + " FROM " + tablePath);
			dbLogInfo("Created base64 decoder view " + viewPath + " for column(s): " + decodeList);
			return true;
		}
		return false;
	}

	/**
	 * Returns null for other source types, which handleEncodedColumns treats like an empty list.
	 */
	List<String> getDecodeList() {
		if (sourceStep instanceof JdbcSource) {
			return ((JdbcSource) sourceStep).decodeList;
		} else if (sourceStep instanceof DataSource) {
			return ((DataSource) sourceStep).decodeList;
		} else {
			return null;
		}
	}

	/**
	 * Builds a WHERE clause for incremental extraction from the maximum watermark value already
	 * present in the target.
	 */
	public String getDeltaExpression() throws Exception {
		JdbcConnection jc = null;
		ResultSet rs = null;
		try {
			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, catalog);
			String sql = "SELECT MAX(" + sourceStep.getWatermarkExpression() + ") FROM " + Helper.getTablePathNQ(this, schema, table);
			if (!loadOptionsArg.isDefault("delta.watermark.query")) {
				// Both $EXPRESSION and $COLUMN are filled with the source's watermark expression.
				sql = loadOptionsArg.getString("delta.watermark.query").replace("$EXPRESSION", sourceStep.getWatermarkExpression()).replace("$COLUMN", sourceStep.getWatermarkExpression()).replace("$TARGET", Helper.getTablePathNQ(this, schema, table));
			}
			dbLogInfo("Running delta watermark sql: " + sql);
			rs = jc.getResultSet(getVarData(sql));
			ResultSetMetaData rsmd = rs.getMetaData();
			rs.next();
			int sqlType = rsmd.getColumnType(1);
			String value = rs.getString(1);
			String output = value;
			dbLogInfo("Max value is: " + value);
			// MAX over an empty target yields a null, and "WHERE 1=1" then selects every row.
			if (value == null) {
				return "WHERE 1=1";
			}
			// Numeric types go in unquoted; every other type is wrapped in single quotes.
			if (sqlType == java.sql.Types.TINYINT ||
					sqlType == java.sql.Types.SMALLINT ||
					sqlType == java.sql.Types.INTEGER ||
					sqlType == java.sql.Types.BIGINT ||
					sqlType == java.sql.Types.FLOAT ||
					sqlType == java.sql.Types.REAL ||
					sqlType == java.sql.Types.DOUBLE ||
					sqlType == java.sql.Types.NUMERIC ||
					sqlType == java.sql.Types.DECIMAL
			) {
				// Example: an INTEGER max of 42 gives "WHERE expr >= 42", while a character max K7
				// gives "WHERE expr >= 'K7'"; the >= re-reads rows equal to the current max.
				return "WHERE " + sourceStep.getWatermarkExpression() + " >= " + output;
			} else {
				return "WHERE " + sourceStep.getWatermarkExpression() + " >= '" + output + "'";
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (jc != null) {
				Helper.unlock(jc);
			}
		}
	}

}
