/*
 * Learns a vocabulary from a column of token arrays and turns each row into a vector of term
 * counts, using the parameters stored for transName. The fitted model is kept in model and its
 * output in outputDF.
 */
package org.ixveria.engine.ml.transform;

import org.apache.spark.ml.feature.CountVectorizer;
import org.apache.spark.ml.feature.CountVectorizerModel;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;

/**
 * ml_feature_transformation: CountVectorizer
 */
public class CountVectorizerTransform extends BaseTransform {
    CountVectorizer     trans = null;
    CountVectorizerModel    model = null;

    public CountVectorizerTransform(BaseStep step_in, String trans_name, String trans_type, String trans_input, String trans_output) {
        super(step_in, trans_name, trans_type, trans_input, trans_output);
    }

    @Override
    public boolean runTransform(Dataset<Row> inDF) throws Exception {
        this.initialize();
        this.inputDF = inDF;

        trans = new CountVectorizer();
        trans.setInputCol(transInput);
        trans.setOutputCol(transOutput);

        if (! arg.isDefault("binary")) {
            trans.setBinary(arg.isTrue("binary"));
        }
        // Spark reads a maxDF or minDF of 1 or more as a document count and a value below 1 as a
        // fraction of documents, so 0.5 means half the rows.
        if (! arg.isDefault("max.df")) {
            trans.setMaxDF(arg.getDouble("max.df"));
        }
        if (! arg.isDefault("min.df")) {
            trans.setMinDF(arg.getDouble("min.df"));
        }
        if (! arg.isDefault("min.tf")) {
            trans.setMinTF(arg.getDouble("min.tf"));
        }
        if (! arg.isDefault("vocab.size")) {
            trans.setVocabSize(arg.getInt("vocab.size"));
        }

        this.model = trans.fit(inDF);
        this.outputDF = model.transform(inDF);
        return true;
    }
}
