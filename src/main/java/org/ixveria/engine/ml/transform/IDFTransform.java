/*
 * Fits inverse document frequency weights over a column of term-frequency vectors and rescales
 * each vector by them, keeping the fitted weights in idfModel.
 */
package org.ixveria.engine.ml.transform;

import org.apache.spark.ml.feature.IDF;
import org.apache.spark.ml.feature.IDFModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

/**
 * ml_feature_transformation: inverse-document frequency
 */
public class IDFTransform extends BaseTransform {
    IDF trans = null;
    IDFModel idfModel = null;

    public IDFTransform(BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception {
        this.initialize();
        this.inputDF = inDF;

        trans = new IDF();
        trans.setInputCol(transInput);
        trans.setOutputCol(transOutput);

        // Terms found in fewer rows than min.doc.frequency get a weight of 0, so their entries
        // become zero in the output.
        if (! arg.isDefault("min.doc.frequency")) {
            trans.setMinDocFreq(arg.getInt("min.doc.frequency"));
        }

        // Fit and transform both use inDF, so the weights come from the same rows they rescale.
        this.idfModel = trans.fit(inDF);
        this.outputDF = idfModel.transform(inDF);
        return true;
    }
}
