/*
 * Runs one command through the local shell on the node's thread, after step variables are
 * substituted into it; a true result from the shell call means COMPLETE.
 */
package org.ixveria.engine.parallel.steps;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.share.Helper;

public class ParallelLocalShellNode extends ParallelNode {
	String sshCommand = null;
	int max_console = 100;

	public ParallelLocalShellNode(BaseStep base_step, String ssh_command, String alias) {
		super(base_step, alias);
		this.sshCommand = ssh_command;
	}

	@Override
	public MaestroState execute() {
		try {
			if (Helper.executeLocalShell(step, step.getVarData(sshCommand))) {
				return MaestroState.COMPLETE;
			} else {
				this.dbLogError("Error executing: " + this.sshCommand);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached after both a false result and an exception, so a false result logs two error
		// lines.
		this.dbLogError("SSH Command Failed");
		return MaestroState.FAILED;
	}
	
}
