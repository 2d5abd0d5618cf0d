/*
 * Probes for HDFS by listing the root with the hadoop CLI: if the silent shell call throws, the
 * job reports "Not Found" and fails, otherwise it reports "Found" and completes.
 */
package org.ixveria.meta.service.commands;

import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.meta.service.MetaCommandJob;
import org.ixveria.share.Helper;

public class IsHadoop extends MetaCommandJob{

	public IsHadoop(AgentArg agent_arg) {
		super(agent_arg);
	}

	@Override
	public MaestroState execute() {
		try {
			Helper.runLocalShellSilent("hadoop fs -ls /");
			info("Found: hdfs");
		}catch (Exception e) {
			error("Not Found: hdfs");
            return MaestroState.FAILED;
		}
        return MaestroState.COMPLETE;
	}

}
