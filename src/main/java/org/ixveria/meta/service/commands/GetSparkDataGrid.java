/*
 * Fetches a data grid through a named connection and sends it as one data record; getDataGrid
 * receives an empty path plus the full input argument. The connection is disconnected in finally,
 * and any failure is reported through error and yields FAILED.
 */
package org.ixveria.meta.service.commands;

import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.meta.service.MetaCommandJob;

public class GetSparkDataGrid extends MetaCommandJob {

	public GetSparkDataGrid(AgentArg agent_arg) {
		super(agent_arg);
	}

	@Override
	public MaestroState execute() {
		GeneralConnection conn=null;
		try {
			String dataPath="";
			conn=GeneralConnectionProvider.getGeneralConnection(inputArg.getString("connection_id"));
			conn.connect();
			
			data(conn.getDataGrid(null, inputArg, dataPath));
			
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
