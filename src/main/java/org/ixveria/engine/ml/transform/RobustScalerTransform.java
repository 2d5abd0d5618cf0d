/*
 * Scales each feature of a vector column by the spread between two quantiles, optionally centering
 * on the median, after fitting those statistics on the input.
 */
package org.ixveria.engine.ml.transform;

import org.apache.spark.ml.feature.RobustScaler;
import org.apache.spark.ml.feature.RobustScalerModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

/**
 * ml_feature_transformation: RobustScaler
 */
public class RobustScalerTransform  extends BaseTransform {
    RobustScaler trans = null;
    RobustScalerModel model = null;

    public RobustScalerTransform(BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception {
        this.initialize();
        this.inputDF = inDF;

        trans = new RobustScaler();
        trans.setInputCol(transInput);
        trans.setOutputCol(transOutput);

        // lower and upper are the quantiles that bound the range. For quantile values 2 and 6 and
        // a median of 4, centering and scaling map 8 to (8 - 4) / (6 - 2) = 1.
        if (! arg.isDefault("lower")) {
            trans.setLower(arg.getDouble("lower"));
        }
        if (! arg.isDefault("relativeError")) {
            // relativeError sets the accuracy of the approximate quantiles. A smaller value gives
            // more exact quantiles but costs more work.
            trans.setRelativeError(arg.getDouble("relativeError"));
        }
        if (! arg.isDefault("upper")) {
            trans.setUpper(arg.getDouble("upper"));
        }
        if (! arg.isDefault("withCentering")) {
            trans.setWithCentering(arg.isTrue("withCentering"));
        }
        if (! arg.isDefault("withScaling")) {
            trans.setWithScaling(arg.isTrue("withScaling"));
        }

        this.model = trans.fit(inDF);
        this.outputDF = model.transform(inDF);
        return true;
    }
}
