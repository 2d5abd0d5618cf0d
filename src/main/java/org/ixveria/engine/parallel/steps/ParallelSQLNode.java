/*
 * Runs one SQL statement on a named connection and database as a parallel node; step variables in
 * the connection name, database and query are resolved when execute starts. Unless isSilent is
 * set, the returned row count is logged with the query. Any exception logs the failing SQL and
 * returns FAILED.
 */
package org.ixveria.engine.parallel.steps;

import java.io.File;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class ParallelSQLNode extends ParallelNode {
	File file = null;
	int max_console = 100;
	String connectionName = "";
	String databaseName = "";
	String query = "";
	
	public boolean isSilent = false;

	public ParallelSQLNode(BaseStep base_step, String alias_name, String connection_name, String database_name, String query_in) {
		super(base_step, alias_name);
		this.connectionName = connection_name;
		this.databaseName = database_name;
		this.query = query_in;
	}

	@Override
	public MaestroState execute() {
		JdbcConnection jc = null;
		try {
			// The resolved values overwrite the fields, so the error logs below show the
			// substituted query.
			connectionName = step.getVarData(connectionName);
			databaseName = step.getVarData(databaseName);
			query = step.getVarData(query);
			
			jc = PG.jdbcConnectionManager.getJdbcConnection(connectionName);
			
			if(!isSilent){
				long rows = jc.execute(databaseName, query);
				dbLogInfoSQL(rows, query);
				return MaestroState.COMPLETE;
			}
			else{
				jc.execute(databaseName, query);
				return MaestroState.COMPLETE;
			}
		} catch (Exception e) {
			try{
				step.dbLogErrorSQL(query, e.toString());
			}
			catch(Exception e2){}

			e.printStackTrace();
		} finally {
			Helper.unlock(jc);
		}

		this.dbLogError("SQL Query Failed: " + query);
		return MaestroState.FAILED;
	}
}
