/*
 * Checks for spark-submit by running which through the silent shell helper: an exception means
 * "Not Found" and FAILED, otherwise it reports "Found" and returns COMPLETE.
 */
package org.ixveria.meta.service.commands;

import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.meta.service.MetaCommandJob;
import org.ixveria.share.Helper;

public class IsSpark  extends MetaCommandJob{

	public IsSpark(AgentArg agent_arg) {
		super(agent_arg);
	}

	@Override
	public MaestroState execute() {
		try {
			Helper.runLocalShellSilent("which spark-submit");
			info("Found: spark-submit");
		}catch (Exception e) {
			error("Not Found: spark-submit");
            return MaestroState.FAILED;
		}
        return MaestroState.COMPLETE;
	}

}
