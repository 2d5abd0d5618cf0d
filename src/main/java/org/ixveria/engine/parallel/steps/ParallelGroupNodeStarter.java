/*
 * While both the job and the step stay RUNNING, this background loop asks the group to start one
 * untouched node every sleep_seconds (5), logging when it starts and stops.
 */
package org.ixveria.engine.parallel.steps;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.share.Helper;

public class ParallelGroupNodeStarter extends Thread {  
	ParallelGroupNode groupNode = null;
	BaseStep step = null;
	int sleep_seconds = 5;
	public ParallelGroupNodeStarter(BaseStep step_in, ParallelGroupNode group_node) {
		step = step_in;
		groupNode = group_node;
	}
	public void run() { 
		step.dbLogInfo("ParallelGroupNodeStarter: STARTED" );
		while( step.job.processState==MaestroState.RUNNING && step.stepState==MaestroState.RUNNING) {    
			// At most one node starts per pass.
			groupNode.startNext(false);
			Helper.sleepSeconds(sleep_seconds);       
		}
		step.dbLogInfo("ParallelGroupNodeStarter: STOPPED" );
	}
}
