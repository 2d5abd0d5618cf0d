/*
 * Lists the children of a path under a named connection, sending each child as one data record in
 * the form its toAgentArgData gives. The connection is held in a field only while execute runs: it
 * is looked up and opened, its children are walked, and then it is disconnected and cleared in
 * finally.
 */
package org.ixveria.meta.service.commands;

import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.meta.connection.MaestroDataObject;
import org.ixveria.meta.service.MetaCommandJob;

public class GetMaestroDataObjects extends MetaCommandJob {
	GeneralConnection connection = null;

	public GetMaestroDataObjects(AgentArg agent_arg) {
		super(agent_arg);
	}

	@Override
	public MaestroState execute() {
		try {
			String connection_name = inputArg.getArgValue("connection");
			String path = inputArg.getArgValue("path");
			connection = GeneralConnectionProvider.getGeneralConnection(connection_name);
			connection.connect();
			for(MaestroDataObject mdo: connection.getChildren(path)) {
				data(mdo.toAgentArgData());
			}
			return MaestroState.COMPLETE;
		}catch(Exception e) {
			e.printStackTrace();
			try {error(e.getMessage());}catch(Exception x){}
		}finally {
			// The null check skips disconnect when the lookup threw before assignment, and
			// clearing the field drops the closed connection.
			if(connection!=null) {
				connection.disconnect();
				connection = null;
			}
		}
		return MaestroState.FAILED;
	}
}
