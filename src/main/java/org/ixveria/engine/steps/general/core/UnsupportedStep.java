/*
 * A placeholder step that accepts initialization, always fails when executed after logging that
 * its type is unsupported, and has nothing to clean up.
 */
package org.ixveria.engine.steps.general.core;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.w3c.dom.Element;

public class UnsupportedStep extends BaseStep {

    public UnsupportedStep(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    public boolean initializeDerivative() {return true;}

    public MaestroState executeDerivative() {

        try {
            // The catch only guards the logging call, and both paths return FAILED.
            dbLogError("Unsupported step, please upgrade ELTMaestro Engine..");
            return MaestroState.FAILED;
        } catch (Exception e) {
            e.printStackTrace();
            return MaestroState.FAILED;
        }

    }

    public boolean runCleanup() {return true;}

}
