/*
 * Loads rows delivered as local staged files into a Synapse-style target table through a
 * blob-backed external table. The source step first calls parallelLoadInitialize, which builds the
 * temp table names, recreates the external table and makes sure the target exists. It then calls
 * parallelLoadStart once per file, and each call starts a staging node in a shared
 * ParallelGroupNode. executeDerivative checks the group's exit state and runs merge, which casts
 * the staged PSV data with Spark, writes it out as parquet and syncs it to blob storage with
 * azcopy. merge then copies the external table into a cache table and inserts into the target, or
 * deletes and inserts by key; runCleanup removes the local folders and both temp tables.
 */
package org.ixveria.engine.steps.pipeline.core;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.ColumnMapper;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.parallel.steps.ParallelGroupNode;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.messaging.metadata.IntegratorColumn;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

/**
 * Step settings are read in initializeDerivative, and the temp object names are derived later in
 * parallelLoadInitialize, so both must run before merge or cleanup use these fields.
 */
public class JdbcTargetSynapse extends BaseStep {
  public String connection = "";
  /**
   * Defaults that initializeDerivative replaces with the step's configured, variable-resolved
   * values.
   */
  public String catalog = "DEFAULT";
  public String schema = "ADMIN";
  public String table = "";

  /**
   * Parsed load options; supplies the stage connection, data source, file format, keep.temp and
   * delta.watermark.query settings.
   */
  AgentArg loadOptionsArg = null;

  /**
   * Passed to ParallelGroupNode as its size; parsed from the step XML, so a non-numeric value
   * makes initializeDerivative return false.
   */
  int threads = 1;

  boolean truncate = false;

  ParallelGroupNode parallelNodeGroup = null;

  /**
   * Where the external and cache tables live: first the job's system default database and schema,
   * then replaced by the connection's mppCatalog and mppSchema once it is opened.
   */
  String tmpDatabase = "ELTMAESTRO";
  String tmpSchema = "ADMIN";
  /**
   * Null until parallelLoadInitialize names them, and runCleanup builds its drop statements from
   * them.
   */
  String EXT_TABLE = null;
  String TMP_TABLE = null;
  int currentIndex = 0;

  /**
   * Collects source columns from transitMeta and target columns from the live table, and yields
   * the quoted column lists shared by both columns into sourceColumns and targetColumns.
   */
  ColumnMapper mapper = new ColumnMapper();

  String sourceColumns = "";

  String targetColumns = "";

  /**
   * Blob sub-path shared by the external table LOCATION and the azcopy commands, so the staged
   * parquet lands where the external table reads.
   */
  public String GUID_PATH = "";

  public GeneralConnection stageConnection = null;

  /**
   * Template with placeholders: $file.format is filled in parallelLoadInitialize before variable
   * resolution, and $COLUMN_DEFINITIONS, $GUID and $data.source are filled in
   * getExternalTableDDLTemplate.
   */
  public String STAGE_SQL = "create external table $TARGET($COLUMN_DEFINITIONS) "
      + "with(LOCATION='/$ELTMAESTRO_PIPE_NAME/$GUID/', DATA_SOURCE=$data.source, FILE_FORMAT=$file.format)";

  public String STAGE_CONNECTION;
  public String DATA_SOURCE;
  public String FILE_FORMAT;


  // local folders to write/delete
  public File psvDir = null;
  /**
   * Both folders come from separate getGUIDFolder calls; the PSV folder receives staged files and
   * the parquet folder receives the Spark output.
   */
  public File parquetDir = null;

  public JdbcTargetSynapse(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
    super(step_type, step_id, step_name, step_element, job_input);

  }

  @Override
  public boolean initializeDerivative() {
    try {
      connection = getVarData(getValue("connection", stepDetailElement));

      catalog = getVarData(getValue("catalog", stepDetailElement));
      schema = getVarData(getValue("schema", stepDetailElement));
      table = getVarData(getValue("table", stepDetailElement));
      threads = Integer.parseInt(getVarData(getValue("threads", stepDetailElement)));

      truncate = Helper.isTrue(getValue("truncate", stepDetailElement));
      loadOptionsArg = new AgentArg(getVarData(getValue("loadOptionsArg", stepDetailElement)));

      STAGE_CONNECTION = loadOptionsArg.getArgValue("stage.connection");
      DATA_SOURCE = loadOptionsArg.getArgValue("data.source");
      FILE_FORMAT = loadOptionsArg.getArgValue("file.format");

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
      if (hasParallelLoadIssues || haltRequested)
      {
        dbLogError("Terminating parallel loaders");
        parallelNodeGroup.haltNodes();
      }
      MaestroState state = parallelNodeGroup.getExitStatus();
      if (state != MaestroState.COMPLETE) {
        dbLogError("Error occured while loading");
        return MaestroState.FAILED;
      }

      return merge();
    } catch (Exception e) {
      dbLogError(e);
      return MaestroState.FAILED;
    }
  }

