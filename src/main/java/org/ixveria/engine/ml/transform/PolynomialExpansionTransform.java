/*
 * Expands each vector into all products of its features up to a given degree, with no fitting
 * step.
 */
package org.ixveria.engine.ml.transform;

import org.apache.spark.ml.feature.PolynomialExpansion;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

/**
 * ml_feature_transformation: PolynomialExpansion
 */
public class PolynomialExpansionTransform  extends BaseTransform {
    PolynomialExpansion trans = null;

    public PolynomialExpansionTransform(BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception {
        this.initialize();
        this.inputDF = inDF;

        trans = new PolynomialExpansion();
        trans.setInputCol(transInput);
        trans.setOutputCol(transOutput);

        // With degree 2, the input (x, y) becomes (x, x*x, y, x*y, y*y). The output length grows
        // quickly with both the degree and the input size.
        if (! arg.isDefault("degree")) {
            trans.setDegree(arg.getInt("degree"));
        }

        this.outputDF = trans.transform(inDF);
        return true;
    }

}
