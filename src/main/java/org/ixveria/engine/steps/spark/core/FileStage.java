/*
 * Stages a Spark DataFrame into a temp object on the job's database platform. The DataFrame comes
 * from the first input metadata or, failing that, from a SparkLocalFile or SparkDataFrame step two
 * steps upstream. The target two steps downstream must be a GeneralSQLTable. Its existing columns,
 * or else the source columns with adjusted types, become the output layout, and a Spark SQL select
 * maps source columns onto it. The GREENPLUM job type writes the result as CSV into a GUID folder
 * and creates an external table reading it over gpfdist. The YELLOWBRICK job type creates a temp
 * table and loads each CSV file into it with ybload. The output metadata is handed to the direct
 * target step, and cleanup removes the folder and temp database objects.
 */
package org.ixveria.engine.steps.spark.core;

import java.io.File;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.engine.metadata.SQLTypes;
import org.ixveria.engine.steps.general.core.GeneralSQLTable;
import org.ixveria.meta.connection.SparkEngine;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

public class FileStage extends BaseStep
{
	JdbcConnection jdbcConnection 		= null;
	
	/**
	 * Set only in the GREENPLUM and YELLOWBRICK branches. runCleanup deletes it.
	 */
	File TEMP_FOLDER					=null;
	
	public FileStage(String step_type, int step_id, String step_name, Element step_element, Job job_input)
	{
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative()
	{
		return true;
	}
	
	SparkEngine se = null;
	Dataset<Row> sourceDF = null;

	@Override
	public MaestroState executeDerivative()
	{
		try
		{
			se = job.getSparkEngine();
			
			this.jdbcConnection 		= getMppConnection();
			// The output metadata starts from the first input's metadata. The connection's MPP
			// catalog and schema, a GUID table name and the temp-table type then replace the
			// location fields.
			this.outputMeta 			= this.getInputMeta1();			
			this.outputMeta.catalogName	= jdbcConnection.mppCatalog;
			this.outputMeta.schemaName	= jdbcConnection.mppSchema;
			this.outputMeta.tableOrViewName = this.getGuidName();
			this.outputMeta.objectType=MetaTypes.TEMP_TABLE;
						
			jdbcConnection.connect(this,this.outputMeta.catalogName);
			
			sourceDF=this.getInputMeta1().df;
			dbLogInfo("Source Type: "+this.getSourceStep1().getSourceStep1().stepType);
			// The first input's DataFrame is preferred. Only when it is null is the step two steps
			// upstream asked for one.
			if (sourceDF==null)  // filesystem based
			{ 
				if (getSourceStep1().getSourceStep1() instanceof SparkLocalFile) 
				{
					SparkLocalFile ss=(SparkLocalFile) getSourceStep1().getSourceStep1();
					sourceDF=ss.df;
				}
				else if (getSourceStep1().getSourceStep1() instanceof SparkDataFrame) 
				{
					SparkDataFrame ss=(SparkDataFrame) getSourceStep1().getSourceStep1();
					sourceDF=ss.outputMeta.df;
				}
				else {
					dbLogError("Unsupported Source Step: ");
					return MaestroState.FAILED;
				}
			}
			// Also catches an upstream SparkLocalFile or SparkDataFrame whose DataFrame is still
			// null.
			if (sourceDF==null) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}
			
			// The columns list is based on the target table, so the target must be a table step
			if (getTargetStep1()==null) 
			{
				throw new Exception("Target must be a table step.");
			}
			// The chain is checked one link at a time, so a missing link gives the same message
			// instead of a NullPointerException.
			if (getTargetStep1().getTargetStep1()==null) 
			{
				throw new Exception("Target must be a table step.");
			}
			if (!(getTargetStep1().getTargetStep1() instanceof GeneralSQLTable)) 
			{
				throw new Exception("Target must be a table step.");
			}
			
			List<Column> sourceColumns = se.getColumnsWithSize(this, sourceDF,  4);
			
			
			// Types are adjusted after updateDataType so that these overrides win: _file_md5
			// becomes char(32) and _file_name becomes varchar(512). String-like columns become
			// varchar(256), or varchar(length) when longer: length 50 gives varchar(256), length
			// 1000 gives varchar(1000).
			for (Column c : sourceColumns) 
			{
				c.updateDataType(this.job.jobType);
				if (Helper.match(c.columnName, "_file_md5")) 
				{
					c.dataType ="char(32)";
				}
				else if (Helper.match(c.columnName, "_file_name")) 
				{	
					c.dataType ="varchar(512)";
				}
				else if  (c.isVarchar() || c.sqlType==SQLTypes.CHAR || c.sqlType==SQLTypes.VARCHAR || c.sqlType==SQLTypes.LONGVARCHAR || c.sqlType==SQLTypes.REF || c.sqlType==SQLTypes.ROWID
					|| c.sqlType==SQLTypes.NCHAR || c.sqlType==SQLTypes.NVARCHAR || c.sqlType==SQLTypes.LONGNVARCHAR || c.sqlType==SQLTypes.SQLXML)
				{				
					c.dataType="varchar(256)";
					if (c.length>256) {
						c.dataType="varchar("+c.length+")";
					}
				}
			}
			
			GeneralSQLTable tableStep=(GeneralSQLTable) getTargetStep1().getTargetStep1();
			
			// When the target table exists, its columns come from the $QUERY_PREVIEW_CACHE query
			// with $TARGET set to the quoted schema.table and $LIMIT set to 10. The staged layout
			// then matches the target; otherwise the adjusted source columns are used.
			if (jdbcConnection.mppTableExists(tableStep,tableStep.database, tableStep.schema, tableStep.table)) 
			{
                String targetColumnsQuery=getVarData("$QUERY_PREVIEW_CACHE");
                targetColumnsQuery = targetColumnsQuery.replace("$TARGET",job.quote(tableStep.schema)+"."+job.quote(tableStep.table));
                targetColumnsQuery = targetColumnsQuery.replace("$LIMIT", "10");
                List<Column> targetColumns = jdbcConnection.getPlatformColumnsFromQuery(tableStep.database, targetColumnsQuery,job.jobType);
                this.outputMeta.columnsList=targetColumns;
			}
			else {
				this.outputMeta.columnsList=sourceColumns;
			}
			
			// The direct target step gets this metadata as both its input and its output.
			getTargetStep().outputMeta=this.outputMeta;
			getTargetStep().inputMeta=this.outputMeta;
			
			String lazy=null;
			String selectColumns="";
			// One select item is built per output column, in output order. An exact source name
			// match is used first, then the name returned by Helper.columnExistsLazy, and
			// otherwise a null literal. For output columns a and b with only a in the source and b
			// a varchar, the items are a trimmed a and a String null for b.
			for (Column tc :outputMeta.columnsList) 
			{
				if (Helper.columnExists(tc.columnName, sourceColumns)) 
				{
					if (selectColumns.length()==0) 
					{
						selectColumns=iTrim(tc.columnName,tc.columnName,tc.isVarchar());
					}
					else 
					{
						selectColumns+=", "+iTrim(tc.columnName,tc.columnName,tc.isVarchar());
					}
				}
				else 
				{
					lazy=Helper.columnExistsLazy(tc.columnName, sourceColumns);
					if (lazy!=null) 
					{
						if (selectColumns.length()==0) 
						{
							selectColumns=iTrim(lazy,tc.columnName,tc.isVarchar());
						}
						else 
						{
							selectColumns+=", "+iTrim(lazy,tc.columnName,tc.isVarchar());
						}
					}
					else 
					{
						if (selectColumns.length()==0) 
						{
							selectColumns=iTrim(null,tc.columnName,tc.isVarchar());
						}
						else 
						{
							selectColumns+=", "+iTrim(null,tc.columnName,tc.isVarchar());
						}
					}
				}
			}
			
			// The source DataFrame is registered as a view, and the mapped select over it becomes
			// the output DataFrame.
			String viewName=se.runCreateView( this, sourceDF);
			String sqlSelect="select "+selectColumns+" from "+Helper.tQuote(viewName);
			this.outputMeta.df=se.runSQL(this, sqlSelect, "Transforming and mapping");
			if (this.job.jobType==JobTypes.GREENPLUM) 
			{
				TEMP_FOLDER=Helper.getGUIDFolder(this);
				// Spark writes nulls in CSV as empty fields by default. This matches the external
				// table's null '' and its header setting.
				this.outputMeta.df.write().mode(SaveMode.Overwrite).option("compression", "none").option("sep", ",").option("header","true").csv("file://"+TEMP_FOLDER.getAbsolutePath());
				dbLogInfo("Wrote: "+TEMP_FOLDER);
				Helper.prepareParquetFolder(TEMP_FOLDER);
				this.outputMeta.objectType=MetaTypes.TEMP_EXTERNAL_TABLE;
				// Any existing external table at this path is dropped before it is created again.
				jdbcConnection.dropExternalTable(this.job, this.outputMeta.getTablePath());

				// The port comes from the $GPFDISTPORT variable. A non-numeric value throws
				// NumberFormatException, which ends in FAILED.
				int GPFDISTPORT = Helper.startGpfDistPort(this, PG.MAESTRO_TMP_DIR, Integer.parseInt(getVarData("$GPFDISTPORT")));
				String createSQL = "create external table $table ($columns) LOCATION ('gpfdist://$INTEGRATOR_HOST:$port/$folder') FORMAT 'CSV' (DELIMITER ',' null '' header QUOTE AS '\"') ";

				createSQL = createSQL.replace("$table", this.outputMeta.getTablePath());
				createSQL = createSQL.replace("$columns", this.outputMeta.getColumnsWithDataTypesCSV_QUOTED());
				createSQL = createSQL.replace("$port", ""+GPFDISTPORT);
                                // Only the folder's name goes into the location, so it is read
                                // relative to the directory that gpfdist serves.
                                createSQL = createSQL.replace("$folder", TEMP_FOLDER.getName());

				if (!jdbcConnection.executeQuery(this, this.outputMeta.catalogName, createSQL)) 
				{
					dbLogError("Cannot create external table");
					return MaestroState.FAILED;
				}
				return MaestroState.COMPLETE;				
			}
			else if (this.job.jobType==JobTypes.YELLOWBRICK) 
			{
                TEMP_FOLDER=Helper.getGUIDFolder(this);
                this.outputMeta.df.write().mode(SaveMode.Overwrite).option("compression", "none").option("sep", ",").option("header","true").csv("file://"+TEMP_FOLDER.getAbsolutePath());
				dbLogInfo("Wrote: "+TEMP_FOLDER);
				Helper.prepareParquetFolder(TEMP_FOLDER);
				String BASE_DIR = Helper.getSystemUserHome()+Helper.getSystemPathSeparator()+"_maestro"+Helper.getSystemPathSeparator()+"logs";
				// The log and bad-row files are named database.schema.table under the user's home
				// _maestro/logs, and that directory is created before ybload runs.
				File LOG_FILE=new File(BASE_DIR+Helper.getSystemPathSeparator()+tableStep.database+"."+tableStep.schema+"."+tableStep.table+".log");
				File BAD_FILE=new File(BASE_DIR+Helper.getSystemPathSeparator()+tableStep.database+"."+tableStep.schema+"."+tableStep.table+".bad");
				Helper.makeDirs(BASE_DIR);
				String YBLOAD_COMMAND="ybload -h $YBHOST -p $YBPORT -U $YBUSER -d $YBDATABASE --format TEXT --delimiter ',' --num-header-lines 1 --encoding UTF8 --max-bad-rows 1 -t $TARGET $FILENAME --logfile $LOGFILE --bad-row-file $BADFILE";
				// The temp table must exist before ybload loads into it, so a failed create
				// returns before any load.
				String CREATE_TABLE_SQL = "create table "+this.outputMeta.getTablePath()+" ("+this.outputMeta.getColumnsWithDataTypesCSV_QUOTED()+")";	
                this.outputMeta.objectType=MetaTypes.TEMP_TABLE;
                if (!jdbcConnection.executeQuery(this, this.outputMeta.catalogName, CREATE_TABLE_SQL)) 
                {
                    return MaestroState.FAILED;
                }
				YBLOAD_COMMAND=YBLOAD_COMMAND.replace("$YBDATABASE", this.outputMeta.catalogName);
				YBLOAD_COMMAND=YBLOAD_COMMAND.replace("$TARGET",this.outputMeta.getTablePath());
				YBLOAD_COMMAND=YBLOAD_COMMAND.replace("$LOGFILE", LOG_FILE.getAbsolutePath());
				YBLOAD_COMMAND=YBLOAD_COMMAND.replace("$BADFILE", BAD_FILE.getAbsolutePath());
				
				// One ybload run is made per file in the folder. Any bad-row file that appears
				// stops the whole load; a bad file left over from an earlier run is removed first.
				BAD_FILE.delete();
				for (File f : TEMP_FOLDER.listFiles()) {
					// ybload output is echoed to standard output, not to the step log.
					for (String line : Helper.runLocalShellSilentDirect(YBLOAD_COMMAND.replace("$FILENAME", f.getAbsolutePath()))) {
						System.out.println(line);
					}
					if (BAD_FILE.exists()) {
						dbLogError("Bad File: "+BAD_FILE.getAbsolutePath());
						dbLogError("Log File: "+LOG_FILE.getAbsolutePath());
						return MaestroState.FAILED;
					}
				}

				return MaestroState.COMPLETE;		
			}
			else
			{
				dbLogError("Unsupported Platform Type: "+this.job.jobType);
				return MaestroState.FAILED;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			dbLogError(e);
			return MaestroState.FAILED;
		}
		finally 
		{
			Helper.unlock(jdbcConnection);
			// The Spark engine is stopped after every run, whether it succeeds or fails.
			job.stopSparkEngine();
		}
	}

	@Override
	public boolean runCleanup() {
		try
		{			
			// TEMP_FOLDER is still null if execution never reached a platform branch. Any error
			// here is swallowed, and both paths return true.
			Helper.deleteFolder(TEMP_FOLDER);
                        this.outputMeta.cleanDatabaseObjects(this);
			return true;
		}
		catch (Exception e)
		{
			return true;
		}
	}
	
	/**
	 * Builds one select item that aliases to tc. String columns give iTrim(sc) as tc, or cast(null
	 * as String) when sc is null or empty. Other columns give sc as tc, or null as tc. For
	 * example, ("cust","CUST",true) gives iTrim of the quoted cust, aliased as the quoted CUST.
	 */
	public String iTrim(String sc, String tc, boolean isString) 
	{
		if (isString) 
		{
			if (Helper.isNullOrEmptyStr(sc)) 
			{
				return "cast(null as String) as "+Helper.tQuote(tc);
			}
			return "iTrim("+Helper.tQuote(sc)+") as "+Helper.tQuote(tc);
		}
		if (Helper.isNullOrEmptyStr(sc)) 
		{
			return "null as "+Helper.tQuote(tc);
		}
		return Helper.tQuote(sc)+" as "+Helper.tQuote(tc);
	}
}
