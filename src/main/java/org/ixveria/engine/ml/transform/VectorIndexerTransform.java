/*
 * Finds which features of a vector column take few distinct values, treats them as categorical and
 * replaces their values with category indices, fitting that mapping on the input.
 */
package org.ixveria.engine.ml.transform;

import org.apache.spark.ml.feature.VectorIndexer;
import org.apache.spark.ml.feature.VectorIndexerModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

/**
 * ml_feature_transformation: VectorIndexer
 */
public class VectorIndexerTransform  extends BaseTransform {
    VectorIndexer trans = null;
    VectorIndexerModel model = null;

    public VectorIndexerTransform(BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception {
        this.initialize();
        this.inputDF = inDF;

        trans = new VectorIndexer();
        trans.setInputCol(transInput);
        trans.setOutputCol(transOutput);

        if (! arg.isDefault("handleInvalid")) {
            // handleInvalid chooses what happens to category values unseen during fitting: error
            // throws, skip drops the row, and keep gives them an extra index.
            trans.setHandleInvalid(arg.getString("handleInvalid"));
        }

        if (! arg.isDefault("maxCategories")) {
            // A feature with no more than maxCategories distinct values is treated as categorical.
            trans.setMaxCategories(arg.getInt("maxCategories"));
        }

        this.model = trans.fit(inDF);
        this.outputDF = model.transform(inDF);
        return true;
    }

}
