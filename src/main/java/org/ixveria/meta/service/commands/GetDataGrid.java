/*
 * Fetches a data grid for one object. The connection id and object path are read from the input
 * argument, the connection is opened, and its grid for that path is sent as data before COMPLETE
 * is returned. Any failure is printed, reported through error and turns into FAILED, and the
 * finally block disconnects in both cases.
 */
package org.ixveria.meta.service.commands;

import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.meta.service.MetaCommandJob;

public class GetDataGrid extends MetaCommandJob {

	public GetDataGrid(AgentArg agent_arg) {
		super(agent_arg);
	}

	@Override
	public MaestroState execute() {
		GeneralConnection connection=null;
		try {
			String dataPath="";
			connection=GeneralConnectionProvider.getGeneralConnection(inputArg.getString("connection_id"));
			dataPath=inputArg.getArgValue("objectPath");
			connection.connect();
			data(connection.getDataGrid(null, inputArg, dataPath));
			return MaestroState.COMPLETE;
		}catch(Exception e) {
			e.printStackTrace();
			try {error(e.getMessage());}catch(Exception x){}
		}finally {
			try {
				connection.disconnect();
				
				}catch(Exception x) {x.printStackTrace();}
		}
		
		return MaestroState.FAILED;
	}

}
