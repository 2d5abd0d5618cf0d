/*
 * Records a low and a high watermark value for the current batch run, or for the batch run and job
 * together. Initialization reads the raw settings from the step element. Execution and cleanup
 * both resolve them through getVarData, and only cleanup writes them through PG.
 */
package org.ixveria.engine.steps.common.global;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

public class Watermark extends BaseStep {
    public Watermark(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    /**
     * Raw setting at first, then replaced by its resolved value in executeDerivative and again in
     * runCleanup.
     */
    private String highValue = "";
    private String lowValue = "";
    private boolean isBatch = false;

    @Override
    public boolean initializeDerivative() {
        highValue = getValue("highValue", stepDetailElement);
        lowValue = getValue("lowValue", stepDetailElement);
        isBatch = Helper.isTrue(getValue("isBatch", stepDetailElement));
        return true;
    }

    @Override
    public MaestroState executeDerivative() {
        highValue = getVarData(highValue);
        lowValue = getVarData(lowValue);
        return MaestroState.COMPLETE;
    }

    @Override
    public boolean runCleanup() {
        highValue = getVarData(highValue);
        lowValue = getVarData(lowValue);
        dbLogInfo("Finalizing Watermark Value Low: " + lowValue + ", High: " + highValue);
        // A failed write is printed and logged, and cleanup still returns true, so it does not
        // fail the step.
        try {
            // Batch mode keys the values by batchRunNumber alone; otherwise the job id is added.
            if (isBatch) {
                // Values that are empty or only whitespace are not written, so either side can be
                // set alone.
                if (highValue.trim().length() > 0) {
                    PG.setHighWatermarkValueBatch(job.batchRunNumber, highValue);
                }
                if (lowValue.trim().length() > 0) {

                    PG.setLowWatermarkValueBatch(job.batchRunNumber, lowValue);
                }
            } else {
                if (highValue.trim().length() > 0) {
                    PG.setHighWatermarkValueJob(job.batchRunNumber, job.jobId, highValue);
                }
                if (lowValue.trim().length() > 0) {
                    // Unlike the other three setters, the low job variant also receives this step.
                    PG.setLowWatermarkValueJob(this, job.batchRunNumber, job.jobId, lowValue);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            dbLogError(e);

        }
        return true;
    }

}