  @Override
  public boolean runCleanup() {

    cleanDirs();

    if (loadOptionsArg.isTrue("keep.temp")) {
      dbLogInfo("Transient table is not dropped: " + Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, TMP_TABLE));
      return true;
    }

    JdbcConnection jc = null;
    try {
      jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
      jc.connect(this, tmpDatabase);
      jc.executeQueryIgnoreSilent(this, tmpDatabase,
          getDropExternalTableSQL(Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, EXT_TABLE)), false);
      jc.executeQueryIgnoreSilent(this, tmpDatabase,
          getDropTableSQL(Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, TMP_TABLE)), false);

      return true;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (jc != null) {
        Helper.unlock(jc);
      }
    }
    return false;
  }

  /**
   * The psvDir null check makes repeated calls a no-op, so both folders are created at most once
   * per step instance.
   */
  void initDirs() throws Exception {
    if (psvDir == null) {
      psvDir = Helper.getGUIDFolder(this);
      parquetDir = Helper.getGUIDFolder(this);

      if (!psvDir.exists())
        psvDir.mkdirs();

      if (!parquetDir.exists())
        parquetDir.mkdirs();

      info("Initialized: " + psvDir.getAbsolutePath());
      info("Initialized: " + parquetDir.getAbsolutePath());
    }
  }

  /**
   * Each folder is deleted in its own try so that a failure on the first does not stop the second;
   * failures are swallowed.
   */
  void cleanDirs() {
    info("Cleaning: " + psvDir.getAbsolutePath());
    try {
      Helper.deleteFolder(psvDir);
    } catch (Exception e) {
    }
    info("Cleaning: " + parquetDir.getAbsolutePath());
    try {
      Helper.deleteFolder(parquetDir);
    } catch (Exception e) {
    }
  }

  @Override
  public boolean parallelLoadInitialize(BaseStep sender_step) {
    JdbcConnection jc = null;
    try {
      initDirs();
      stageConnection = GeneralConnectionProvider.getGeneralConnection(STAGE_CONNECTION);

      STAGE_SQL = getVarData(stageConnection.getVarData(STAGE_SQL.replace("$file.format", FILE_FORMAT)));

      // Only JdbcSource and DataSource senders are accepted; any other type fails initialization
      // before a connection is opened.
      if (sender_step instanceof JdbcSource || sender_step instanceof DataSource)
        sourceStep = sender_step;
      else {
        dbLogError("Incompatible source step");
        return false;
      }

      jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
      jc.connect(this, tmpDatabase);

      tmpDatabase = jc.mppCatalog;
      tmpSchema = jc.mppSchema;

      EXT_TABLE = "volt_" + Helper.getProperName(connection) + "_"
          + Helper.getProperName(catalog) + "_"
          + Helper.getProperName(schema) + "_"
          + Helper.getProperName(table) + "_thread_all";

      // For example, an EXT_TABLE value of volt_a_b_c_d_thread_all gives
      // volt_a_b_c_d_thread_all_cache as the cache table and corelli_stage/volt_a_b_c_d_thread_all
      // as the blob path.
      TMP_TABLE = (EXT_TABLE.trim() + "_cache");

      GUID_PATH = "corelli_stage/" + EXT_TABLE;

      String ddl = getExternalTableDDLTemplate().replace("$TARGET",
          Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, EXT_TABLE));

      jc.executeQueryIgnoreSilent(this, tmpDatabase,
          getDropExternalTableSQL(Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, EXT_TABLE)), false);
      jc.executeQueryIgnoreSilent(this, tmpDatabase,
          getDropTableSQL(Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, TMP_TABLE)), false);

      jc.executeQuery(this, tmpDatabase, ddl);

      if (truncate) {
        String truncTargetQuery = getVarData("$QUERY_TRUNCATE").replace("$TARGET",
            Helper.getTablePathNQ(this, catalog, schema, table));
        // A failed truncate is fatal only when the target exists; if it is missing, loading
        // continues and assertTargetTable creates it below.
        if (!jc.executeQuery(this, catalog, truncTargetQuery) && jc.mppTableExists(this, catalog, schema, table))
          return false;
      }

      // Created only after the DDL succeeds, so parallelLoadStart and executeDerivative depend on
      // this method having returned true.
      parallelNodeGroup = new ParallelGroupNode(threads);

      dbLogInfo("Loader initialized with " + threads + " parallel threads");

      // make sure the target table exists and map its columns
      if (!assertTargetTable()) {
        return false;
      }

      return true;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (jc != null) {
        Helper.unlock(jc);
      }
    }
    return false;
  }

  @Override
  public synchronized boolean parallelLoadStart(BaseStep sender_step, Object data_object) {

    if (hasParallelLoadIssues || haltRequested) {
      error("Step has load issues, setting haltRequested = true");
      sourceStep.haltRequested = true;
      haltRequested = true;
      return false;
    }

    // Only File payloads are staged; each one gets its own staging node named after the file.
    if (data_object instanceof File) {

      File f = (File) data_object;

      JdbcTargetSynapseStagingThread node = new JdbcTargetSynapseStagingThread(this, "Stage." + f.getName(), f);

      node.silentAction();

      if (!parallelNodeGroup.addNodeStart(node)) {
        // something went wrong
        return true;
      }
      return true;
    }

    dbLogError("Incompatible object type received");
    return false;
  }

  /**
   * Returns 0 when the count query gives an empty result or when any exception occurs, so 0 does
   * not prove the table is empty.
   */
  public long getTargetTableRowCount() {
    JdbcConnection jc = null;
    try {
      jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
      jc.connect(this, catalog);
      String output = jc.getQueryTupleIgnore(catalog,
          "SELECT top 10 COUNT(*) FROM " + Helper.getTablePathNQ(this, catalog, schema, table));

      if (Helper.isNullOrEmptyStr(output))
        return 0;

      return Long.parseLong(output);

    } catch (Exception e) {
    } finally {
      if (jc != null) {
        Helper.unlock(jc);
      }
    }
    return 0;
  }

  /**
   * Fills the remaining placeholders of STAGE_SQL; the column definitions come from transitMeta
   * with double-quoted names, so they match the CREATE TABLE in assertTargetTable.
   */
  String getExternalTableDDLTemplate() {

    String ddl = STAGE_SQL.replace("$COLUMN_DEFINITIONS", transitMeta.getColumnsWithDataTypesCSV_QUOTED("\""))
        .replace("$GUID", GUID_PATH)
        .replace("$data.source", DATA_SOURCE)
        .replace("$file.format", FILE_FORMAT);

    dbLogInfo(ddl);
    dbLogInfo(FILE_FORMAT);

    return ddl;
  }

  /**
   * Creates a missing target with ROUND_ROBIN distribution and transitMeta's column types, then
   * maps the columns. The target's columns are read from a WHERE 1=0 query, which returns metadata
   * but no rows.
   */
  boolean assertTargetTable() {
    JdbcConnection jc = null;
    try {
      jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
      jc.connect(this, catalog);

      if (!jc.mppTableExists(this, catalog, schema, table)) {
        String ddl = "CREATE TABLE " + Helper.getTablePathNQ(this, catalog, schema, table) + " ("
            + transitMeta.getColumnsWithDataTypesCSV_QUOTED("\"") + ") WITH (distribution=ROUND_ROBIN)";
        jc.executeQuery(this, catalog, ddl);
        dbLogInfo("Table created: " + Helper.getTablePathNQ(this, catalog, schema, table));
      }

      // get metadata
      for (Column col : transitMeta.columnsList) {
        mapper.addSourceColumn(col);
      }

      for (IntegratorColumn col : jc
          .getIntegratorColumnsFromQuery(catalog,
              "SELECT * FROM " + Helper.getTablePathNQ(this, catalog, schema, table) + " WHERE 1=0")) {
        mapper.addTargetColumn(col.getColumn());
      }

      // Only columns present on both sides end up in these lists, so source columns missing from
      // the target are left out of the plain inserts.
      sourceColumns = mapper.getCommonColumnsSelectSourceCSV("\"");
      targetColumns = mapper.getCommonColumnsSelectTargetCSV("\"");

      return true;
    } catch (Exception e) {
      dbLogError("Assert failed", e);
    } finally {
      if (jc != null) {
        Helper.unlock(jc);
      }
    }
    return false;
  }

  /**
   * Any exception is logged and ends in FAILED. The finally block always tries to remove the blob
   * folder, so staged parquet does not outlive the merge, whatever the outcome.
   */
  MaestroState merge() throws Exception {

    JdbcConnection jc = null;
    try {

      jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
      jc.connect(this, catalog);
      dbLogInfo("Running [merge]");

      // cast the staged psv columns, then write them out as parquet
      Dataset<Row> df0 = job.getSparkEngine().getDataFrameLocalFSOnstagePsvHeader(this, psvDir);
      String v_name = job.getSparkEngine().runCreateView(this, df0);
      List<Column> cols = job.getSparkEngine().getColumns(df0);

      String expressionColumns = "";
      // Builds a comma list of cast expressions; with Spark columns a and b the query becomes
      // select <cast of a>,<cast of b> from the view.
      for (Column c : cols) {

        if (expressionColumns.length() == 0)
          expressionColumns = transitMeta.getSparkCastedExpression(c.columnName);
        else
          expressionColumns = expressionColumns + "," + transitMeta.getSparkCastedExpression(c.columnName);
      }

      String selectQuery = "select " + expressionColumns + " from " + v_name;

      Dataset<Row> df = job.getSparkEngine().runSQL(this, selectQuery,
          "timestamp transformation");

      // Overwrite mode replaces any earlier output in the parquet folder.
      df.write().mode(SaveMode.Overwrite).parquet("file://" + parquetDir.getAbsolutePath() + "/");

      info("Data frame ready: " + parquetDir.getAbsolutePath());

      // remove extra files left by Spark
      Helper.cleanupLocalSparkFolder(parquetDir);

      // delete source psv files, we don't need them now
      Helper.deleteFolder(psvDir);

      // sync command
      String syncCommand = "azcopy sync " + parquetDir.getAbsolutePath()
          + " \"https://$account.name.blob.core.windows.net/$container.name/$ELTMAESTRO_PIPE_NAME/$GUID/$sas.token\" --log-level \"ERROR\" --output-level quiet";

      // Placeholders are resolved from job variables first and then from the stage connection, and
      // $GUID is replaced last with GUID_PATH so the URL matches the external table LOCATION.
      syncCommand = getVarData(syncCommand);
      syncCommand = stageConnection.getVarData(syncCommand);
      syncCommand = syncCommand.replace("$GUID", this.GUID_PATH);

      // A failed sync returns FAILED before the CTAS, though the finally block still runs the blob
      // removal.
      if (!Helper.runStageCommand(this, syncCommand, false))
        return MaestroState.FAILED;

      dbLogInfo("Stage [complete], " + parquetDir.getAbsolutePath());

      // The CTAS template comes from job variables; it copies the external table's rows into the
      // cache table, and both merge strategies read from that cache table.
      String query_ctas = job.jobVariables.getVariableValue("$QUERY_CTAS");
      query_ctas = query_ctas.replace("$TARGET",
          Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, TMP_TABLE));

      query_ctas = query_ctas
          .replace("$SELECT_QUERY",
              "select * from " + Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, EXT_TABLE));

      jc.executeQuery(this, tmpDatabase, query_ctas);

      // Keys are a "/"-separated list; a non-empty string selects the key-based upsert, and an
      // empty one selects a plain insert.
      if (sourceStep.getKeys().trim().length() > 0)
        return runDeltaMerge();
      else {
        return runDirectMerge();
      }

    } catch (Exception e) {
      dbLogError(e);
    } finally
    {
      if (jc != null) {
        Helper.unlock(jc);
      }

      try {

        String clearBlobCommand = "azcopy rm \"https://$account.name.blob.core.windows.net/$container.name/$ELTMAESTRO_PIPE_NAME/$GUID/$sas.token\" --recursive=true --log-level \"ERROR\" --output-level quiet";
        clearBlobCommand = getVarData(clearBlobCommand);
        clearBlobCommand = stageConnection.getVarData(clearBlobCommand);
        clearBlobCommand = clearBlobCommand.replace("$GUID", this.GUID_PATH);

        if (!Helper.runStageCommand(this, clearBlobCommand, false))
          dbLogError("Error cleaning out blob temp files");
        else
          dbLogInfo("UnStage [complete], " + parquetDir.getAbsolutePath());
      } catch (Exception e) {
      }
    }

    return MaestroState.FAILED;
  }

  /**
   * Plain insert from the cache table into the target. When column links are defined, they are
   * refreshed against both tables and supply the column lists; otherwise the common columns from
   * assertTargetTable are used.
   */
  MaestroState runDirectMerge() throws Exception {
    JdbcConnection jc = null;
    try {
      info("Running insert");

      jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
      jc.connect(this, catalog);

      if (columnLinkMapper.links.size() > 0) {

        columnLinkMapper.updateSourceLinks(this, jc, tmpDatabase, tmpSchema, TMP_TABLE);
        columnLinkMapper.updateTargetLinks(this, jc, catalog, schema, table);

        String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";

        mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table))
            .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, TMP_TABLE))
            .replace("$TARGET_COLUMNS", columnLinkMapper.getTargetColumnsCSVQuoted(this))
            .replace("$SOURCE_COLUMNS", columnLinkMapper.getSourceColumnsCSVQuoted(this));

        if (!jc.executeQuery(this, catalog, mergeQuery)) {
          return MaestroState.FAILED;
        }
        return MaestroState.COMPLETE;
      } else {

        String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";

        mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table))
            .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, TMP_TABLE))
            .replace("$TARGET_COLUMNS", targetColumns)
            .replace("$SOURCE_COLUMNS", sourceColumns);

        if (!jc.executeQuery(this, catalog, mergeQuery)) {
          return MaestroState.FAILED;
        }

        return MaestroState.COMPLETE;
      }

    } catch (Exception e) {
      this.dbLogError("Direct merge failed", e);
    } finally {
      if (jc != null) {
        Helper.unlock(jc);
      }
    }

    return MaestroState.FAILED;

  }

  /**
   * With truncate on, the target was already emptied, so deleting matching keys is skipped and the
   * plain insert runs instead.
   */
  MaestroState runDeltaMerge() throws Exception {

    if (truncate) {
      this.dbLogInfo("Truncate is ON, switching to direct insert");
      return runDirectMerge();
    }

    JdbcConnection jc = null;
    try {
      info("Running key based upsert");

      jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
      jc.connect(this, catalog);

      if (columnLinkMapper.links.size() > 0) {
        columnLinkMapper.updateSourceLinks(this, jc, tmpDatabase, tmpSchema, TMP_TABLE);
        columnLinkMapper.updateTargetLinks(this, jc, catalog, schema, table);

        // Target rows whose keys match a cache-table row are deleted first, and then every cache
        // row is inserted, which gives an upsert keyed on the source step's "/"-separated keys.
        String deleteQuery = "DELETE FROM $TARGET_TABLE WHERE EXISTS (SELECT 1 FROM $SOURCE_TABLE WHERE "
            + columnLinkMapper.getEquiJoinKeysConditionTableAlias(sourceStep.getKeys().split("/"), table, TMP_TABLE)
            + ")";

        deleteQuery = deleteQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table))
            .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, TMP_TABLE));

        if (!jc.executeQuery(this, catalog, deleteQuery)) {
          return MaestroState.FAILED;
        }

        String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";

        mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table))
            .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, TMP_TABLE))
            .replace("$TARGET_COLUMNS", columnLinkMapper.getTargetColumnsCSVQuoted(this))
            .replace("$SOURCE_COLUMNS", columnLinkMapper.getSourceColumnsCSVQuoted(this));

        if (!jc.executeQuery(this, catalog, mergeQuery)) {
          return MaestroState.FAILED;
        }
        return MaestroState.COMPLETE;
      } else {

        // The join condition uses the bare table name as the target qualifier and B as the alias
        // of the cache table.
        String deleteQuery = "DELETE FROM $TARGET_TABLE WHERE EXISTS (SELECT 1 FROM $SOURCE_TABLE B WHERE "
            + getEquiJoinKeysCondition_Deprecated(table, "B") + ")";

        deleteQuery = deleteQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table))
            .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, TMP_TABLE));

        if (!jc.executeQuery(this, catalog, deleteQuery)) {
          return MaestroState.FAILED;
        }

        String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";

        mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table))
            .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, TMP_TABLE))
            .replace("$TARGET_COLUMNS", targetColumns)
            .replace("$SOURCE_COLUMNS", sourceColumns);

        if (!jc.executeQuery(this, catalog, mergeQuery)) {
          return MaestroState.FAILED;
        }

        return MaestroState.COMPLETE;
      }

    } catch (Exception e) {
      this.dbLogError("Delta merge failed", e);
    } finally {
      if (jc != null) {
        Helper.unlock(jc);
      }
    }

    return MaestroState.FAILED;

  }

  /**
   * For keys "id / region" with aliases orders and B, each key is trimmed and the result is
   * orders.id = B.id AND orders.region = B.region.
   */
  String getEquiJoinKeysCondition_Deprecated(String leftAlias, String rightAlias) {
    String condition = "";

    for (String str : sourceStep.getKeys().split("/")) {
      String expr = leftAlias + "." + str.trim() + " = " + rightAlias + "." + str.trim();

      if (condition.length() > 0)
        condition = condition + " AND " + expr;
      else
        condition = expr;
    }

    return condition;
  }

  /**
   * Builds a WHERE clause that selects rows at or above the target's current maximum watermark.
   * The default MAX query can be replaced by the delta.watermark.query option, whose $EXPRESSION,
   * $COLUMN and $TARGET placeholders are filled in the same way.
   */
  public String getDeltaExpression() throws Exception {

    JdbcConnection jc = null;
    ResultSet rs = null;
    try {

      jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
      jc.connect(this, catalog);

      String sql = "SELECT MAX(" + sourceStep.getWatermarkExpression() + ")" +
          " FROM " + Helper.getTablePathNQ(this, schema, table);

      if (!loadOptionsArg.isDefault("delta.watermark.query")) {
        sql = loadOptionsArg.getString("delta.watermark.query")
            .replace("$EXPRESSION", sourceStep.getWatermarkExpression())
            .replace("$COLUMN", sourceStep.getWatermarkExpression())
            .replace("$TARGET", Helper.getTablePathNQ(this, schema, table));
      }

      dbLogInfo("Running delta watermark sql: " + sql);
      rs = jc.getResultSet(getVarData(sql));
      ResultSetMetaData rsmd = rs.getMetaData();

      // An empty target gives a NULL maximum, in which case no watermark filter is applied.
      rs.next();
      int sqlType = rsmd.getColumnType(1);

      String value = rs.getString(1);
      String output = value;

      dbLogInfo("Max value is: " + value);

      if (value == null)
        return "WHERE 1=1";

      // Numeric types go in unquoted; for a maximum of 42 the clause is WHERE <watermark> >= 42.
      // Because the comparison is >=, rows equal to the maximum are selected again.
      if (sqlType == java.sql.Types.TINYINT ||
          sqlType == java.sql.Types.SMALLINT ||
          sqlType == java.sql.Types.INTEGER ||
          sqlType == java.sql.Types.BIGINT ||
          sqlType == java.sql.Types.FLOAT ||
          sqlType == java.sql.Types.REAL ||
          sqlType == java.sql.Types.DOUBLE ||
          sqlType == java.sql.Types.NUMERIC ||
          sqlType == java.sql.Types.DECIMAL) {
        return "WHERE " + sourceStep.getWatermarkExpression() + " >= " + output;
      }

      else if (sqlType == java.sql.Types.DATE) {

        // DATE and TIMESTAMP values are formatted with Helper's formats and quoted; any other type
        // is quoted using its raw string value.
        value = Helper.DATEFORMAT.format(rs.getDate(1));
        return "WHERE " + sourceStep.getWatermarkExpression() + " >= '" + value + "'";
      } else if (sqlType == java.sql.Types.TIMESTAMP) {

        value = Helper.TIMESTAMPFORMAT.format(rs.getTimestamp(1));
        return "WHERE " + sourceStep.getWatermarkExpression() + " >= '" + value + "'";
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

  /**
   * The OBJECT_ID guard makes the drop a no-op when no object of that name exists, so it can run
   * before creation and again at cleanup.
   */
  String getDropTableSQL(String table_path) {
    return "IF OBJECT_ID('" + table_path + "', 'u') IS NOT NULL DROP TABLE " + table_path;
  }

  String getDropExternalTableSQL(String table_path) {
    return "IF OBJECT_ID('" + table_path + "', 'u') IS NOT NULL DROP EXTERNAL TABLE " + table_path;
  }
}
