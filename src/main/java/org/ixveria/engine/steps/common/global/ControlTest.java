/*
 * ControlTest runs a list of control tests set up in the step's XML and turns their results into a
 * step state. initializeDerivative builds one ControlTestStepMeta for each controlTestStepMeta
 * element. executeDerivative then calls execute and hasTestPassed on each one, passing this step
 * in. A test that fails to run always fails the step. A test that runs but does not pass fails the
 * step only when abortOnFailure is set.
 */
package org.ixveria.engine.steps.common.global;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.ControlTestStepMeta;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ControlTest extends BaseStep {
	boolean abortOnFailure = false;
	List<ControlTestStepMeta> controlTestStepMetaList = null;

	public ControlTest(final String step_type, final int step_id, final String step_name, final Element step_element, final Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative() {
		this.controlTestStepMetaList = new ArrayList<>();
		try {
			this.abortOnFailure = Helper.isTrue(getValue("abortOnFailure", this.stepDetailElement));
			// getElementsByTagName matches nested elements at any depth below the step detail
			// element, not only its direct children.
			final NodeList controlTestStepMetaNodes = this.stepDetailElement.getElementsByTagName("controlTestStepMeta");
			for (int i = 0; i < controlTestStepMetaNodes.getLength(); i++) {
				final Node node = controlTestStepMetaNodes.item(i);

				final ControlTestStepMeta controlTestStepMeta = new ControlTestStepMeta(getValue("controlTestId", node), getValue("controlTestType", node), getValue("controlTestName", node), Helper.isTrue(getValue("executeExpected", node)), Helper.isTrue(getValue("executeActual", node)));
				this.controlTestStepMetaList.add(controlTestStepMeta);
			}

			return true;
		} catch (final Exception e) {
			e.printStackTrace();
			// A failure while parsing any element makes initialization fail, and the tests parsed
			// before it stay in the list.
			return false;
		}
	}

	@Override
	public MaestroState executeDerivative() {
		try {
			boolean allTestsExecuted = true;
			boolean allTestsExecutedPassed = true;
			// The loop never stops early, so every test is executed and checked even after an
			// earlier one fails. An empty list completes the step.
			for (final ControlTestStepMeta ctStepMeta : this.controlTestStepMetaList) {
				if (!ctStepMeta.execute(this)) {
					allTestsExecuted = false;
				}

				if (!ctStepMeta.hasTestPassed(this)) {
					allTestsExecutedPassed = false;
				}
			}

			if (!allTestsExecuted) {
				dbLogError("At least 1 control test failed to execute");
				return MaestroState.FAILED;
			}

			// Without abortOnFailure, tests that ran but did not pass still leave the step
			// COMPLETE.
			if (this.abortOnFailure && !allTestsExecutedPassed) {
				dbLogError("At least 1 control test status is failed. Set status to failed. AbortOnFailure Called.");
				return MaestroState.FAILED;
			}

			return MaestroState.COMPLETE;

		} catch (final Exception e) {
			e.printStackTrace();
			dbLogError(e);
			return MaestroState.FAILED;
		}
	}

	@Override
	public boolean runCleanup() {
		return true;
	}
}
