/*
 * Counts the rows of a staged table using two step descriptions. The source count uses the onstage
 * step's connection, catalog, schema and table. The target count uses the MPP connection and the
 * SQL table step's database, schema and table. Both counts are logged and stored as Source_Count
 * or Target_Count under the table step's database.schema.table key, so the two sides can be
 * compared under one key. No row filter is applied, and any exception gives FAILED.
 */
package org.ixveria.engine.parallel.steps;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.engine.steps.general.core.GeneralOnstage;
import org.ixveria.engine.steps.general.core.GeneralSQLTable;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class ParallelOnstageMetricsCounterNode extends ParallelNode{
	GeneralOnstage onstageStep;
	GeneralSQLTable tableStep;
	boolean isTarget = false;
	
	public ParallelOnstageMetricsCounterNode(BaseStep base_step, String alias_name, GeneralOnstage onstage_step, GeneralSQLTable table_step, boolean is_target) {
		super(base_step, alias_name);
		this.isTarget = is_target;
		this.onstageStep = onstage_step;
		this.tableStep = table_step;
	}

	public MaestroState execute() {
		JdbcConnection jc = null;
		
		String query = "";
		
		try{
			
			if(!isTarget){
				jc = PG.jdbcConnectionManager.getJdbcConnection(onstageStep.connectionName);
				jc.connect(this.onstageStep, this.onstageStep.catalogName);
				
				// Only the schema and table are quoted into the query; the catalog is passed to
				// connect rather than written into the SQL.
				query = "select count(*) from " + Helper.dQuoteStr(onstageStep.schemaName) + "." + Helper.dQuoteStr(onstageStep.tableName);
			}
			else{
				jc = step.getMppConnection();
				jc.connect(tableStep, tableStep.database);
				
				query = "select count(*) from " + Helper.dQuoteStr(tableStep.schema) + "." + Helper.dQuoteStr(tableStep.table);
			}
		
		String rowCount = jc.getQueryTuple(query);
		
		if(!isTarget){
			step.dbLogInfo(tableStep.table + " Source Count: " + rowCount);
		}
		else{
			step.dbLogInfo(tableStep.table + " Target Count: " + rowCount);
		}
		
		if(!isTarget){
			step.addMetrics(tableStep.database + "." + tableStep.schema + "." + tableStep.table, MetricsType.Source_Count, rowCount);
		}
		else{
			step.addMetrics(tableStep.database + "." + tableStep.schema + "." + tableStep.table, MetricsType.Target_Count, rowCount);
		}
		
		return MaestroState.COMPLETE;
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			// jc is still null here when the connection lookup itself threw.
			Helper.unlock(jc);
		}
		
		dbLogError("Metrics failed to execute");
		
		return MaestroState.FAILED;
	}
}
