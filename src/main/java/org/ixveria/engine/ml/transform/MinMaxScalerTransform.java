/*
 * Rescales each feature of a vector column linearly into the range from min to max, first fitting
 * each feature's observed minimum and maximum on the input.
 */
package org.ixveria.engine.ml.transform;

import org.apache.spark.ml.feature.MinMaxScaler;
import org.apache.spark.ml.feature.MinMaxScalerModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

/**
 * ml_feature_transformation: MinMaxScaler
 */
public class MinMaxScalerTransform  extends BaseTransform {
    MinMaxScaler trans = null;
    MinMaxScalerModel model = null;

    public MinMaxScalerTransform(BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception {
        this.initialize();
        this.inputDF = inDF;

        trans = new MinMaxScaler();
        trans.setInputCol(transInput);
        trans.setOutputCol(transOutput);


        // With min 0 and max 1, a feature seen between 0 and 10 maps 5 to 0.5. Spark's own default
        // range applies when a bound is not set.
        if (! arg.isDefault("min")) {
            trans.setMin(arg.getDouble("min"));
        }
        if (! arg.isDefault("max")) {
            trans.setMax(arg.getDouble("max"));
        }

        this.model = trans.fit(inDF);
        this.outputDF = model.transform(inDF);
        return true;
    }
}
