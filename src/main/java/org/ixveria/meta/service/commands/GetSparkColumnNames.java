/*
 * Lists the columns of a named connection as one data record each, formatted name|type, for
 * example "id|int". The path passed to getColumns is always the empty string. The connection is
 * opened first and disconnected in finally, and failures yield FAILED after an error report.
 */
package org.ixveria.meta.service.commands;

import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.meta.service.MetaCommandJob;

public class GetSparkColumnNames extends MetaCommandJob {

	public GetSparkColumnNames(AgentArg agent_arg) {
		super(agent_arg);
	}

	@Override
	public MaestroState execute() {
		GeneralConnection conn=null;
		try {
			String dataPath="";
			conn=GeneralConnectionProvider.getGeneralConnection(inputArg.getString("connection_id"));
			conn.connect();
			
			for(Column col: conn.getColumns(null, inputArg, dataPath)) {
				data(col.columnName + "|" + col.dataType);
			}
			
			return MaestroState.COMPLETE;
		}catch(Exception e) {
			e.printStackTrace();
			try {error(e.getMessage());}catch(Exception x){}
		}finally {
			try {
				conn.disconnect();
				
				}catch(Exception x) {x.printStackTrace();}
		}

		
		return MaestroState.FAILED;
	}

}
