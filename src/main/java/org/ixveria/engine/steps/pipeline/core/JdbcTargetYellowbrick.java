/*
 * Loads rows from a JdbcSource or DataSource step into a Yellowbrick table in two phases: files
 * are bulk-loaded in parallel into a transient table, then copied into the target with SQL.
 * initializeDerivative reads the settings. parallelLoadInitialize then recreates the transient
 * table, optionally truncates the target, builds the thread group and prepares the target and its
 * column lists. parallelLoadStart hands each file to a JdbcTargetYellowbrickLoaderThread, which
 * gets its shell command from getLoadCommand. executeDerivative checks the group's exit status and
 * calls merge, which either inserts the rows or first deletes target rows with matching keys;
 * runCleanup drops the transient table unless keep.temp is set.
 */
package org.ixveria.engine.steps.pipeline.core;

import java.io.File;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;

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

public class JdbcTargetYellowbrick extends BaseStep 
{	
	public String connection = "";
	public String catalog = "DEFAULT";	
	public String schema = "ADMIN";	
	public String table = "";	
	
	/**
	 * Supplies the keep.temp, load.options and delta.watermark.query options read by runCleanup,
	 * getLoadCommand and getDeltaExpression.
	 */
	AgentArg loadOptionsArg = null;	
	
	int threads = 1;
	boolean truncate = false;	
	
	/**
	 * Created in parallelLoadInitialize with the configured thread count. parallelLoadStart and
	 * executeDerivative use it without a null check, so initialization must run first.
	 */
	ParallelGroupNode parallelNodeGroup = null;
	/**
	 * parallelLoadInitialize replaces both values again with the connection's mppCatalog and
	 * mppSchema, and the merges and cleanup use those final values.
	 */
	String tmpDatabase = "ELTMAESTRO"; //overridden in initializeDerivative
	String tmpSchema = "ADMIN"; //overridden in initializeDerivative
	/**
	 * Set in parallelLoadInitialize; this is the name of the transient table inside tmpDatabase
	 * and tmpSchema.
	 */
	String tmpTableName = null;
	int currentIndex = 0;
	/**
	 * Receives the transit metadata columns as source and the target table's real columns as
	 * target, and assertTargetTable derives the two column lists from it.
	 */
	ColumnMapper mapper = new ColumnMapper();
	/**
	 * These two lists are filled by assertTargetTable and used by both merges when no explicit
	 * column links are defined.
	 */
	String sourceColumns = "";
	String targetColumns = "";

	/**
	 * These three values come from connection properties and are substituted into the load.options
	 * template by getLoadCommand.
	 */
	String YBHOST;
	String YBPORT;
	String YBUSER;
	String YBDATABASE;
	
	public JdbcTargetYellowbrick(String stepType, int stepId, String stepName, Element stepElement, Job jobInput)
	{
		super(stepType, stepId, stepName, stepElement, jobInput);
	}	
	
