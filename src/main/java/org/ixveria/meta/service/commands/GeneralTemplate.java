/*
 * Fallback command job that rejects every request: it sends "Unsupported command" through info,
 * both error forms and data, then returns FAILED.
 */
package org.ixveria.meta.service.commands;

import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.meta.service.MetaCommandJob;

public class GeneralTemplate extends MetaCommandJob {

	public GeneralTemplate(AgentArg agent_arg) {
		super(agent_arg);
	}

	@Override
	public MaestroState execute() {
		
		info("Unsupported command");
		error(new Exception("Unsupported command"));
		error("Unsupported command");
		data("Unsupported command");
		
		return MaestroState.FAILED;
	}

}
