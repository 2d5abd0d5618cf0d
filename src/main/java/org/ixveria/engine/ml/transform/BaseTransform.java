/*
 * Holds the settings and Spark datasets shared by the feature transforms and loads a transform's
 * parameters from the ml_feature_transformation table by name. Each subclass's runTransform calls
 * initialize first so arg is filled, reads its settings from arg, records the input in inputDF and
 * leaves the result in outputDF. Messages go either to the owning step's database log or to
 * standard output. Error messages on both paths are prefixed with the transform name.
 */
package org.ixveria.engine.ml.transform;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;

public class BaseTransform {
    protected BaseStep      step;
    public    String        transName;
    public    String        transType;
    public    String        transInput;
    public    String        transOutput;
    public    AgentArg      arg = null;

    public Dataset<Row> inputDF = null;
    public Dataset<Row> outputDF = null;

    public BaseTransform(BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        this.step = step_in;
        this.transName = trans_name;
        this.transType = trans_type;
        // Only the text before the first bracket is kept, so "features [vector]" becomes
        // "features". A value with no bracket is just trimmed.
        this.transInput = trans_input.split("\\[") [0].trim();
        this.transOutput = trans_output.split("\\[") [0].trim();

        this.info("initialize:" + this.transType+", input:"+this.transInput+", output:"+this.transOutput);
    }

    public boolean initialize() throws Exception {
        // quotes in the name are doubled so it stays inside the SQL literal
        String query = "select trans_parameters from public.ml_feature_transformation where trans_name='"
                + (transName == null ? null : transName.replace("'", "''")) + "'";
        // arg is rebuilt on every call, so parameters changed in the table are picked up by the
        // next run.
        arg = new AgentArg(PG.getTuple(query));

        dbLogInfo("initialized: " + transType + ", name: " + transName);
        return true;
    }

    protected void dbLogInfo(String str) {
        step.dbLogInfo(str);
    }

    protected void dbLogError(String str) {
        step.dbLogError(transName + " -> " + str);
    }

    protected void info(String str) {
        Helper.stdInfo(str);
    }

    protected void error(String str) {
        Helper.stdErr(transName + " -> " + str);
    }


    public boolean runTransform(Dataset<Row> input_df) throws Exception {
        throw new Exception("getDF not supported");
    }
}
