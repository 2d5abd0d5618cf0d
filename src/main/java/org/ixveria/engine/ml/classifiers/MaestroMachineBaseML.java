/*
 * Base for the Spark classifier wrappers. It holds the owning step and the model's name, topic and
 * feature column list. initialize loads the per-model parameters into arg from the ml_models
 * table, and save and the log helpers are shared with subclasses. Each of the three run methods
 * here only logs an error and returns false, so a subclass overrides the one it supports.
 * initialize must run before that override because arg starts out null.
 */
package org.ixveria.engine.ml.classifiers;

import org.apache.spark.ml.PipelineModel;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;

public class MaestroMachineBaseML {

    /**
     * Only a placeholder; the sole constructor overwrites it with model_name.
     */
    protected String modelName = "LogicalRegression";
    protected String modelType = "";
    protected String topicName = "";
    /**
     * Comma-separated source column names that subclasses split on commas for the vector
     * assembler, so a column name containing a comma cannot be listed.
     */
    protected String featureColumnsCSV = "";

    protected BaseStep step = null;
    public AgentArg arg=null;
    /**
     * Set by a subclass trainer from the held-out evaluation; stays 0.0 if no evaluation ever
     * succeeds.
     */
    public double accuracy = 0.0;

    public MaestroMachineBaseML(BaseStep step_in, String model_type, String model_name, String topic_name, String feature_columns_csv )
    {
        this.step = step_in;
        this.modelName = model_name;
        this.modelType = model_type;
        this.topicName = topic_name;
        this.featureColumnsCSV = feature_columns_csv;

    }

    /**
     * Returns true whenever it completes; an exception from the lookup propagates to the caller
     * instead.
     */
    public boolean initialize() throws Exception {

        // escape single quotes so the model name cannot break out of the SQL literal
        String safeModelName = modelName == null ? null : modelName.replace("'", "''");
        String q = "select model_parameters from public.ml_models where model_name='" + safeModelName + "'";
        // initialize model specific parameters from metadata
        arg = new AgentArg(PG.getTuple(q));

        info("initialized");

        return true;
    }

    public boolean runTrainer()
    {
        error("runTrainer is not supported");
        return false;
    }

    public boolean runReTrainer()
    {
        error("runReTrainer is not supported");
        return false;
    }

    public boolean runPredictor()
    {
        error("runPredictor is not supported");
        return false;
    }

    public void save(PipelineModel pModel) throws Exception {

        // The target is fs.prefix, a slash, then the Helper-built path for this step, topic and
        // model; the path is built twice, once for this log line and once for the write.
        step.info("Saving: " + step.job.getSparkEngine().configArg.getString("fs.prefix")+"/"+ Helper.getMLModelSavePath(step, topicName, modelName));
        // overwrite any existing model at the save path
        pModel.write().overwrite().save(  step.job.getSparkEngine().configArg.getString("fs.prefix")+"/"+Helper.getMLModelSavePath(step, topicName, modelName));

    }

    protected void info(String str)
    {
        step.dbLogInfo(str);
    }
    /**
     * Prefixes the model name, e.g. a model named m1 logs "m1 -> runTrainer is not supported".
     */
    protected void error(String str)
    {
        step.dbLogError(modelName + " -> " +str);
    }
}
