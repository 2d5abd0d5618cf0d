package org.ixveria.engine.core.parts;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.parallel.steps.ParallelGroupNode;
import org.ixveria.engine.parallel.steps.ParallelStepCleanerNode;

/**
 * The step graph of one job: the steps and the links between them, as Job.initialize adds them
 * (every stepArrow is a Transformer step, so each edge is source -> arrow -> target). Steps are
 * threads. The steps without a source are started first, and every other step is started once
 * all of its sources are done. A step with inProgress set is never started here, so SWITCH can
 * mark both of its branches and start only the chosen one.
 */
public class JobProcessManager
{
	/**
	 * Steps are kept in the order they were added, and every lookup by id walks this list.
	 */
	public List<BaseStep> stepsList = new ArrayList<BaseStep>();

	// {sourceStepId, targetStepId}, in the order they were added
	List<int[]> stepLinks = new ArrayList<int[]>();

	public void addStep(BaseStep step)
	{
		stepsList.add(step);
	}

	public void addStepLink(int sourceStepId, int targetStepId)
	{
		// Links are not checked or deduplicated. A link to an id with no step is dropped by the
		// lookups, so a step whose only source id is unknown counts as independent.
		stepLinks.add(new int[] {sourceStepId, targetStepId});
	}

	/**
	 * Null when no step has this id.
	 */
	public BaseStep getStep(int stepId)
	{
		for (BaseStep step : stepsList)
		{
			// When two steps share an id, the first one added is returned.
			if (step.stepID == stepId) return step;
		}

		return null;
	}

	/**
	 * The steps linked into this step, in link order. For a step fed by arrows these are the
	 * arrow (Transformer) steps.
	 */
	public List<BaseStep> getSourceSteps(int stepId)
	{
		List<BaseStep> sourceSteps = new ArrayList<BaseStep>();
		for (int[] link : stepLinks)
		{
			if (link[1] != stepId) continue;

			BaseStep step = getStep(link[0]);
			if (step != null) sourceSteps.add(step);
		}

		return sourceSteps;
	}

	/**
	 * The steps this step links into, in link order.
	 */
	public List<BaseStep> getTargetSteps(int stepId)
	{
		List<BaseStep> targetSteps = new ArrayList<BaseStep>();
		for (int[] link : stepLinks)
		{
			if (link[0] != stepId) continue;

			BaseStep step = getStep(link[1]);
			if (step != null) targetSteps.add(step);
		}

		return targetSteps;
	}

	/**
	 * Starts every step that has no source step. The rest are started by registerState as their
	 * sources finish.
	 */
	public void runIndependentSteps()
	{
		List<BaseStep> readySteps = new ArrayList<BaseStep>();
		synchronized (this)
		{
			for (BaseStep step : stepsList)
			{
				// A step with no source but inProgress already set is skipped here like any other
				// marked step.
				if (getSourceSteps(step.stepID).isEmpty() && markStart(step)) readySteps.add(step);
			}
		}

		startSteps(readySteps);
	}

	public synchronized boolean allStepsDone()
	{
		for (BaseStep step : stepsList)
		{
			if (!step.isDone()) return false;
		}

		return true;
	}

	public synchronized boolean sourceStepsDone(int stepId)
	{
		for (BaseStep step : getSourceSteps(stepId))
		{
			if (!step.isDone()) return false;
		}

		return true;
	}

	/**
	 * Uses BaseStep.isDoneSuccess, so a SKIPPED source counts as a success.
	 */
	public synchronized boolean sourceStepsDoneSuccessfully(int stepId)
	{
		for (BaseStep step : getSourceSteps(stepId))
		{
			if (!step.isDoneSuccess()) return false;
		}

		return true;
	}

	/**
	 * True when a source step was TERMINATED; the step then terminates too.
	 */
	public synchronized boolean sourceStepsInterrupted(int stepId)
	{
		for (BaseStep step : getSourceSteps(stepId))
		{
			if (step.stepState == MaestroState.TERMINATED) return true;
		}

		return false;
	}

