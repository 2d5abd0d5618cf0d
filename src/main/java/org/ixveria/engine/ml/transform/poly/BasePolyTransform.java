/*
 * Base for the transforms in this package: the constructor turns comma-separated column specs into
 * trimmed column-name arrays, initialize loads the transform's parameters from the database into
 * arg, and runTransform, overridden by each subclass, builds a Spark stage from those arrays and
 * parameters and stores the result in outputDF. Subclasses call initialize at the start of
 * runTransform, so arg stays null until then. The logging helpers pass messages to the owning step
 * or to Helper, and the error helpers prefix the transform name.
 */
package org.ixveria.engine.ml.transform.poly;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;

public class BasePolyTransform {
    protected BaseStep step;

    public String transName;
    public String transType;
    public String[] transInput;
    public String[] transOutput;

    public AgentArg arg = null;
    public Dataset<Row> inputDF = null;
    public Dataset<Row> outputDF = null;

    public BasePolyTransform(BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        step = step_in;
        transName = trans_name;
        transType = trans_type;
        transInput = trans_input.split(",");
        transOutput = trans_output.split(",");
        // Each name is cut at its first '[' and trimmed, so "age [double], income" gives {"age",
        // "income"}; an empty spec string yields a one-element array holding "".
        for (int i =0; i <transInput.length; i++) {
            String column = transInput[i].split("\\[")[0].trim();
            transInput[i] = column;
        }
        for (int i =0; i <transOutput.length; i++) {
            String column = transOutput[i].split("\\[")[0].trim();
            transOutput[i] = column;
        }

        info("initialize:" + transType + ", input:" + transInput.length+", output:"+transOutput.length);
    }

    public boolean initialize () throws Exception{
        // quotes are doubled so the name cannot end the SQL string literal
        String safeName = transName == null ? null : transName.replace("'", "''");
        String query = "select trans_parameters from " +
                       "public.ml_feature_transformation " +
                       "where trans_name='"+safeName+"'";
        // The tuple returned by this query is wrapped in arg, which subclasses read through
        // isDefault and the typed getters.
        this.arg= new AgentArg(PG.getTuple(query));

        dbLogInfo("initialized: " + this.transType + ", name: "+transName);
        return true;
    }

    protected void dbLogInfo(String message) {
        step.dbLogInfo(message);
    }

    protected void dbLogError(String message) {
        step.dbLogError(transName+" -> "+message);
    }

    protected void info(String message) {
        Helper.stdInfo(message);
    }

    protected void error(String message) {
        Helper.stdErr(transName+" -> "+message);
    }

    public boolean runTransform (Dataset<Row> input_df) throws Exception{
        throw new Exception("getDF not supported");
    }

}
