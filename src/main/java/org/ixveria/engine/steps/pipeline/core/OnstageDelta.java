/*
 * Copies rows from a source table into a target table in repeated passes, using a numeric
 * watermark so that each pass reads only source rows whose watermark expression is above the
 * highest value already in the target. initializeDerivative reads the settings from the step
 * element, and executeDerivative then resolves variables, checks both dialects, creates the target
 * table or reads its starting watermark, and loops until the job asks to halt. Each pass connects,
 * calls runDeltaSync, disconnects and sleeps. runDeltaSync rebuilds transitMeta (source) and
 * outputMeta (target) from live metadata, adds missing target columns, widens short varchar
 * columns, batch-inserts under one commit and advances CURRENT_WATERMARK from the target's max.
 */
package org.ixveria.engine.steps.pipeline.core;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.DBTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.TransformerLinker;
import org.ixveria.share.DialectMeta;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

public class OnstageDelta extends BaseStep
{
	/**
	 * Each pass replaces both connections through connect() and closes them in disconnect().
	 */
	JdbcConnection sourceJdbcConnection = null;
	JdbcConnection targetJdbcConnection = null;
	
	public String sourceConnection = "";
	public String sourceDatabase = "";
	public String sourceSchema = "";
	public String sourceTable = "";
	public String sourceWatermarkExpression = "";
	public String sourceQuery = "";
	
	public String targetConnection = "";
	public String targetDatabase = "";
	public String targetSchema = "";
	public String targetTable = "";
	public String targetQuery = "";
	public String initialWatermarkValue;
	public int delaySeconds = 60;
	
	String targetWatermarkExpression;
	
	/**
	 * Rows are selected only where the source watermark expression is strictly greater than this
	 * value; it stays 0 when a new table is created with no initialWatermarkValue.
	 */
	public Long CURRENT_WATERMARK = 0L;
	/**
	 * Set true only when the target table is found among the existing names; when false,
	 * executeDerivative issues a CREATE TABLE.
	 */
	public boolean TABLE_CREATED = false;
	
	DBTypes targetDialect = DBTypes.JDBC;
	DBTypes sourceDialect = DBTypes.JDBC;
	
	Date CURRENT_DATE;
	
