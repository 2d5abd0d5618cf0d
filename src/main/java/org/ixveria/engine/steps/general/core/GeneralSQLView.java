/*
 * Points this step's output at an existing view named in configuration. Initialization reads the
 * database, schema and view from the step element, and execution copies them into the output
 * metadata. Nothing is created, so cleanup has nothing to do.
 */
package org.ixveria.engine.steps.general.core;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.w3c.dom.Element;

public class GeneralSQLView extends BaseStep{

    String database;
    String schema;
    String view;

    public GeneralSQLView(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    /**
     * The values are stored as given and applied only when the step executes.
     */
    public boolean initializeDerivative() {
        database = getValue("database", stepDetailElement);
        schema = getValue("schema", stepDetailElement);
        view = getValue("view", stepDetailElement);
        return true;
    }

    public MaestroState executeDerivative() {

        try {

            //Point the output metadata at the configured view.
            outputMeta.catalogName = database;
            outputMeta.schemaName = schema;
            outputMeta.tableOrViewName = view;

            return MaestroState.COMPLETE;

        } catch (Exception e) {
            e.printStackTrace();
            dbLogError(e);
            return MaestroState.FAILED;
        }

    }

    /**
     * Reports success without dropping anything, because the view was not created by this step.
     */
    public boolean runCleanup() {
        return true;
    }

}
