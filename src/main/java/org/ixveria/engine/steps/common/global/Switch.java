/*
 * Routes control after its upstream steps: if they all ended successfully the success targets
 * start and the failure targets are marked SKIPPED, otherwise the reverse. initializeDerivative
 * reads the target step ids from configured references. executeDerivative flags every recursive
 * source to have its state ignored, flags all targets in progress, makes the decision, and then
 * starts the chosen branch.
 */
package org.ixveria.engine.steps.common.global;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.w3c.dom.Element;

public class Switch extends BaseStep {
	private List<Integer> successStepList = null;
	private List<Integer> failureStepList = null;

	public Switch(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative() {
		successStepList = new ArrayList<Integer>();
		failureStepList = new ArrayList<Integer>();

		for (String nodeValue : getValueList("successStep", stepDetailElement)) {
			// "$12.Load" becomes 12: the text before the first dot with dollar signs removed; a
			// non-numeric id throws out of initialization.
			String dollarIntStr = nodeValue.split("\\.")[0].trim();
			String noDollarIntStr = dollarIntStr.replace("$", "").trim();
			successStepList.add(Integer.parseInt(noDollarIntStr));
		}

		for (String nodeValue : getValueList("failureStep", stepDetailElement)) {
			String dollarIntStr = nodeValue.split("\\.")[0].trim();
			String noDollarIntStr = dollarIntStr.replace("$", "").trim();
			failureStepList.add(Integer.parseInt(noDollarIntStr));
		}

		dbLogInfo("Total Success Target Steps: " + successStepList.size());
		dbLogInfo("Total Failure Target Steps: " + failureStepList.size());

		return true;
	}

	@Override
	public MaestroState executeDerivative() {
		// Every upstream step, found recursively, has its state ignored from here on.
		for (BaseStep source : this.getSourceStepsRecursive()) {
			source.isStateIgnored = true;
		}

		// Targets of both branches are flagged in progress before the decision is made.
		for (int step_id : successStepList) {
			BaseStep step = job.jobManager.getStep(step_id);
			step.inProgress = true;
		}

		for (int step_id : failureStepList) {
			BaseStep step = job.jobManager.getStep(step_id);
			step.inProgress = true;
		}

		// The branch not taken is marked SKIPPED, and only the other branch's steps are started.
		// The sources are arrows, and the arrow after a failed step is SKIPPED (a success), so the
		// steps behind the arrows are judged too.
		boolean sourcesSucceeded = job.jobManager.sourceStepsDoneSuccessfully(this.stepID);
		// One unsuccessful check, for this step or for any source arrow, is enough to select the
		// failure branch.
		for (BaseStep arrow : getSourceSteps())
			if (!job.jobManager.sourceStepsDoneSuccessfully(arrow.stepID)) sourcesSucceeded = false;
		if (sourcesSucceeded) {
			for (int step_id : failureStepList) {
				BaseStep step = job.jobManager.getStep(step_id);
				step.setStepState(MaestroState.SKIPPED);
			}

			for (int step_id : successStepList) {
				BaseStep step = job.jobManager.getStep(step_id);
				step.start();
			}
		} else {
			for (int step_id : successStepList) {
				BaseStep step = job.jobManager.getStep(step_id);
				step.setStepState(MaestroState.SKIPPED);
			}

			for (int step_id : failureStepList) {
				BaseStep step = job.jobManager.getStep(step_id);
				step.start();
			}
		}

		// The switch itself always ends COMPLETE, whichever branch ran.
		return MaestroState.COMPLETE;
	}

	@Override
	public boolean runCleanup() {
		return true;
	}
}
