/*
 * Projects a vector column onto its top principal components, fitted from the input dataset, and
 * keeps the fitted projection in model.
 */
package org.ixveria.engine.ml.transform;

import org.apache.spark.ml.feature.PCA;
import org.apache.spark.ml.feature.PCAModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

/**
 * ml_feature_transformation: PCA
 */
public class PCATransform extends BaseTransform {
    PCA trans = null;
    PCAModel  model = null;

    public PCATransform(BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception {
        this.initialize();
        this.inputDF = inDF;

        trans = new PCA();
        trans.setInputCol(transInput);
        trans.setOutputCol(transOutput);

        // k sets how many components are kept, so each output vector has length k. Spark rejects a
        // k larger than the input vector length.
        if (! arg.isDefault("k")) {
            trans.setK(arg.getInt("k"));
        }
        this.model = trans.fit(inDF);
        this.outputDF = model.transform(inDF);
        return true;
    }
}
