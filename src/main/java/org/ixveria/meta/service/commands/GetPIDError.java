/*
 * Returns the locally recorded error for a session: session_id is passed to StartMetaService's
 * PID-file lookup and the result is sent as data. Any exception yields FAILED with no error
 * report.
 */
package org.ixveria.meta.service.commands;

import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.meta.service.MetaCommandJob;
import org.ixveria.meta.service.StartMetaService;

public class GetPIDError extends MetaCommandJob {

	public GetPIDError(AgentArg agent_arg) {
		super(agent_arg);
	}

	@Override
	public MaestroState execute() {
		try {
			String errorString=StartMetaService.getLocalErrorFromPIDFile(inputArg.getArgValue("session_id"));
			data(errorString);
			return MaestroState.COMPLETE;		
		}catch(Exception e) {
			return MaestroState.FAILED;
		}
	}

}
