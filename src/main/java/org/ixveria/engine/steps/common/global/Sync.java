/*
 * A step that does no work: initialization and cleanup both return true and execution returns
 * COMPLETE at once, so running it only moves the step through its states.
 */
package org.ixveria.engine.steps.common.global;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.w3c.dom.Element;

public class Sync extends BaseStep {
    public Sync(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    @Override
    public boolean initializeDerivative() {
        return true;
    }

    @Override
    public MaestroState executeDerivative() {
        return MaestroState.COMPLETE;
    }

    @Override
    public boolean runCleanup() {
        return true;
    }

}
