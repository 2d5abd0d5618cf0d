/*
 * Counts all rows of one staged table, with no watermark filter, on either the source connection
 * or the MPP connection picked by isTarget. The count is stored as a Source_Count or Target_Count
 * metric under the target catalog.schema.table key. The target table name is built by the record's
 * tblTarget rather than the connection's tbl. execute delegates to runMetrics, which returns
 * COMPLETE, or FAILED after any exception.
 */
package org.ixveria.engine.parallel.steps;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.engine.metadata.OnstageRecordV2;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class ParallelMetricsCounterNodeV2 extends ParallelNode{
	OnstageRecordV2 record = null;
	boolean isTarget = false;
	
	public ParallelMetricsCounterNodeV2(BaseStep base_step, String alias_name,OnstageRecordV2 onstage_record, boolean is_target, boolean isSkip) {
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
			if(!isTarget){
				jc = PG.jdbcConnectionManager.getJdbcConnection(record.sourceConnectionName);
				jc.connect(record.step, record.sourceCatalog);
				query = "select count(*) from " + jc.tbl(record.sourceCatalog, record.sourceSchema, record.sourceTable);
			}
			else{
				jc = step.getMppConnection();
				jc.connect(record.step, record.targetCatalog);
				
				query = "select count(*) from " + record.tblTarget(record.targetCatalog, record.targetSchema, record.targetTable);
			}
		
		// The count is kept as the string that getQueryTuple returns and is passed to addMetrics
		// without parsing.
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
			// Runs on both outcomes; jc is null here if the connection lookup threw.
			Helper.unlock(jc);
		}
		
		dbLogError("Metrics failed to execute");
		
		return MaestroState.FAILED;
	}
}
