/*
 * Copies rows from this step's input table into a target table on the job's MPP database. Before
 * copying, it can create a temporary or permanent table, or check that an existing one is there.
 * initializeDerivative reads the settings from the step XML. executeDerivative calls
 * runRegularJob, which works out the source metadata, connects, prepares the target, truncates it
 * if asked, then either upserts or inserts, and can run statistics and vacuum afterwards. The
 * shared fields jdbcConnection and srcMeta are set inside runRegularJob and then read by the
 * create, CDC and insert helpers, so those helpers only work when called from that flow.
 */
package org.ixveria.engine.steps.general.core;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.engine.parallel.steps.ParallelGroupNode;
import org.ixveria.engine.parallel.steps.ParallelOnstageMetricsCounterNode;
import org.ixveria.engine.steps.redshift.core.RedshiftStage;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.w3c.dom.Element;

public class GeneralSQLTable extends BaseStep {
	//public
	public String database="", schema="", table="";
	/**
	 * runRegularJob tests isTemp, isCreate and isExisting one after another, not as alternatives,
	 * so a later enabled block overwrites the target location set by an earlier one.
	 */
	public boolean isCreate=false, isExisting=false, isTemp=false;
	/**
	 * isCDC chooses between delete-plus-insert and plain insert; the other three add a step before
	 * or after the transfer.
	 */
	boolean isCDC=false, isTruncate=false, isStatistics=false, isVacuum=false;
	/**
	 * Assigned in runRegularJob from the first input meta; it is left null when that meta is
	 * missing or empty, and the null checks below depend on this.
	 */
	public BaseMeta srcMeta=null;
	/**
	 * Obtained from getMppConnection in runRegularJob and released in its finally block.
	 */
	JdbcConnection jdbcConnection=null;
	/**
	 * Receives a metrics counter node only when an onstage source is found four steps upstream.
	 */
	ParallelGroupNode parallelMetricsTarget = new ParallelGroupNode(1);
	boolean isLineageMode=true;

	/**
	 * In the shown code only the Synapse create branch reads distMode, where
	 * "REPLICATE_ON_ALL_NODES" selects REPLICATE distribution and any other value selects
	 * ROUND_ROBIN.
	 */
	public String distMode = "DEFAULT", sortMode ="DEFAULT";