	/**
	 * Reads the settings from the step element and resolves variables in them. Any exception, for
	 * example a threads value that is not an integer, is printed and makes it return false.
	 */
	@Override
	public boolean initializeDerivative()
	{
		try
		{
			connection = getVarData(getValue("connection", stepDetailElement));
			catalog = getVarData(getValue("catalog", stepDetailElement));		
			schema = getVarData(getValue("schema", stepDetailElement));
			table = getVarData(getValue("table", stepDetailElement));				
			threads = Integer.parseInt(getVarData(getValue("threads", stepDetailElement)));
			truncate =  Helper.isTrue(getValue("truncate", stepDetailElement));			
						
			loadOptionsArg = new AgentArg(getVarData(getValue("loadOptionsArg", stepDetailElement)));

			// These system defaults are only starting values for the transient table location.
			tmpDatabase = getVarData("$SYSTEM_DEFAULT_DATABASE");
			tmpSchema = getVarData("$SYSTEM_DEFAULT_SCHEMA");

			return true;
		}catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Halts the remaining loader nodes if any loader flagged a problem, then requires a COMPLETE
	 * exit status from the group before merging. An exception from any step, including the merge,
	 * is logged and gives FAILED.
	 */
	@Override
	public MaestroState executeDerivative() 
	{
		try
		{	
			if(hasParallelLoadIssues || haltRequested)
			{						
				dbLogError("Terminating parallel loaders");
				parallelNodeGroup.haltNodes();
			}
						
			MaestroState state = parallelNodeGroup.getExitStatus();
			if(state != MaestroState.COMPLETE)
			{
				dbLogError("Error occured while loading");				
				return MaestroState.FAILED;
			}
			
			dbLogInfo("Merging to target");	
			MaestroState mergeState =  merge();
			
			return mergeState;
					
		}catch(Exception ex) {
			dbLogError(ex);
		}		
		return MaestroState.FAILED;
	}

	


	/**
	 * Returns true when keep.temp leaves the transient table in place, or when the DROP call
	 * returns without an exception. The boolean result of executeQuery is not consulted, so a drop
	 * that only reports failure still returns true.
	 */
	@Override
	public boolean runCleanup()
	{
		if(loadOptionsArg.isTrue("keep.temp"))
		{
			dbLogInfo("Transient table is not dropped: " + Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));
			return true;
		}
		
		JdbcConnection jc = null;
		try
		{						
			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, tmpDatabase);		

			jc.executeQuery(this, tmpDatabase,  "DROP TABLE " + Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName) );
			return true;
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			// In every method here that borrows a connection, Helper.unlock releases it in a
			// finally block.
			if(jc != null) { Helper.unlock(jc); }
		}
		return false;
	}
	
	/**
	 * Runs when a sender step announces itself. Only JdbcSource and DataSource senders are
	 * accepted, and the sender is kept as sourceStep, which later supplies the delimiter, keys and
	 * watermark expression.
	 */
	@Override
	public boolean parallelLoadInitialize(BaseStep senderStep) 
	{	
		JdbcConnection jc = null;				
		try
		{				
			if((senderStep instanceof JdbcSource) ||  (senderStep instanceof DataSource))
			{
				sourceStep = senderStep;
			}else {				
				dbLogError("Incompatible source step");				
				return false;
			}					
			
			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, tmpDatabase);
			// The transient table is placed in the connection's own catalog and schema, not in the
			// configured target's.
			tmpDatabase = jc.mppCatalog;
			tmpSchema = jc.mppSchema;

			YBHOST = jc.getConnectionProperty("YBHOST");
			YBPORT = jc.getConnectionProperty("YBPORT");
			YBUSER = jc.getConnectionProperty("YBUSER");
			YBDATABASE = jc.mppCatalog;
			
			// For example, connection yb1, catalog db, schema s and table t give
			// volt_yb1_db_s_t_thread_all, if getProperName returns those parts unchanged. The name
			// depends only on the target, so the DROP below removes a table left by an earlier
			// run.
			tmpTableName = "volt_" + Helper.getProperName(connection) + "_" + Helper.getProperName(catalog) + "_" + Helper.getProperName(schema) + "_" + Helper.getProperName(table) + "_" + "thread_all";
			tmpTableName = tmpTableName.trim();
			String ddl = getCreateTableDDLTemplate().replace("$TARGET", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName)); 
							
			// Drop errors are ignored because the table may not exist. Only a failed CREATE stops
			// initialization.
			jc.executeQueryIgnoreSilent(this, tmpDatabase, "DROP TABLE " + Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName)   , false);				
			if(!jc.executeQuery(this, tmpDatabase, ddl ))
			{				
				return false;
			}	
			
			if(truncate)
			{
				// A failed truncate is tolerated only when the target table does not exist yet,
				// because assertTargetTable creates it further down.
				String truncTargetQuery = getVarData("$QUERY_TRUNCATE").replace("$TARGET", Helper.getTablePathNQ(this, catalog, schema, table));
				if (!jc.executeQuery(this, catalog, truncTargetQuery ) && jc.mppTableExists(this, catalog, schema, table))
					return false;
			}			
			
			parallelNodeGroup = new ParallelGroupNode(threads);			
			dbLogInfo("Loader initialized with " + threads + " parallel threads");		
									
			// Besides making sure the target exists, this fills sourceColumns and targetColumns,
			// which the merges need.
			if(!assertTargetTable())
			{
				return false;
			}					
			return true;
			
		}catch(Exception e) {
			e.printStackTrace();
		}				
		
		finally {
			if(jc != null) Helper.unlock(jc);
		}		
		
		return false;
	}

	/**
	 * Synchronized so that concurrent callers add nodes one at a time. Once a problem has been
	 * flagged, it refuses every further file and also sets the source step's halt flag.
	 */
	@Override
	public synchronized boolean parallelLoadStart(BaseStep senderStep, Object dataObject)
	{		
		if(hasParallelLoadIssues || haltRequested)
		{
			error("Step has load issues, setting haltRequested = true");
			sourceStep.haltRequested = true;			
			haltRequested = true;
			return false;
		}			
		
		if(dataObject instanceof File)
		{
			File f = (File)dataObject;
			JdbcTargetYellowbrickLoaderThread node = new JdbcTargetYellowbrickLoaderThread(this, "Load." + f.getName(), f);
			
			// If the group does not start the node, the result of the node's silentAction becomes
			// the return value. That action gzips the file, and the loader's execute later handles
			// a .gz file by decompressing it first.
			if(!parallelNodeGroup.addNodeStart(node))
			{
				return node.silentAction();
			}else {
				return true;
			}
		}else {
			dbLogError("Incompatible object type received");
		}
		
		return false;
	}	
		
	/**
	 * Returns 0 when the count query returns an empty or null value, throws, or yields a value
	 * that is not numeric. A 0 therefore does not tell an empty table apart from an error.
	 */
	public long getTargetTableRowCount()
	{
		JdbcConnection jc = null;
		try
		{
			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, catalog);						
			String output = jc.getQueryTupleIgnore(catalog, "SELECT COUNT(*) FROM " + Helper.getTablePathNQ(this, catalog, schema, table));
			if(Helper.isNullOrEmptyStr(output)) return 0;
			else return Long.parseLong(output);					
		}catch(Exception e) {
		}
		finally {
			if(jc != null) Helper.unlock(jc);
		}
		return 0;
	}

	
	public String getLoadCommand(File filePath, String logFile, String badFile)
	{
		// The database and schema parts pass through Helper.enclose with a backslash-escaped
		// quote. The table name is used as it is.
		String TARGET = Helper.enclose(tmpDatabase,"\\\"") + "." + Helper.enclose(tmpSchema,"\\\"") + "." + tmpTableName;
		String options = loadOptionsArg.getArgValue("load.options")
		.replace("$YBHOST", YBHOST)
		.replace("$YBPORT", YBPORT)
		.replace("$YBUSER", YBUSER)
		.replace("$YBDATABASE", tmpDatabase)
		.replace("$LOGFILE", logFile)
		.replace("$BADFILE", badFile)
		.replace("$TARGET", TARGET)		
		.replace("--num-header-lines 1", "--num-header-lines 0" )
		.replace("$FILENAME", filePath.getAbsolutePath())
		.replace("$DELIMITER", sourceStep.getDelimiter())		
		;					
		return options;	
	}
	
	/**
	 * Column definitions come from the transit metadata, so both the transient table and a newly
	 * created target follow the source's column layout. DISTRIBUTE RANDOM asks Yellowbrick for
	 * random row distribution. Callers replace $TARGET.
	 */
	String getCreateTableDDLTemplate() {
		String ddlTemplate = "CREATE TABLE $TARGET (" + transitMeta.getColumnsWithDataTypesCSV_QUOTED("") + ") DISTRIBUTE RANDOM";
		return ddlTemplate;
	}
	
	/**
	 * Creates the target from the transit metadata when it is missing. It then reads the target's
	 * actual columns and builds the common column lists, and returns false with a logged error if
	 * any step throws.
	 */
	boolean assertTargetTable()
	{
		JdbcConnection jc = null;
		try {
			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, catalog);
			
			//Create the target table if it does not exist
			
			if(!jc.mppTableExists(this, catalog, schema, table) )
			{
					String ddl = getCreateTableDDLTemplate().replace("$TARGET", Helper.getTablePathNQ(this, catalog, schema, table));					
				
					jc.executeQuery(this, catalog, ddl );																				
					dbLogInfo("Table created: " + Helper.getTablePathNQ(this, catalog, schema, table) );
			}						
									
			for(Column scInput: transitMeta.columnsList )				
			{
					mapper.addSourceColumn(scInput);
			}
			
			// WHERE 1=0 makes the query return column metadata but no rows.
			for(IntegratorColumn col2 : jc.getIntegratorColumnsFromQuery(catalog, "SELECT * FROM " + Helper.getTablePathNQ(this, catalog, schema, table) + " WHERE 1=0" ))				
			{
				mapper.addTargetColumn(col2.getColumn());
			}		
			
			sourceColumns = mapper.getCommonColumnsSelectSourceCSV("");
			targetColumns = mapper.getCommonColumnsSelectTargetCSV("");			
			return true;
			
		}catch(Exception e) {
			dbLogError("Assert failed", e);
		}finally {
			if(jc != null) Helper.unlock(jc);
		}
		return false;
	}
	
	MaestroState merge() throws Exception
	{
		// A non-blank key string switches to the upsert path; a blank one is treated as no keys.
		if(sourceStep.getKeys().trim().length() > 0)
		{
			return runDeltaMerge();
		}
		return runDirectMerge();
	}
	
	/**
	 * Copies the transient table into the target with a single INSERT ... SELECT. When column
	 * links exist, they are first resolved against both tables and supply the column lists;
	 * otherwise the lists from assertTargetTable are used. A statement that reports failure, or
	 * any exception, gives FAILED.
	 */
	MaestroState runDirectMerge() throws Exception
	{
		JdbcConnection jc = null;				
		try
		{
			info("Running insert");
			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, catalog);							
			if(columnLinkMapper.links.size() > 0)
			{
				columnLinkMapper.updateSourceLinks(this, jc, tmpDatabase, tmpSchema, tmpTableName);
				columnLinkMapper.updateTargetLinks(this, jc, catalog, schema, table);
				String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
				mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table))
									   .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName))
									   .replace("$TARGET_COLUMNS", columnLinkMapper.getTargetColumnsCSVQuoted(this) )
									   .replace("$SOURCE_COLUMNS", columnLinkMapper.getSourceColumnsCSVQuoted(this) )
										;
				
				if(!jc.executeQuery(this, catalog, mergeQuery))
				{										
					return MaestroState.FAILED;
				}
				return MaestroState.COMPLETE;				
			}else {							
				String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
				mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table))
									   .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName))
									   .replace("$TARGET_COLUMNS", targetColumns )
									   .replace("$SOURCE_COLUMNS", sourceColumns )
										;
				
				if(!jc.executeQuery(this, catalog, mergeQuery))
				{										
					return MaestroState.FAILED;
				}
				
				return MaestroState.COMPLETE;
			}					
		}catch(Exception e) {
			dbLogError("Direct merge failed", e);
		}finally {
			if(jc != null) Helper.unlock(jc);
		}
		
		return MaestroState.FAILED;
	}
	
	/**
	 * Upserts by first deleting the target rows whose keys match a transient row, then inserting
	 * all transient rows. With truncate on, the target was emptied during initialization, so a
	 * direct insert is used instead.
	 */
	MaestroState runDeltaMerge() throws Exception
	{
		if(truncate)
		{
			dbLogInfo("Truncate is ON, switching to direct insert");
			return runDirectMerge();
		}
		
		JdbcConnection jc = null;				
		try
		{
			info("Running key based upsert");
			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, catalog);		
			
			if(columnLinkMapper.links.size() > 0)
			{
				columnLinkMapper.updateSourceLinks(this, jc, tmpDatabase, tmpSchema, tmpTableName);
				columnLinkMapper.updateTargetLinks(this, jc, catalog, schema, table);
				
				// Keys are slash separated, for example ID/REGION. The link mapper builds the join
				// condition from them, using the target and transient table names.
				String deleteQuery = "DELETE FROM $TARGET_TABLE WHERE EXISTS (SELECT 1 FROM $SOURCE_TABLE WHERE " + columnLinkMapper.getEquiJoinKeysConditionTableAlias(sourceStep.getKeys().split("/"), table, tmpTableName)    + ")";
				deleteQuery = deleteQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table)).replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));
				
				if(!jc.executeQuery(this, catalog, deleteQuery))
				{										
					return MaestroState.FAILED;
				}
				
				String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
				mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table))
									   .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName))
									   .replace("$TARGET_COLUMNS", columnLinkMapper.getTargetColumnsCSVQuoted(this) )
									   .replace("$SOURCE_COLUMNS", columnLinkMapper.getSourceColumnsCSVQuoted(this) )
										;
				
				if(!jc.executeQuery(this, catalog, mergeQuery))
				{										
					return MaestroState.FAILED;
				}
				return MaestroState.COMPLETE;
			}else {
				// Without links, the target is aliased A and the transient table B, which matches
				// the condition built by getEquiJoinKeysCondition_Deprecated.
				String deleteQuery = "DELETE FROM $TARGET_TABLE A WHERE EXISTS (SELECT 1 FROM $SOURCE_TABLE B WHERE " + getEquiJoinKeysCondition_Deprecated()    + ")";
				deleteQuery = deleteQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table)).replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName));
				
				if(!jc.executeQuery(this, catalog, deleteQuery))
				{										
					return MaestroState.FAILED;
				}
								
				String mergeQuery = "INSERT INTO $TARGET_TABLE($TARGET_COLUMNS) SELECT $SOURCE_COLUMNS FROM $SOURCE_TABLE";
				mergeQuery = mergeQuery.replace("$TARGET_TABLE", Helper.getTablePathNQ(this, catalog, schema, table))
									   .replace("$SOURCE_TABLE", Helper.getTablePathNQ(this, tmpDatabase, tmpSchema, tmpTableName))
									   .replace("$TARGET_COLUMNS", targetColumns )
									   .replace("$SOURCE_COLUMNS", sourceColumns )
										;
				
				if(!jc.executeQuery(this, catalog, mergeQuery))
				{										
					return MaestroState.FAILED;
				}
				
				return MaestroState.COMPLETE;
			}
				
		}catch(Exception e) {
			dbLogError("Delta merge failed", e);
		}finally {
			if(jc != null) Helper.unlock(jc);
		}
		
		return MaestroState.FAILED;
	}	
	
	//Builds "A.key = B.key AND ..." from the slash separated source keys
	String getEquiJoinKeysCondition_Deprecated() {
		String condition = "";		
		// Each key is trimmed, so keys ID / REGION give A.ID = B.ID AND A.REGION = B.REGION.
		for(String key : sourceStep.getKeys().split("/"))
		{
			String expr = "A." + key.trim() + " = B." + key.trim();			
			if(condition.length() > 0) {
				condition = condition + " AND " + expr;									
			}else {
				condition = expr;
			}
		}		
		return condition;												
	}
	
	/**
	 * Builds a WHERE clause for incremental extraction from the highest watermark value already in
	 * the target. A custom delta.watermark.query replaces the default MAX query, with $EXPRESSION
	 * or $COLUMN and $TARGET substituted. Exceptions are passed on to the caller.
	 */
	public String getDeltaExpression() throws Exception
	{
		JdbcConnection jc = null;
		ResultSet rs = null;		
		try
		{
			jc = PG.jdbcConnectionManager.getJdbcConnection(connection);
			jc.connect(this, catalog);
			String sql =  "SELECT MAX(" + sourceStep.getWatermarkExpression() + ") FROM " + Helper.getTablePathNQ(this, schema, table);
			if(!loadOptionsArg.isDefault("delta.watermark.query"))
			{				
				sql = (loadOptionsArg.getString("delta.watermark.query"))						
					.replace("$EXPRESSION", sourceStep.getWatermarkExpression())
					.replace("$COLUMN", sourceStep.getWatermarkExpression())  //alias COLUMN supported too
					.replace("$TARGET", Helper.getTablePathNQ(this, schema, table))
					;	
			}						
			
			dbLogInfo("Running delta watermark sql: " + sql);
												
			// Variables in the query text are resolved just before it runs.
			rs = jc.getResultSet(getVarData(sql));
			ResultSetMetaData rsmd = rs.getMetaData();
			rs.next();
			int sqlType = rsmd.getColumnType(1); //Source data type
			
			String value = rs.getString(1);		
			
			String output =  value;
			
			dbLogInfo("Max value is: " + value);
			// A NULL maximum, such as from an empty target, selects every row.
			if(output == null) return "WHERE 1=1";
			
			// Numeric JDBC types are compared unquoted, so a maximum of 120 gives a condition of
			// >= 120. Other types, such as dates, are quoted, with embedded single quotes doubled,
			// so it's becomes 'it''s'. The >= comparison also reselects rows equal to the maximum.
			if(sqlType == Types.TINYINT ||  sqlType == Types.SMALLINT || sqlType ==  Types.INTEGER || sqlType == Types.BIGINT || sqlType == Types.FLOAT || sqlType == Types.REAL || sqlType ==  Types.DOUBLE || sqlType ==  Types.NUMERIC || sqlType ==  Types.DECIMAL)
			{
				return "WHERE " + sourceStep.getWatermarkExpression() + " >= " + output;
			}else {
				String literal = output.replace("'", "''");
				return "WHERE " + sourceStep.getWatermarkExpression() + " >= '" + literal + "'";
			}
			
						
		}catch(Exception e) {
			throw e;
		}finally {
			if(jc != null) Helper.unlock(jc);
		}
	}
}
