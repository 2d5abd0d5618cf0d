/*
 * Base thread for one unit of parallel step work. Subclasses override execute, and run stores the
 * returned state in the public state field, which callers poll through getMaestroState, isDone and
 * isSuccess. If the owning step has requested a halt by the time the thread runs, the state
 * becomes TERMINATED and execute is never called. The logging helpers prefix each message with the
 * alias and swallow any exception thrown by the step.
 */
package org.ixveria.engine.parallel.steps;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.MaestroState;

public class ParallelNode extends Thread {
	public boolean isTouched = true;
	public MaestroState state = MaestroState.WAITING;
	public BaseStep step;	
	public String alias = "Thread";
	
	public ParallelNode(BaseStep base_step, String alias_name)  {
		this.step = base_step;
		this.alias = alias_name;
		state = MaestroState.INITIALIZED;
	}
	
	public MaestroState getMaestroState() {
		return state;
	}
		
	/**
	 * Refuses a node that is RUNNING or already finished; a Thread can be started only once, so a
	 * finished node cannot be rerun.
	 */
	public boolean canStart() {
		if (state == MaestroState.RUNNING) return false;
		if (isDone()) return false;
		return true;
	}
	
	public void run() {
		state = MaestroState.RUNNING;

		if (step.haltRequested) {
			state = MaestroState.TERMINATED;
			error("Terminated");
			return;
		}

		try {
			state = execute();
		} catch (Exception e) {
			e.printStackTrace();
			state = MaestroState.FAILED;
		}
	}
	
	/**
	 * COMPLETE, FAILED, SKIPPED, TERMINATED and COMPLETE_OVERRIDE count as finished; INITIALIZED,
	 * WAITING and RUNNING do not.
	 */
	public boolean isDone() {
		
		if (state == MaestroState.COMPLETE)
			return true;
		
		else if (state == MaestroState.FAILED)
			return true;
		
		else if (state == MaestroState.SKIPPED)
			return true;
		
		else if (state == MaestroState.TERMINATED)
			return true;
		
		else if (state == MaestroState.COMPLETE_OVERRIDE)
			return true;
		
		return false;
	}
	
	public boolean isSuccess() {
		if (state == MaestroState.COMPLETE)
			return true;
		
		else if (state == MaestroState.COMPLETE_OVERRIDE)
			return true;
		
		return false;
	}
	
	public MaestroState execute() {		
		return MaestroState.FAILED;
	}
	
	public boolean silentAction() {
		return true;
	}
	
	public void info(String str) {
		try {
			this.step.info("[" + alias + "] " + str);	
		} catch (Exception e) {}
	}
	
	public void error(String str) {
		try {
			this.step.error("[" + alias + "] " + str);
		} catch (Exception e) {}
	}

	public void dbLogInfo(String str) {
		try {
			this.step.dbLogInfo("[" + alias + "] " + str);
		} catch (Exception e) {}
	}
	
	public void dbLogInfoSQL(long rows, String str) {
		try {
			this.step.dbLogInfoSQL(rows, "[" + alias + "] " + str);
		} catch (Exception e) {}
	}
	
	public void dbLogError(String str) {
		try {
			this.step.dbLogError("[" + alias + "] " + str);
		} catch (Exception e) {}
	}	
}
