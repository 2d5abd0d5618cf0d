/*
 * Scales each feature of a vector column into the range -1 to 1 by dividing it by the largest
 * absolute value that feature takes in the input.
 */
package org.ixveria.engine.ml.transform;

import org.apache.spark.ml.feature.MaxAbsScaler;
import org.apache.spark.ml.feature.MaxAbsScalerModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

/**
 * ml_feature_transformation: MaxAbsScaler
 */
public class MaxAbsScalerTransform  extends BaseTransform {
    MaxAbsScaler trans = null;
    MaxAbsScalerModel model = null;

    public MaxAbsScalerTransform(BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception {
        this.initialize();
        this.inputDF = inDF;

        trans = new MaxAbsScaler();
        trans.setInputCol(transInput);
        trans.setOutputCol(transOutput);

        // no parameters besides the input and output columns

        this.model = trans.fit(inDF);
        // The model learned from inDF is applied to that same inDF. For a feature holding -4 and
        // 2, the largest absolute value is 4, giving -1 and 0.5.
        this.outputDF = model.transform(inDF);
        return true;
    }

}