	/**
	 * Called by BaseStep.setStepState on every state change. Once a step is done, each of its
	 * targets whose sources are now all done is started.
	 */
	public void registerState(BaseStep step)
	{
		// Only a finished step can make its targets ready, so RUNNING and other open states return
		// at once.
		if (!step.isDone()) return;

		List<BaseStep> readySteps = new ArrayList<BaseStep>();
		synchronized (this)
		{
			for (BaseStep targetStep : getTargetSteps(step.stepID))
			{
				// This checks done, not done successfully, so a FAILED or TERMINATED source still
				// starts its targets. sourceStepsDone takes the same lock again, which Java
				// allows.
				if (sourceStepsDone(targetStep.stepID) && markStart(targetStep)) readySteps.add(targetStep);
			}
		}

		startSteps(readySteps);
	}

	/**
	 * Passes a halt to every step not done yet. A waiting step stops waiting for its sources,
	 * and a step not started yet ends TERMINATED when it is started.
	 */
	public synchronized void haltRequested()
	{
		for (BaseStep step : stepsList)
		{
			// This only sets the flag. No step is started or stopped here.
			if (!step.isDone()) step.haltRequested = true;
		}
	}

	/**
	 * Terminates every step not done yet. They are marked inProgress first, so none of them is
	 * started afterwards.
	 */
	public void terminateSteps()
	{
		List<BaseStep> openSteps = new ArrayList<BaseStep>();
		synchronized (this)
		{
			for (BaseStep step : stepsList)
			{
				if (step.isDone()) continue;

				// This is set under the lock so that a registerState running at the same time
				// cannot mark and start the step.
				step.inProgress = true;
				openSteps.add(step);
			}
		}

		for (BaseStep step : openSteps)
		{
			// terminate is called outside the lock, as start is in startSteps.
			step.terminate();
		}
	}

	/**
	 * Runs each step's cleanup on a ParallelStepCleanerNode, which skips steps that are not
	 * cleanable. A step is cleaned only after all of its target steps, so an object is dropped
	 * after the objects built on it. False when any cleaner node did not complete.
	 */
	public boolean cleanSteps()
	{
		boolean success = true;
		List<BaseStep> cleanedSteps = new ArrayList<BaseStep>();

		// Every pass cleans at least one step, so the loop ends. With no steps it returns true and
		// builds no cleaner nodes.
		while (cleanedSteps.size() < stepsList.size())
		{
			List<BaseStep> readySteps = new ArrayList<BaseStep>();
			for (BaseStep step : stepsList)
			{
				if (cleanedSteps.contains(step)) continue;
				// A step with no targets is ready in the first pass. For a chain A -> B -> C, C is
				// cleaned in pass 1, B in pass 2 and A in pass 3.
				if (cleanedSteps.containsAll(getTargetSteps(step.stepID))) readySteps.add(step);
			}

			// only a cycle in the links leaves nothing ready; the remaining steps are cleaned together
			if (readySteps.isEmpty())
			{
				for (BaseStep step : stepsList)
				{
					if (!cleanedSteps.contains(step)) readySteps.add(step);
				}
			}

			// At most 4 cleaners run at once within a pass.
			ParallelGroupNode cleaners = new ParallelGroupNode(4);
			for (BaseStep step : readySteps)
			{
				cleaners.addNodeStart(new ParallelStepCleanerNode(step, "Cleaner_" + step.stepID));
			}

			if (cleaners.getExitStatus() != MaestroState.COMPLETE) success = false;
			// Steps count as cleaned even when their cleaner failed, so their sources are still
			// cleaned. A failure only makes the result false.
			cleanedSteps.addAll(readySteps);
		}

		return success;
	}

	/**
	 * Marks a step to be started, unless it is in progress already or already done. Callers hold
	 * this object's lock, so two finishing sources cannot both start the same step.
	 */
	boolean markStart(BaseStep step)
	{
		if (step.inProgress) return false;
		// A step that finished without being started, for example one that was terminated, is not
		// started again.
		if (step.isDone()) return false;

		step.inProgress = true;
		return true;
	}

	/**
	 * Started outside the lock: Thread.start locks the step itself.
	 */
	void startSteps(List<BaseStep> steps)
	{
		for (BaseStep step : steps)
		{
			step.start();
		}
	}
}
