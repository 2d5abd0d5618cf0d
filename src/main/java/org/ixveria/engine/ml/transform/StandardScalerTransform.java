/*
 * Standardizes each feature of a vector column using the mean and standard deviation fitted on the
 * input, and keeps them in model.
 */
package org.ixveria.engine.ml.transform;

import org.apache.spark.ml.feature.StandardScaler;
import org.apache.spark.ml.feature.StandardScalerModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

/**
 * ml_feature_transformation: StandardScaler
 */

public class StandardScalerTransform extends BaseTransform {
    StandardScaler trans = null;
    StandardScalerModel model = null;

    public StandardScalerTransform(BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception {
        this.initialize();
        this.inputDF = inDF;

        trans = new StandardScaler();
        trans.setInputCol(transInput);
        trans.setOutputCol(transOutput);

        // For a feature holding 1 and 3, the mean is 2 and the sample standard deviation is the
        // square root of 2. With both options on, 3 becomes about 0.71.
        if (! arg.isDefault("withStd")) {
            trans.setWithStd(arg.isTrue("withStd"));
        }
        if (! arg.isDefault("withMean")) {
            trans.setWithMean(arg.isTrue("withMean"));
        }

        this.model = trans.fit(inDF);
        this.outputDF = model.transform(inDF);
        return true;
    }

}