	/**
	 * All wiring is done by BaseStep; the settings are read later in initializeDerivative.
	 */
	public GeneralSQLTable(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	/**
	 * Reads every setting from stepDetailElement, turning the flag strings into booleans with
	 * Helper.isTrue, and always returns true.
	 */
	@Override
	public boolean initializeDerivative() {
		//output to variables
		database = this.getValue("database", stepDetailElement);
		schema = this.getValue("schema", stepDetailElement);
		table = this.getValue("table", stepDetailElement);
		isCreate = Helper.isTrue(this.getValue("isCreate", stepDetailElement));
		isExisting = Helper.isTrue(this.getValue("isExisting", stepDetailElement));
		isTemp = Helper.isTrue(this.getValue("isTemp", stepDetailElement));
		isCDC = Helper.isTrue(this.getValue("isCDC", stepDetailElement));
		isTruncate = Helper.isTrue(this.getValue("isTruncate", stepDetailElement));
		isStatistics = Helper.isTrue(this.getValue("isStatistics", stepDetailElement));
		isVacuum = Helper.isTrue(this.getValue("isVacuum", stepDetailElement));
		// If reading either mode throws, the exception is swallowed; a mode that was not yet
		// assigned keeps its "DEFAULT" value, and the step is still initialized.
		try {
			distMode = this.getValue("distMode", stepDetailElement);
			sortMode = this.getValue("sortMode", stepDetailElement);
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * When the step two levels upstream is a RedshiftStage, its output columns replace this step's
	 * output columns. Any exception, such as a missing upstream step, is ignored, and the run
	 * continues with the current metadata.
	 */
	@Override
	public MaestroState executeDerivative() {
		//for streams, we override metadata with source step if lazy metadata
		try {if (getSourceStep1().getSourceStep1() instanceof RedshiftStage)
			outputMeta.assertColumnsReplace(getSourceStep1().getSourceStep1().outputMeta.columnsList);
		} catch (Exception e){}
		//go
		return runRegularJob();
	}

	/**
	 * Chooses a check from srcMeta.objectType: TABLE, TEMP_TABLE and TEMP_EXTERNAL_TABLE use the
	 * table path, TEMP_VIEW uses the view path, and any other type is not checked. srcMeta must be
	 * non-null here.
	 */
	void assertColumns(JdbcConnection jc) {
		dbLogInfo("Asserting metadata from source type: " + srcMeta.objectType);
		if (srcMeta.objectType == MetaTypes.TABLE) assertFromTable(jdbcConnection);
		if (srcMeta.objectType == MetaTypes.TEMP_TABLE) assertFromTable(jdbcConnection);
		if (srcMeta.objectType == MetaTypes.TEMP_EXTERNAL_TABLE) assertFromTable(jdbcConnection);
		if (srcMeta.objectType == MetaTypes.TEMP_VIEW) assertFromView(jdbcConnection);
	}
	/**
	 * Builds the source layout as a throwaway table named by a temp GUID in the connection's MPP
	 * catalog and schema, using the $QUERY_CTAS template. It then has the connection compare that
	 * layout with the target named in outputMeta, and drops the throwaway table. Exceptions are
	 * printed and do not fail the step.
	 */
	void assertFromTable(JdbcConnection jc) {
		try {
			// The always-false predicate returns no rows, so the CTAS copies only the column
			// structure.
			String selectSQL = "select * from " +srcMeta.getTablePath()+ " where 1=0";
			String sql_ctas = getVarData("$QUERY_CTAS");
			String guid = getTempTableGuid();
			String test_table_path =outputMeta.getTablePath(jc.mppCatalog, jc.mppSchema, guid);
			//assert table
			sql_ctas = sql_ctas.replace("$TARGET", test_table_path).replace("$SELECT_QUERY", selectSQL);
			jc.executeSilent(sql_ctas);
			jc.assertTargetMppTable(this, jc.mppCatalog, jc.mppSchema, guid, outputMeta.catalogName, outputMeta.schemaName, outputMeta.tableOrViewName, this);
			//drop the table
			jc.dropTable(this, test_table_path);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	void assertFromView(JdbcConnection jc) {
	}


	/**
	 * Builds a CREATE TABLE statement for the job's database type from outputMeta's columns and
	 * its distribute and organize column lists, runs it in outputMeta's catalog, and returns
	 * whether it succeeded. Database types not listed get only the column definitions.
	 */
	boolean run_base_create_table(){
		dbLogInfo("Asserting Table");
		//
		if (this.job.jobType==JobTypes.NETEZZA) {
			String createQuery = "CREATE TABLE " + outputMeta.getTablePath() + " (" + outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ")";
			String distColumns = outputMeta.getDistributeColumnsCSV_QUOTED();
			String orgColumns = outputMeta.getOrganizeColumnsCSV_QUOTED();
			// When no distribute columns are set, rows are spread at random rather than hashed.
			if (distColumns == null) createQuery += " DISTRIBUTE ON RANDOM";
			else createQuery += " DISTRIBUTE ON (" + distColumns + ")";
			if (orgColumns != null) createQuery += " ORGANIZE ON (" + orgColumns + ")";
			return jdbcConnection.executeQuery(this, outputMeta.catalogName, createQuery);
		} else if (this.job.jobType==JobTypes.CLICKHOUSE) {
			String createQuery = "CREATE TABLE " + outputMeta.getTablePath() + " (" + outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ")";
			String distColumns = outputMeta.getDistributeColumnsCSV_QUOTED();
			String orgColumns = outputMeta.getOrganizeColumnsCSV_QUOTED();
			// The MergeTree engine is always added; distribute columns become the partition key
			// and organize columns become the ORDER BY key.
			createQuery += " ENGINE = MergeTree";
			if (distColumns != null) createQuery += " PARTITION BY (" + distColumns + ")";
			if (orgColumns != null) createQuery += " ORDER BY (" + orgColumns + ")";
			return jdbcConnection.executeQuery(this, outputMeta.catalogName, createQuery);
		} else if (this.job.jobType==JobTypes.FIREBOLT) {
			String createQuery = "CREATE FACT TABLE " + outputMeta.getTablePath() + " (" + outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ")";
			String distColumns = outputMeta.getDistributeColumnsCSV_QUOTED();
			String orgColumns = outputMeta.getOrganizeColumnsCSV_QUOTED();
			// The column lists are added without parentheses, unlike the other branches.
			if (distColumns != null) createQuery += " PARTITION BY " + distColumns;
			if (orgColumns != null) createQuery += " PRIMARY INDEX " + orgColumns;
			return jdbcConnection.executeQuery(this, outputMeta.catalogName, createQuery);
		} else if (this.job.jobType==JobTypes.YELLOWBRICK) {
			String createQuery = "CREATE TABLE " + outputMeta.getTablePath() + " (" + outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ")";
			String distColumns = outputMeta.getDistributeColumnsCSV_QUOTED();
			String sortColumns  = outputMeta.getOrganizeColumnsCSV_QUOTED();
			// The secure columns of the metadata become the CLUSTER ON list.
			String clusterColumns  = outputMeta.getSecureColumnsCSV_QUOTED();

			if (distColumns == null) createQuery += " DISTRIBUTE RANDOM";
			else createQuery += " DISTRIBUTE ON (" + distColumns + ")";
			if (sortColumns!=null) createQuery += " SORT ON (" + sortColumns + ")";
			if (clusterColumns!=null) createQuery += " CLUSTER ON (" + clusterColumns + ")";
			return jdbcConnection.executeQuery(this, outputMeta.catalogName, createQuery);
		} else if (this.job.jobType==JobTypes.GREENPLUM) {
			// The default uses columnar append-optimized storage with random distribution; it is
			// replaced only when at least one distribute column exists, and then the storage
			// options are dropped.
			String DISTRIBUTE_LINE = "WITH (appendoptimized=true, orientation=column) DISTRIBUTED RANDOMLY";
			String TABLE_DDL = "";
			String distribute_columns = outputMeta.getDistributeColumnsCSV_QUOTED();
			if (!Helper.isNullOrEmptyStr(distribute_columns)) DISTRIBUTE_LINE = "DISTRIBUTED BY (" + distribute_columns + ")";
			TABLE_DDL = "CREATE TABLE " + outputMeta.getTablePath() + "(";
			for (int i=0; i<outputMeta.columnsList.size(); i++) {
				Column sc = outputMeta.columnsList.get(i);
				if (i==0) TABLE_DDL += getColumnDDL_GPDB(sc);
				else TABLE_DDL += ", " + getColumnDDL_GPDB(sc);
			}
			TABLE_DDL += ") " + DISTRIBUTE_LINE;
			return jdbcConnection.executeQuery(this, outputMeta.catalogName, TABLE_DDL);
		} else if (this.job.jobType==JobTypes.REDSHIFT) {
			String sortStyle = "COMPOUND";
			String sort_columns = outputMeta.getOrganizeColumnsCSV_QUOTED();
			String ORGANIZE_LINE = "";
			String TABLE_DDL = "";
			long rows = 0;
			// Counts the source rows to pick a sort style; if the count query or the parsing
			// fails, rows stays 0.
			try {
				rows = Long.parseLong(jdbcConnection.getQueryValueString(srcMeta.catalogName, "select count(1) from " + srcMeta.getTablePath()));
			} catch (Exception e) {}
			// For example, with a threshold of 1,000,000, a source of 500 rows keeps COMPOUND,
			// while 2,000,000 rows or 0 rows (including a failed count) give INTERLEAVED.
			if (rows > job.jobVariables.getVariableValueInt("$SYSTEM_LARGE_OBJECT_ROWS")) sortStyle = "INTERLEAVED";
			if (rows == 0) sortStyle = "INTERLEAVED";
			// Without organize columns, no SORTKEY clause is added; distribution is set per column
			// through DISTKEY in getColumnDDL_RedshiftDB.
			if (!Helper.isNullOrEmptyStr(sort_columns)) ORGANIZE_LINE = sortStyle + " SORTKEY (" + sort_columns + ")";
			TABLE_DDL = "CREATE TABLE " + outputMeta.getTablePath() + "(";
			for (int i=0; i<outputMeta.columnsList.size(); i++) {
				Column sc = outputMeta.columnsList.get(i);
				if (i==0) TABLE_DDL += getColumnDDL_RedshiftDB(sc);
				else TABLE_DDL += ", " + getColumnDDL_RedshiftDB(sc);
			}
			TABLE_DDL += ") ";
			if (ORGANIZE_LINE.length() > 0) TABLE_DDL += " " + ORGANIZE_LINE;
			return jdbcConnection.executeQuery(this, outputMeta.catalogName, TABLE_DDL);
		} else if (this.job.jobType==JobTypes.SNOWFLAKE) {
			String CLUSTER_LINE = "";
			String TABLE_DDL = "";

			String cluster_columns = outputMeta.getOrganizeColumnsCSV_QUOTED();
			if (!Helper.isNullOrEmptyStr(cluster_columns)) CLUSTER_LINE = "CLUSTER BY (" + cluster_columns + ")";
			TABLE_DDL = "CREATE TABLE " + outputMeta.getTablePath() + "(";
			for (int i=0; i<outputMeta.columnsList.size(); i++) {
				Column sc = outputMeta.columnsList.get(i);
				if (i==0) TABLE_DDL += getColumnDDL_SnowDB(sc);
				else TABLE_DDL += ", " + getColumnDDL_SnowDB(sc);
			}
			// The CLUSTER BY clause is added only when organize columns exist.
			if (CLUSTER_LINE.length() > 0) TABLE_DDL += ") " + CLUSTER_LINE;
			else TABLE_DDL += ")";
			return jdbcConnection.executeQuery(this, outputMeta.catalogName, TABLE_DDL);
		} else if (this.job.jobType==JobTypes.SYNAPSE) {
			String CLUSTER_LINE = "CLUSTERED COLUMNSTORE INDEX";
			String TABLE_DDL = "";

			String cluster_columns = outputMeta.getOrganizeColumnsCSV_QUOTED();
			// ORDER is added only when organize columns exist, and HASH takes only the first
			// distribute column, so distribute columns A and B give HASH(A).
			if (outputMeta.getOrganizeColumnsList_QUOTED().size()>0) CLUSTER_LINE += " ORDER (" + cluster_columns + ")";
			if (outputMeta.getDistributeColumnsList().size()>0){
				CLUSTER_LINE+=" ,DISTRIBUTION = HASH(" + outputMeta.getDistributeColumnsList().get(0) + ")";
			} else {
				if (this.distMode.equals("REPLICATE_ON_ALL_NODES")) {
					CLUSTER_LINE += " ,DISTRIBUTION = REPLICATE";
				} else {
					CLUSTER_LINE += " ,DISTRIBUTION = ROUND_ROBIN";
				}
			}
			TABLE_DDL = "CREATE TABLE " + outputMeta.getTablePath() + "(";
			for (int i=0; i<outputMeta.columnsList.size(); i++) {
				Column sc = outputMeta.columnsList.get(i);
				if (i==0) TABLE_DDL += getColumnDDL_SqlDB(sc);
				else TABLE_DDL += ", " + getColumnDDL_SqlDB(sc);
			}
			TABLE_DDL += ") WITH (" + CLUSTER_LINE + ")";
			return jdbcConnection.executeQuery(this, outputMeta.catalogName, TABLE_DDL);
		} else if (this.job.jobType==JobTypes.EXASOL) {
			// DISTRIBUTE BY and PARTITION BY go inside the column parenthesis as extra entries,
			// which is why the closing parenthesis is added last.
			String createQuery = "CREATE TABLE " + outputMeta.getTablePath() + " (" + outputMeta.getColumnsWithDataTypesCSV_QUOTED_Exasol();
			String distColumns = outputMeta.getDistributeColumnsCSV_QUOTED();
			String orgColumns = outputMeta.getOrganizeColumnsCSV_QUOTED();
			if (distColumns != null) createQuery += "\n,DISTRIBUTE BY " + distColumns;
			if (orgColumns != null) createQuery += "\n,PARTITION BY " + orgColumns;
			createQuery += ")";
			return jdbcConnection.executeQuery(this, outputMeta.catalogName, createQuery);
		} else {
			// Fallback for other database types: only the columns and their types.
			String createQuery = "CREATE TABLE " + outputMeta.getTablePath() + " (" + outputMeta.getColumnsWithDataTypesCSV_QUOTED() + ")";
			return jdbcConnection.executeQuery(this, outputMeta.catalogName, createQuery);
		}
	}

	/**
	 * Upsert: deletes the target rows whose key columns match a source row, then inserts every
	 * source row. It returns false as soon as a statement fails, so the insert is not run after a
	 * failed delete.
	 */
	boolean run_base_cdc(){
		dbLogInfo("Running In Upsert Mode");
		if ((job.jobType == JobTypes.NETEZZA) || (job.jobType == JobTypes.YELLOWBRICK)){
			// NETEZZA and YELLOWBRICK match keys as a tuple built from the comma key list, and
			// insert the source's own column list into the target's column list by position.
			String DELETE_QUERY = "DELETE FROM " + outputMeta.getTablePath() + " WHERE (" + outputMeta.getKeyColumnsCommaCSV_QUOTED() + ") IN (" + "SELECT " + outputMeta.getKeyColumnsCommaCSV_QUOTED() + " FROM " + srcMeta.getTablePath() + ")";
			if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, outputMeta.schemaName, outputMeta.tableOrViewName, DELETE_QUERY)) return false;
			//
			String INSERT_QUERY = "INSERT INTO " + outputMeta.getTablePath() + " (" + outputMeta.getColumns_CSV_QUOTED() + ") SELECT " + srcMeta.getColumns_CSV_QUOTED() + " FROM " + srcMeta.getTablePath();
			if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, outputMeta.schemaName, outputMeta.tableOrViewName, INSERT_QUERY)) return false;
			//
			return true;
		} else {
			//delete query
			String DELETE_QUERY = "DELETE FROM " + outputMeta.getTablePath() + " WHERE (" + outputMeta.getKeyColumnsCSV_QUOTED_Trimmed() + ") IN (" + "SELECT " + outputMeta.getKeyColumnsCSV_QUOTED_Trimmed() + " FROM " + srcMeta.getTablePath() + ")";
			// For CLICKHOUSE, the delete statement comes from the $QUERY_CDC_DELETE template, with
			// $TARGET, $KEY_COLUMNS and $SOURCE filled in.
			if (job.jobType == JobTypes.CLICKHOUSE) {
				DELETE_QUERY = this.job.jobVariables.getVariableValue("$QUERY_CDC_DELETE").replace("$TARGET", outputMeta.getTablePath()).replace("$KEY_COLUMNS", outputMeta.getKeyColumnsCSV_QUOTED_Trimmed()).replace("$SOURCE", srcMeta.getTablePath());
				//run the delete
				if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, outputMeta.schemaName, outputMeta.tableOrViewName, DELETE_QUERY)) return false;
			}
			if (job.jobType == JobTypes.FIREBOLT) {
				//do nothing; firebolt does not have deletes; we will just insert on keys
			} else {
				//run the delete
				if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, outputMeta.schemaName, outputMeta.tableOrViewName, DELETE_QUERY)) return false;
			}
			//process
			String INSERT_QUERY = "INSERT INTO " + outputMeta.getTablePath() + " (" + outputMeta.getColumns_CSV_QUOTED_NO_IDENTITY() + ") SELECT " + outputMeta.getColumns_CSV_QUOTED_NO_IDENTITY() + " FROM " + srcMeta.getTablePath();
			// The target's non-identity column names are selected from the source as well, so the
			// source must have columns with those names; the database fills in identity values.
			if (!jdbcConnection.executeQuery(this, outputMeta.catalogName, outputMeta.schemaName, outputMeta.tableOrViewName, INSERT_QUERY)) return false;
			return true;
		}
	}

	/**
	 * Plain insert-select of the whole source into the target, returning the executeQuery result.
	 */
	boolean run_base_direct(){
		dbLogInfo("Running In Insert Mode");
		if ((job.jobType == JobTypes.NETEZZA) || (job.jobType == JobTypes.YELLOWBRICK)){
			// Columns are matched by position: the source column list must line up in count and
			// order with the target list.
			String INSERT_QUERY = "INSERT INTO " + outputMeta.getTablePath() + " (" + outputMeta.getColumns_CSV_QUOTED() + ") SELECT " + srcMeta.getColumns_CSV_QUOTED() + " FROM " + srcMeta.getTablePath();
			return jdbcConnection.executeQuery(this, outputMeta.catalogName, outputMeta.schemaName, outputMeta.tableOrViewName, INSERT_QUERY);
		} else {
			// Reuses the target's non-identity column names on the source side, as in
			// run_base_cdc.
			String INSERT_QUERY = "INSERT INTO " + outputMeta.getTablePath() + "(" + outputMeta.getColumns_CSV_QUOTED_NO_IDENTITY() + ") SELECT " + outputMeta.getColumns_CSV_QUOTED_NO_IDENTITY() + " FROM " + srcMeta.getTablePath();
			return jdbcConnection.executeQuery(this, outputMeta.catalogName, outputMeta.schemaName, outputMeta.tableOrViewName, INSERT_QUERY);
		}
	}

	/**
	 * Delegates cleanup of database objects to outputMeta; an exception is logged and the method
	 * returns false.
	 */
	@Override
	public boolean runCleanup() {
		try {
			//call internal cleaning
			return outputMeta.cleanDatabaseObjects(this);
		} catch (Exception e) {
			this.dbLogError(e);
		}
		return false;
	}

	String getColumnDDL_DashDB(Column sc){
		if (sc.isIdentity){
			return Helper.dQuoteStr(sc.columnName) + " " + sc.dataType  + " NOT NULL GENERATED ALWAYS AS IDENTITY (START WITH 10000, INCREMENT BY 1)";
		}else{
			return Helper.dQuoteStr(sc.columnName) + " " + sc.dataType;
		}
	}

	/**
	 * Adds DISTKEY to distribute columns; IDENTITY is added only when the column is also a
	 * distribute column.
	 */
	String getColumnDDL_RedshiftDB(Column sc){
		if (sc.isDistribute && sc.isIdentity){
			return Helper.dQuoteStr(sc.columnName) + " " + sc.dataType  + " DISTKEY IDENTITY";
		} else if (sc.isDistribute){
			return Helper.dQuoteStr(sc.columnName) + " " + sc.dataType  + " DISTKEY";
		}else{
			return Helper.dQuoteStr(sc.columnName) + " " + sc.dataType;
		}
	}



	/**
	 * Appends IDENTITY after the declared type for identity columns.
	 */
	String getColumnDDL_SnowDB(Column sc){
		if (sc.isIdentity){
			return Helper.dQuoteStr(sc.columnName) + " " + sc.dataType  + " IDENTITY";
		}else{
			return Helper.dQuoteStr(sc.columnName) + " " + sc.dataType;
		}
	}

	/**
	 * Identity columns start at 1, step by 1, and are declared NOT NULL.
	 */
	String getColumnDDL_SqlDB(Column sc){
		if (sc.isIdentity){
			return Helper.dQuoteStr(sc.columnName) + " " + sc.dataType  + " identity(1,1) not null";
		} else {
			return Helper.dQuoteStr(sc.columnName) + " " + sc.dataType;
		}
	}

	/**
	 * Identity columns take BIGSERIAL in place of their declared dataType.
	 */
	String getColumnDDL_GPDB(Column sc){
		if (sc.isIdentity){
			return Helper.dQuoteStr(sc.columnName) + " " + "BIGSERIAL";
		} else {
			return Helper.dQuoteStr(sc.columnName) + " " + sc.dataType;
		}
	}


	/**
	 * Main flow, in this order: metrics setup, source selection, type normalization, connection,
	 * target preparation, truncate, transfer, then statistics and vacuum. Each failure returns
	 * FAILED, and the finally block unlocks the connection on every path.
	 */
	MaestroState runRegularJob (){

		//get parallel status
		GeneralOnstage onstage = null;
		try {
			// Casting the step four levels upstream fails, or throws, when it is not a
			// GeneralOnstage or the chain is broken; onstage is then null and no metrics node is
			// added.
			onstage =(GeneralOnstage)getSourceStep1().getSourceStep1().getSourceStep1().getSourceStep1();
			//make the new node
			dbLogInfo("Onstage source found: " + onstage.connectionName + "." + onstage.tableName);
			ParallelOnstageMetricsCounterNode node = new ParallelOnstageMetricsCounterNode(this, table, onstage, this, true);
			parallelMetricsTarget.addNode(node);
		} catch (Exception e) {
			onstage=null;
		}

		//if metadata is null, make sure we choose inputmetadata before it gets overwritten on linage mode
		srcMeta = this.getInputMeta1();
		// An empty input meta is treated the same as no input, so the temp and create blocks fail
		// and an existing-table run skips the transfer.
		if (srcMeta!=null && srcMeta.isEmpty()) srcMeta=null;

		try {
			//if we are creating in clickhouse, mesh all tredshift style metas (conventional) to clickhouse, before sending metadata forward (creating metavaraibles)
			//if we create clickhouse entries; we lower data types
			if ((job.jobType == JobTypes.CLICKHOUSE||job.jobType == JobTypes.FIREBOLT) && (isTemp||isCreate)){
				//in booth case below, we need to pull in the incoming meta
				Helper.setNullableMetaFormat(srcMeta,  this.job);
				Helper.setNullableMetaFormat(inputMeta,  this.job);
				Helper.setNullableMetaFormat(transitMeta,  this.job);
				Helper.setNullableMetaFormat(outputMeta,  this.job);
			}

			//connect
			jdbcConnection = getMppConnection();

			//temp
			if (isTemp){
				// Temporary tables go into the connection's MPP catalog and schema under a
				// generated name, not into the configured database, schema and table.
				outputMeta.catalogName = jdbcConnection.mppCatalog;
				outputMeta.schemaName = jdbcConnection.mppSchema;
				//if it is a temp table, set the table name to guid
				outputMeta.tableOrViewName = getGuidName();
				//special types
				outputMeta.objectType = MetaTypes.TEMP_TABLE;
				//target connection
				jdbcConnection.connect(this, outputMeta.catalogName);
				//run the table create
				if (srcMeta==null) {
					// A temporary table needs input metadata to build its columns, so the step
					// fails before any DDL is run.
					dbLogError("Input is empty for temp table"); return MaestroState.FAILED;
				} else if (!run_base_create_table()) return MaestroState.FAILED;
			}

			//create physical table
			if (isCreate){
				// The configured names may contain variables, which getVarData resolves.
				outputMeta.catalogName = this.getVarData(database);
				outputMeta.schemaName = this.getVarData(schema);
				outputMeta.tableOrViewName = this.getVarData(table);
				outputMeta.objectType = MetaTypes.TABLE;
				//connect
				jdbcConnection.connect(this, outputMeta.catalogName);
				//pull srcmeta from source
				if (srcMeta==null) srcMeta = this.getInputMeta1();
				//check for null
				if (srcMeta==null) {
					dbLogError("Input is empty for create table"); return MaestroState.FAILED;
				} else if (!jdbcConnection.mppTableExists(outputMeta) && !run_base_create_table()) return MaestroState.FAILED;
				//no matter what (table existed or not) we assert from source
				this.assertColumns(jdbcConnection);
			}

			//physical table; source is optional
			if (isExisting) {
				outputMeta.catalogName = this.getVarData(database);
				outputMeta.schemaName = this.getVarData(schema);
				outputMeta.tableOrViewName = this.getVarData(table);
				outputMeta.objectType = MetaTypes.TABLE;
				// Checked before connecting, so a missing table fails the step without connecting
				// to its catalog.
				if (!jdbcConnection.mppTableExists(outputMeta)) {
					dbLogError("Precheck Failed. Table: " + outputMeta.getTablePath() + " does not exist"); return MaestroState.FAILED;
				}
				jdbcConnection.connect(this, outputMeta.catalogName);
				//we can run with no input, but we skip the metadata checks
				if (srcMeta!=null) this.assertColumns(jdbcConnection);
			}

			//run truncate
			if (isTruncate) if (!jdbcConnection.runTruncate(outputMeta)) return MaestroState.FAILED;

			//run transfer
			if (isExisting && srcMeta==null) {
				//no input, nothing to transfer
			} else if (isCDC) {
				//get row count
				long rowCount = jdbcConnection.getRowCount(outputMeta.catalogName, outputMeta.getTablePath());
				//According to row count call the appropriate protocol
				if (rowCount > 0) {
					dbLogInfo("Target row count is: " + rowCount+", running upsert");
					if (!run_base_cdc()) return MaestroState.FAILED;//delete + insert
				} else {
					dbLogInfo("Target row count is: " + rowCount+", running direct insert");
					if (!run_base_direct()) return MaestroState.FAILED;//just insert
				}
			} else if (!run_base_direct()) return MaestroState.FAILED;

			//run statistics
			if (isStatistics) jdbcConnection.runStatistics(outputMeta);

			//run vacuum
			if (isVacuum) jdbcConnection.runVacuum(outputMeta);

			//get parallel metrics if set
			if (onstage!=null) {
				// Called only when a metrics node was added; its return value is not used here.
				parallelMetricsTarget.getExitStatus();
			}

			return MaestroState.COMPLETE;
		} catch (Exception e) {
			// Any exception during the run is printed and logged, and the step fails.
			e.printStackTrace();
			dbLogError(e);
			return MaestroState.FAILED;
		} finally {
			Helper.unlock(jdbcConnection);
		}
	}

}
