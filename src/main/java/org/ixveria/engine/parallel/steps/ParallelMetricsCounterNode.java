/*
 * Counts the rows of one staged table on either the source connection or the MPP connection,
 * chosen by isTarget, and only counts rows whose watermark columns are all non-null. The count is
 * logged and recorded as a Source_Count or Target_Count metric. Both kinds use the target
 * catalog.schema.table name as the key, so the source and target counts for one record land under
 * the same key. Any exception logs an error and yields FAILED.
 */
package org.ixveria.engine.parallel.steps;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.engine.metadata.OnstageRecord;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class ParallelMetricsCounterNode extends ParallelNode{
	OnstageRecord record = null;
	boolean isTarget = false;
	
	public ParallelMetricsCounterNode(BaseStep base_step, String alias_name,OnstageRecord onstage_record, boolean is_target, boolean isSkip) {
		super(base_step, alias_name);
		this.record = onstage_record;
		this.isTarget = is_target;
	}

	public MaestroState execute() {
		JdbcConnection jc = null;
		
		String query = "";
		
		try{
			
		if(!isTarget){
			jc = PG.jdbcConnectionManager.getJdbcConnection(record.sourceConnectionName);
			jc.connect(record.step, record.sourceCatalog);
			
			// The source side uses the three-argument tbl overload, while the target side passes
			// the record's step as well.
			query = "select count(*) from " + jc.tbl(record.sourceCatalog, record.sourceSchema, record.sourceTable) + getWatermarkCondition();
		}
		else{
			jc = step.getMppConnection();
			jc.connect(record.step, record.targetCatalog);
			
			query = "select count(*) from " + jc.tbl(record.step, record.targetCatalog, record.targetSchema, record.targetTable) + getWatermarkCondition();
		}
		
		String rowCount = jc.getQueryTuple(query);
		
		if(!isTarget){
			step.dbLogInfo(record.targetTable + " Source Count: " + rowCount);
		}
		else{
			step.dbLogInfo(record.targetTable + " Target Count: " + rowCount);
		}
		
		if(!isTarget){
			step.addMetrics(record.targetCatalog + "." + record.targetSchema + "." + record.targetTable, MetricsType.Source_Count, rowCount);
		}
		else{
			step.addMetrics(record.targetCatalog + "." + record.targetSchema + "." + record.targetTable, MetricsType.Target_Count, rowCount);
		}
		
		return MaestroState.COMPLETE;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			// Runs on success and on failure; jc is still null here if the connection lookup
			// threw.
			Helper.unlock(jc);
		}
		
		dbLogError("Metrics failed to execute");
		
		return MaestroState.FAILED;
	}

	
	/**
	 * Joins one "is not null" test per watermark name with "and", quoting each name with
	 * dQuoteStr. For names a and b the result is " where A is not null and B is not null", where A
	 * and B are the quoted forms.
	 */
	String getWatermarkCondition(){
		String output = "";
		for(String str: record.watermarkArray){
			if(output.length() == 0)
				output = Helper.dQuoteStr(str) + " is not null";
			
			else
				output = output + " and " + Helper.dQuoteStr(str) + " is not null";
		}
		return " where " + output;
	}
}
