/*
 * HDFS target step that receives batches from a JdbcSource or DataSource step.
 * initializeDerivative reads objectPath, the thread count, the truncate flag and load options from
 * the step element. parallelLoadInitialize must follow: it accepts the source, connects the job's
 * Spark engine, drops the directory when truncate is set, and creates it. parallelLoadStart only
 * refuses batches once issues or a halt are flagged. executeDerivative then merges the source's
 * staged files into objectPath and deletes the staging directory. getDeltaExpression derives an
 * incremental filter from the target's highest watermark value.
 */
package org.ixveria.engine.steps.pipeline.core;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.fs.Path;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.ColumnMapper;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.meta.connection.SparkEngine;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;

public class JdbcTargetHdfs extends BaseStep
{
	AgentArg loadOptionsArg=null;
	int threads=1;
	boolean truncate=false;
	
	public String objectPath="";
	int currentIndex=0;

	ColumnMapper mapper=new ColumnMapper();
	String sourceColumns="";
	String targetColumns="";

	SparkEngine sparkEngine=null;
	
	public JdbcTargetHdfs(String step_type,int step_id,String step_name,Element step_element,Job job_input)
	{
		super(step_type,step_id,step_name,step_element,job_input);
	}
	
	@Override
	public boolean initializeDerivative()
	{		
		try
		{
			objectPath=getVarData(getValue("objectPath",stepDetailElement));
			// A non-numeric threads value throws NumberFormatException, which is caught, so
			// initialization returns false.
			threads=Integer.parseInt(getVarData(getValue("threads",stepDetailElement)));
			truncate=Helper.isTrue(getValue("truncate",stepDetailElement));
			loadOptionsArg=new AgentArg(getVarData(getValue("loadOptionsArg",stepDetailElement)));
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	@Override
	public MaestroState executeDerivative()
	{
		try
		{
			dbLogInfo("Merging to target");
			return merge();
		}
		catch(Exception e)
		{
			dbLogError(e);
		}
		return MaestroState.FAILED;
	}
	
	@Override
	public boolean runCleanup()
	{
		return true;
	}

	@Override
	public boolean parallelLoadInitialize(BaseStep sender_step)
	{
		try
		{
			// Only these two source types are accepted because merge casts sourceStep to one of
			// them to reach its decodeList.
			if(!(sender_step instanceof JdbcSource) && !(sender_step instanceof DataSource))
			{
				dbLogError("Incompatible source step");
				return false;
			}
			sourceStep=sender_step;

			sparkEngine=job.getSparkEngine();
			// The engine must be connected before dropHdfsDirectory and mkdirs use it.
			sparkEngine.connect();
			
			if(truncate)
			{
				sparkEngine.dropHdfsDirectory(objectPath);
			}

			dbLogInfo("Loader initialized");
			
			assertTargetTable();
					
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public synchronized boolean parallelLoadStart(BaseStep sender_step,Object data_object)
	{
		// Once either flag is set, the source step is halted too, and every later batch is refused
		// with false.
		if(hasParallelLoadIssues || haltRequested)
		{
			error("Step has load issues, setting haltRequested = true");
			sourceStep.haltRequested=true;
			haltRequested=true;
			return false;

		}
		return true;
	}

	/**
	 * Any read failure returns 0, so a failed read looks the same as an empty target.
	 */
	public long getTargetTableRowCount()
	{
		try
		{
			Dataset<Row> df=sparkEngine.getDataFrame(this,loadOptionsArg,objectPath);
			return df.count();
		}
		catch(Exception e)
		{
		}
		return 0;
	}

	boolean assertTargetTable()
	{
		try
		{
			sparkEngine.hdfs.mkdirs(new Path(objectPath));
			return true;
		}
		catch(Exception e)
		{
			dbLogError("Assert failed: "+objectPath,e);
		}
		return false;
	}	
	
	MaestroState merge() throws Exception
	{
		Dataset<Row> localDF=sparkEngine.getDataFrameLocalFSOnstagePsvHeader(this,sourceStep.getBaseDataDir());
		// A null frame means nothing was staged, so the step completes without writing.
		if(localDF==null) return MaestroState.COMPLETE;

		// Columns the source staged base64-encoded (its decodeList) are decoded before the cast.
		java.util.List<String> decodeList=(sourceStep instanceof JdbcSource)?((JdbcSource)sourceStep).decodeList:((DataSource)sourceStep).decodeList;
		for(String c:decodeList)
		{
			// The backticks keep a name such as "a.b" as one column instead of a field b inside a
			// struct column a.
			localDF=localDF.withColumn(c, functions.unbase64(functions.col("`"+c+"`")).cast("string"));
		}

		String tmpView=sparkEngine.runCreateView(this, localDF);
		
		// The select runs over a temporary view so that each column is cast to the type given by
		// transitMeta before writing.
		String castExpression=transitMeta.getCastSelectColumnsCSV(true, Helper.ELTM_TXID);

		String sql="select "+castExpression+" from "+tmpView;	
		
		Dataset<Row> df=sparkEngine.runSQL(this,sql,"asserting data types");

		boolean retval=sparkEngine.writeDataFrame(this,df,truncate, objectPath, 0);
		
		// The staging directory is removed whether or not the write succeeded, and a failed delete
		// is ignored.
		try
		{
			FileUtils.deleteDirectory(sourceStep.getBaseDataDir());
		}
		catch(Exception e)
		{			
		}
		if(retval) return MaestroState.COMPLETE;
		return MaestroState.FAILED;
	}
	
	/**
	 * Keys are split on "/" and trimmed. For example, "id / region" becomes "A.id = B.id AND
	 * A.region = B.region", and a single key gives just "A.id = B.id".
	 */
	String getEquiJoinKeysCondition_Deprecated()
	{
		String condition="";
		for(String key:sourceStep.getKeys().split("/"))
		{	
			String expr="A."+key.trim()+" = "+"B."+key.trim();
			if(condition.length()>0)
			{
				condition+=" AND "+expr;
			}
			else
			{
				condition=expr;
			}
		}
		return condition;
	}

	public String getDeltaExpression() throws Exception
	{
		try
		{
			Dataset<Row> df=sparkEngine.getDataFrame(this,loadOptionsArg,objectPath);
			Object maxObject=df.agg(functions.max(sourceStep.getWatermarkExpression())).first().get(0);
			// An empty target has no watermark, so no filter is applied and everything is loaded.
			if(maxObject==null) return "";
			String maxValue=maxObject.toString();
			// The type of the watermark value itself decides the quoting of that value.
			org.ixveria.engine.metadata.Column c=sparkEngine.getColumns(df).get(0);
			if(c==null)
			{
				return "WHERE "+sourceStep.getWatermarkExpression()+" > '"+maxValue+"'";
			}
			else if(maxObject instanceof Number)
			{
				// For a numeric maximum of 42 the result is "WHERE <expr> > 42"; a text maximum
				// abc gives "WHERE <expr> > 'abc'".
				return "WHERE "+sourceStep.getWatermarkExpression()+" > "+maxValue;
			}
			else
			{
				return "WHERE "+sourceStep.getWatermarkExpression()+" > '"+maxValue+"'";
			}
		}
		catch(Exception e)
		{
			// Exceptions are rethrown unchanged, so the caller sees read or aggregation failures.
			throw e;
		}
	}
}