	public OnstageDelta(String step_type, int step_id, String step_name, Element step_element, Job job_input) 
    {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative()
	{
		sourceConnection = getValue("sourceConnection", stepDetailElement);
		sourceDatabase =  getValue("sourceDatabase", stepDetailElement);
		sourceSchema = getValue("sourceSchema", stepDetailElement);
		sourceTable = getValue("sourceTable", stepDetailElement);
		sourceWatermarkExpression = getValue("sourceWatermarkExpression", stepDetailElement);
		
		targetWatermarkExpression = getValue("targetWatermarkExpression", stepDetailElement);
		
		sourceQuery = getValue("sourceQuery", stepDetailElement);
		
		targetConnection = getValue("targetConnection", stepDetailElement);
		targetDatabase = getValue("targetDatabase", stepDetailElement);
		targetSchema = getValue("targetSchema", stepDetailElement);
		targetTable = getValue("targetTable", stepDetailElement);
		targetQuery = getValue("targetQuery", stepDetailElement);
		
		// Integer.parseInt throws NumberFormatException unless the setting is a decimal integer,
		// so the pause between passes must be configured.
		delaySeconds = Integer.parseInt(getValue("delaySeconds", stepDetailElement));
		
		initialWatermarkValue = getValue("initialWatermarkValue", stepDetailElement);
		
		return true;
	}
	
	@Override
	public MaestroState executeDerivative() 
	{
		try
		{
			sourceConnection = getVarData(sourceConnection);
			sourceDatabase =  getVarData(sourceDatabase);
			sourceSchema = getVarData(sourceSchema);
			sourceTable = getVarData(sourceTable);
			sourceWatermarkExpression = getVarData(sourceWatermarkExpression);
			
			targetWatermarkExpression = getVarData(targetWatermarkExpression);
			
			sourceQuery = getVarData(sourceQuery);
			
			targetConnection = getVarData(targetConnection);
			targetDatabase = getVarData(targetDatabase);
			targetSchema = getVarData(targetSchema);
			targetTable = getVarData(targetTable);
			targetQuery = getVarData(targetQuery);
			
			dbLogInfo("Source: " + sourceConnection + "/" + sourceDatabase + "/" +  sourceSchema + "/" + sourceTable);
			dbLogInfo("Target: " + targetConnection + "/" + targetDatabase + "/" + targetSchema + "/" + targetTable);
			
			dbLogInfo("Executing infinite loop loads with delay of " + delaySeconds + " second(s)");
			
			//target table validations
			targetJdbcConnection = PG.jdbcConnectionManager.getJdbcConnection(targetConnection);
			// When a non-null value comes back, it replaces targetTable, so later SQL uses the
			// name that was found on the target.
			String newTargetTable = Helper.ListContainsValue(targetJdbcConnection.getOnstageTableNames(targetDatabase, targetSchema), targetTable);
			if(newTargetTable != null)
			{
				targetTable = newTargetTable;
				TABLE_CREATED = true;
			}
			
			targetDialect = Helper.getJdbcDialect(targetJdbcConnection.connectionName);
			if(targetDialect == DBTypes.JDBC)
			{
				dbLogError("Unsupported Dialect: " + targetDialect.toString() + ", Connection: " + targetJdbcConnection.connectionName);
				return MaestroState.FAILED;
			}
			else
			{
				//update metadata
				for(Column c : outputMeta.columnsList)
				{
					// Output column types are converted with the target dialect before they are
					// used for CREATE TABLE and the max-watermark query.
					DialectMeta.updateColumnDataType(c, targetDialect);
				}
				
				outputMeta.quoteChar = DialectMeta.getSystemTokenEncloser(targetDialect);
				outputMeta.quoteSet = true;
				
				outputMeta.catalogName = targetDatabase;
				outputMeta.schemaName = targetSchema;
				outputMeta.tableOrViewName = targetTable;
				
				dbLogInfo("Using Dialect: " + targetDialect.toString() + ", Connection: " + targetJdbcConnection.connectionName);
			}

			//source table validations
			sourceJdbcConnection = PG.jdbcConnectionManager.getJdbcConnection(sourceConnection);
			sourceDialect = Helper.getJdbcDialect(sourceJdbcConnection.connectionName);
			if(sourceDialect == DBTypes.JDBC)
			{
				dbLogError("Unsupported Dialect: " + sourceDialect.toString() + ", Connection: " + sourceJdbcConnection.connectionName);
				return MaestroState.FAILED;
			}
			else
			{
				//update metadata
				for(Column c : transitMeta.columnsList)
				{
					// Source columns are converted with the source dialect here; runDeltaSync
					// later rebuilds them from live metadata each pass.
					DialectMeta.updateColumnDataType(c, sourceDialect);
				}
				
				transitMeta.quoteChar = DialectMeta.getSystemTokenEncloser(sourceDialect);
				transitMeta.quoteSet = true;
				
				transitMeta.catalogName = sourceDatabase;
				transitMeta.schemaName = sourceSchema;
				transitMeta.tableOrViewName = sourceTable;
				
				dbLogInfo("Using Dialect: " + sourceDialect.toString() + ", Connection: " + sourceJdbcConnection.connectionName);
			}
			
			//create table
			if(!TABLE_CREATED)
			{
				//create
				info("Running: " + DialectMeta.getCreateTableStatement(targetDialect, outputMeta));
				targetJdbcConnection.execute(targetDatabase, DialectMeta.getCreateTableStatement(targetDialect, outputMeta));
				dbLogInfo("Table Created: " + outputMeta.getTablePath(targetDialect));
				// With an empty initialWatermarkValue the watermark keeps its 0 default, so the
				// first pass copies every row whose expression is above 0.
				if(!Helper.isNullOrEmptyStr(initialWatermarkValue))
				{
					CURRENT_WATERMARK = Long.parseLong(initialWatermarkValue);
				}
			}
			else
			{
				//load watermark
				dbLogInfo("Table Found: " + outputMeta.getTablePath(targetDialect));
				String wmValue = targetJdbcConnection.getQueryTupleIgnore(
						  DialectMeta.getSelectColumnSQL_Max(targetDialect, outputMeta.columnsList, outputMeta.getTablePath(targetDialect), targetWatermarkExpression));
						
				if(Helper.isNullOrEmptyStr(wmValue))
				{
					// The table exists but has no max value, so initialWatermarkValue is parsed;
					// an empty or non-numeric value throws here and the outer catch returns
					// FAILED.
					CURRENT_WATERMARK = Long.parseLong(initialWatermarkValue);
				}
				else
				{
					CURRENT_WATERMARK = Long.parseLong(wmValue);
				}
			}
			
			dbLogInfo("Initial Watermark Value: " + CURRENT_WATERMARK);
			
			// Both connections are unlocked before the loop, which gets fresh ones through
			// connect() on each pass.
			Helper.unlock(sourceJdbcConnection);
			Helper.unlock(targetJdbcConnection);
			
			// The halt flag is checked only between passes, so a stop takes effect after the
			// current sync and sleep finish.
			while(!job.haltRequested)
			{
				CURRENT_DATE = new java.sql.Date(System.currentTimeMillis());
				
				// On a failed connect the pass is skipped without running a sync, and the loop
				// goes straight to its next check of the halt flag.
				if(!connect())
				{
					disconnect();
					info("Connection error..");
					continue;
				}

				runDeltaSync();
				
				disconnect();
				
				Helper.sleepSeconds(delaySeconds);
			}

			dbLogInfo("Stop detected. Saving Watermarks....");
			return MaestroState.COMPLETE;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			dbLogError(e);
		}
		finally
		{
			// Runs on every exit path, including the early FAILED returns for unsupported
			// dialects.
			Helper.unlock(sourceJdbcConnection);
			Helper.unlock(targetJdbcConnection);
		}
		
		// Reached only after an exception was caught and logged above.
		return MaestroState.FAILED;
	}
	
	ResultSet rsSource = null;
	ResultSet rsTarget = null;

	int batchSize = 100;
	
	String SELECT_QUERY = "";
	
	Long runSequence = 0L;
	
	boolean runDeltaSync()
	{
		runSequence = System.currentTimeMillis();
		
		PreparedStatement ps = null;
		
		//get source rs
		SELECT_QUERY = DialectMeta.getSelectTableSQL(sourceDialect, transitMeta.getTablePath(sourceDialect) + " WHERE " + 
				DialectMeta.getWatermarkExpressionOnly(sourceDialect, transitMeta.columnsList, sourceWatermarkExpression) + " > " +
				CURRENT_WATERMARK);
		
		try 
		{
			rsSource = sourceJdbcConnection.getResultSet(SELECT_QUERY);
			
			//get target rs
			rsTarget = targetJdbcConnection.getResultSet(targetQuery);
	
			//reset source columns
			if(!resetSourceColumnsFromTable(rsSource))
				return false;
			
			//reset target columns
			if(!resetTargetColumnsFromTable(rsTarget))
				return false;
			
			//assert target and source columns to update metadata
			if(!syncMetaData())
				return false;
			
			// The target result set is closed early because only the source rows are read during
			// the insert.
			Helper.dispose(rsTarget);
	
			//insert
			try {
				// Auto-commit is turned off so that a commit happens only at the end of the pass.
				// Failures here and in setFetchSize are ignored.
				targetJdbcConnection.getConnectionObject(this).setAutoCommit(false);
			} catch (Exception e) {}
			try {
				rsSource.setFetchSize(1000);
			} catch (Exception e) {}
			
			//run insert
				ps = targetJdbcConnection.getPreparedStatement(targetDatabase, "insert into " + outputMeta.getTablePath(targetDialect) + "(" + columnLinkMapper.getColumnsCSV(targetDialect) +
						")" + " values(" + columnLinkMapper.getQuestionsCSV() + ")");
			
			long totalRecords = 0;
			long cacheCount = 0;
			
			long start = System.currentTimeMillis();
			
			// Each row is added to one batch; every Helper.JDBC_BATCH_INSERT_SIZE rows the batch
			// is executed, and the pass is committed once at the end, so a failure mid-run is
			// rolled back in the target.
			while (rsSource.next()) 
			{
				//set data
				for(TransformerLinker link : this.columnLinkMapper.links)
				{
					// Each link copies one column of the current source row into the prepared
					// statement.
					link.setObject(rsSource, ps);
				}
				
				totalRecords += 1;
				cacheCount += 1;
				
				ps.addBatch();
				
				// For example, with a batch size of 1000 and 2500 rows, batches run after rows
				// 1000 and 2000, and the last 500 go in the flush below.
				if(cacheCount >= Helper.JDBC_BATCH_INSERT_SIZE)
				{
					ps.executeBatch();
					
					cacheCount = 0;
				}
			}
			
			//flush remaining batch
			if(cacheCount > 0)
			{
				ps.executeBatch();
				
				cacheCount = 0;
			}

			// Rows sent by executeBatch become visible in the target only after this commit; an
			// exception before it leads to the rollback in the catch.
			targetJdbcConnection.getConnectionObject(this).commit();

			long end = System.currentTimeMillis();
			
			//get watermark
			String wmquery = DialectMeta.getSelectColumnSQL_Max(targetDialect, outputMeta.columnsList, outputMeta.getTablePath(targetDialect), targetWatermarkExpression);
			// The new watermark is read back from the target's max, not from the rows read from
			// the source.
			wmValue = targetJdbcConnection.getQueryTuple(wmquery);
			// An empty max here keeps the current watermark, so the next pass selects the same
			// source rows as this one.
			if(Helper.isNullOrEmptyStr(wmValue))
			{
				// keep the current watermark
			}
			else
			{
				CURRENT_WATERMARK = Long.parseLong(wmValue);
			}
			
			if(totalRecords > 0) info("Records: " + totalRecords + ", Time: " + (end-start) + " milliseconds, Watermark: " + CURRENT_WATERMARK);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			dbLogError(e);
			try {
				// Any failure of the rollback itself is ignored so that the method can still
				// return false.
				targetJdbcConnection.getConnectionObject(this).rollback();
			} catch (Exception x) {}
			return false;
		}
		finally
		{
			Helper.dispose(rsSource);
			Helper.dispose(rsTarget);
		}
		
		return false;
	}
	
	String wmValue = null;
	
	void disconnect()
	{
		// Both connections are unlocked before they are closed; an exception is only printed, and
		// if closing the source throws, the target is not closed.
		try {
			Helper.unlock(sourceJdbcConnection);
			Helper.unlock(targetJdbcConnection);
			sourceJdbcConnection.close();
			targetJdbcConnection.close();
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
	}
	
	boolean connect()
	{
		try {
			// Connections are looked up again by name on each pass; any exception makes this
			// return false so that the loop skips the pass.
			sourceJdbcConnection = PG.jdbcConnectionManager.getJdbcConnection(sourceConnection);
			targetJdbcConnection = PG.jdbcConnectionManager.getJdbcConnection(targetConnection);
			return true;
		}
		catch(Exception x)
		{
			x.printStackTrace();
		}
		
		return false;
	}
	
	boolean resetSourceColumnsFromTable(ResultSet srs)
	{
		try 
		{
			// The srs parameter is replaced by a fresh select on the whole source table path,
			// without the watermark filter, and only its column metadata is read.
			srs = sourceJdbcConnection.getResultSet(DialectMeta.getSelectTableSQL(sourceDialect, transitMeta.getTablePath(sourceDialect) ));
			ResultSetMetaData srs_rsmd = srs.getMetaData();

			//table columns
			transitMeta.columnsList.clear();
			
			for(int i=1; i<=srs_rsmd.getColumnCount(); i++)
			{
				Column c = new Column(srs_rsmd.getColumnName(i), srs_rsmd.getColumnTypeName(i));
				c.length = srs_rsmd.getColumnDisplaySize(i);
				c.sqlType = srs_rsmd.getColumnType(i);
				c.scale = srs_rsmd.getScale(i);
				// Source columns are converted with the target dialect, so their dataType can be
				// used directly in the ADD COLUMN statements in syncMetaData.
				DialectMeta.updateColumnDataType(c, targetDialect);
				
				transitMeta.columnsList.add(c);
			}

			return true;
		}
		catch(Exception e) {
			dbLogError("Unable to get source metadata");
			e.printStackTrace();
			return false;
		}
	}
	
	String oldType = "";
	boolean resetTargetColumnsFromTable(ResultSet trs)
	{
		try 
		{
			// The target columns come from the configured targetQuery, so outputMeta describes
			// that query's result rather than the table's full column list.
			trs = targetJdbcConnection.getResultSet(targetQuery);
			ResultSetMetaData trs_rsmd = trs.getMetaData();

			//table columns
			outputMeta.columnsList.clear();
			
			for(int i=1; i<=trs_rsmd.getColumnCount(); i++)
			{
				Column c = new Column(trs_rsmd.getColumnName(i), trs_rsmd.getColumnTypeName(i));
				c.length = trs_rsmd.getColumnDisplaySize(i);
				c.sqlType = trs_rsmd.getColumnType(i);
				c.scale = trs_rsmd.getScale(i);
				DialectMeta.updateColumnDataType(c, targetDialect);
				
				outputMeta.columnsList.add(c);
			}
			
			return true;
		}
		catch(Exception e) {
			dbLogError("Unable to get target metadata");
			e.printStackTrace();
			return false;
		}
	}
	
	int linkSize = 0;
	String INSERT_QUERY = "";
	
	int indexCounter = 1;
	boolean syncMetaData()
	{
		try 
		{
			columnLinkMapper.assertSourceLinks(this, transitMeta.columnsList);
			columnLinkMapper.assertTargetLinks(this, outputMeta.columnsList);
			
			//adding columns. any length increases should be updated after this call
			for(Column sc : transitMeta.columnsList)
			{
				// Each source column missing from the target is added with its target-dialect
				// type, and a link with the same name on both sides is added so that it is filled
				// on insert.
				if(outputMeta.columnExists(sc.columnName) == false)
				{
					targetJdbcConnection.execute(DialectMeta.getAddColumnQuery(targetDialect, targetDatabase, 
							targetSchema, targetTable, sc.columnName, sc.dataType));
					dbLogInfo("Added Column: " + sc.columnName + ", Type: " + sc.dataType);
					
					Column c = sc.clone();
					DialectMeta.updateColumnDataType(c, targetDialect);
					outputMeta.addColumn(c);
					
					columnLinkMapper.addLink(sc.columnName, sc.columnName);
					dbLogInfo("Added Link: " + sc.columnName + " --> " + sc.columnName);
				}
			}
			
			//resize varchar columns
			indexCounter = 1;
			for(TransformerLinker link : this.columnLinkMapper.links)
			{
				oldType = ""; 
				
				Column sc = transitMeta.getColumn(link.sourceColumn);
				Column tc = outputMeta.getColumn(link.targetColumn);
				
				// Columns are only ever widened: for example, a target length of 50 against a
				// source length of 200 becomes 200 and an ALTER is run, while a longer target
				// column is left as is.
				if(sc != null && tc != null)
				{
					//if target column is varchar 
					//and target column length is less than source length
					if(tc.isVarcharOnly())
					{
						if(tc.length < sc.length)
						{
							oldType = tc.dataType;
							
							tc.length = sc.length;
							DialectMeta.updateColumnDataType(tc, targetDialect);
							
							targetJdbcConnection.execute(DialectMeta.getAlterColumnQuery(targetDialect, targetDatabase, 
									targetSchema, targetTable, tc.columnName, tc.dataType));
							dbLogInfo("Resized: " + tc.columnName + ", From: " + oldType + " --> " + tc.dataType);
						}
					}
				}

				// Only links with a target column get positions, which are consecutive: for links
				// A, B and C where B has no target column, A gets 1 and C gets 2.
				if(tc != null){
					link.sqlType = tc.sqlType;
					link.index = indexCounter;
					indexCounter++;
				}
			}
			
			return true;
		}
		catch(Exception e) {
			dbLogError("Unable to sync metadata");
			e.printStackTrace();
			return false;
		}
	}
	
	void print(String str)
	{
		info(str);
	}

	/**
	 * Nothing is released here, because each pass already disconnects both connections.
	 */
	@Override
	public boolean runCleanup() 
	{
		return true;
	}

}
