/*
 * Records a source or target row count for one Spark staging record as a metric keyed by the
 * record's targetObject. The source count runs an SQL count over the JDBC source with a watermark
 * filter. The target count is read through Spark from the parquet output and has no watermark
 * filter. execute only delegates to runMetrics, which logs the count, stores it as Source_Count or
 * Target_Count, and returns COMPLETE, or FAILED after any exception.
 */
package org.ixveria.engine.parallel.steps;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.engine.metadata.OnstageRecordSpark;
import org.ixveria.meta.connection.SparkEngine;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class ParallelMetricsCounterNodeSpark extends ParallelNode{
	OnstageRecordSpark record = null;
	boolean isTarget = false;
	
	public ParallelMetricsCounterNodeSpark(BaseStep base_step, String alias_name,OnstageRecordSpark onstage_record, boolean is_target, boolean isSkip) {
		super(base_step, alias_name);
		this.record = onstage_record;
		this.isTarget = is_target;
	}

	public MaestroState execute() {
		return runMetrics();
	}
	
	public MaestroState runMetrics() {
		JdbcConnection jc = null;
		
		String query = "";
		
		try{
			String rowCount = "";
			if(!isTarget){
				jc = PG.jdbcConnectionManager.getJdbcConnection(record.sourceConnectionName);
				jc.connect(record.step, record.sourceCatalog);
				query = "select count(*) from " + jc.tbl(record.sourceCatalog, record.sourceSchema, record.sourceTable) + getWatermarkConditionSource();
				rowCount = jc.getQueryTuple(query);
			}
			else{
				// target count is read from the parquet output through Spark
				jc = null;
				
				SparkEngine se = record.step.job.getSparkEngine();
				// The $path placeholder stays literal in this string; getParquetFileDataFrame
				// receives record.targetObject alongside the SQL.
				String sql = "select count(1) as row_count from parquet.`$path`";
				
				Dataset<Row> df = se.getParquetFileDataFrame(sql, record.targetObject);
				
				String tupleValue = "";
				// Only the first column of the first row is kept, so an empty result leaves
				// tupleValue as the initial empty string, and that value is what gets logged and
				// recorded.
				for(Row r: df.limit(1).collectAsList()){
					tupleValue = r.get(0).toString();
				}
				
				rowCount = tupleValue + "";
				
			}
		
		if(!isTarget){
			step.dbLogInfo(record.targetObject + " Source Count: " + rowCount);
		}
		else{
			step.dbLogInfo(record.targetObject + " Target Count: " + rowCount);
		}
		
		if(!isTarget){
			// Both branches key on targetObject, so the source node and target node for one record
			// pair up under the same metric name.
			step.addMetrics(record.targetObject, MetricsType.Source_Count, rowCount);
		}
		else{
			step.addMetrics(record.targetObject, MetricsType.Target_Count, rowCount);
		}
		
		return MaestroState.COMPLETE;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			// jc stays null on the Spark path, so unlock is only called for the JDBC source
			// connection.
			if(jc != null){
				Helper.unlock(jc);
			}
		}
		
		dbLogError("Metrics failed to execute");
		
		return MaestroState.FAILED;
	}
	
	
	/**
	 * Same as the target variant but quotes with dQuoteStr; blank watermark names are left out,
	 * and with none left there is no where clause.
	 */
	String getWatermarkConditionSource(){
		String output = "";
		for(String str: record.watermarkArray){
			if(str.trim().length() == 0)
				continue;
			if(output.length() == 0)
				output = Helper.dQuoteStr(str) + " is not null";
			
			else
				output = output + " and " + Helper.dQuoteStr(str) + " is not null";
		}
		return output.length() == 0 ? "" : " where " + output;
	}
	
	String getWatermarkConditionTarget(){
		String output = "";
		for(String str: record.watermarkArray){
			if(output.length() == 0)
				output = record.quoteTarget(str) + " is not null";
			
			else
				output = output + " and " + record.quoteTarget(str) + " is not null";
		}
		return " where " + output;
	}
}
