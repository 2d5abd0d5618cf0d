package org.ixveria.engine.steps.spark.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * SPARKSQL jobs on local Spark through RunBatch's path with the ML steps: a CSV DATAFRAME, MLPOLYFEATUREENGINEER (StringIndexer,
 * Bucketizer, VectorAssembler), MLFEATUREENGINEER (MinMaxScaler), MLFEATURETRAINER and MLFEATUREPREDICTOR, with the
 * transformation and model parameters in public.ml_feature_transformation and public.ml_models.
 */
class MLFeatureJobTest extends SparkJobTestSupport {
	/**
	 * These are the outputs of StringIndexer, Bucketizer and MinMaxScaler, in the order the
	 * features vector lists them: [cat_idx, x1_b, x2_mm].
	 */
	static final String FEATURES = "cat_idx,x1_b,x2_mm";
	static final String[] CSV = { "fileFormat", "Csv", "sep", "44", "header", "true", "inferSchema", "true", "outputAllRows", "true" };
	static final String[] POINTS = { "id int", "cat string", "x1 double", "x2 double", "label int" };
	static String points;

	@BeforeAll
	static void rows() throws Exception {
		// Copies the resource CSV below FS. points is the path the DATAFRAME reads.
		points = fsFile("ml_in/ml_points.csv", Files.readAllLines(Paths.get("src/test/resources/ml/ml_points.csv")).toArray(new String[0]));
		// Without this, old predictions or a saved model could pass the size and metadata checks
		// without this run.
		FileUtils.deleteDirectory(new File(FS, "ml_out"));
		FileUtils.deleteDirectory(new File(FS, "ml_models/ml_topic"));
		// Each parameter row is upserted, so a rerun replaces it rather than duplicating it.
		parameters("ml_feature_transformation", "trans_name", "trans_parameters", "ml_cat_idx", "stringOrderType", "frequencyDesc");
		parameters("ml_feature_transformation", "trans_name", "trans_parameters", "ml_x1_bucket", "splits", "1.0");
		parameters("ml_feature_transformation", "trans_name", "trans_parameters", "ml_x2_vec", "handleInvalid", "<default>");
		parameters("ml_feature_transformation", "trans_name", "trans_parameters", "ml_x2_minmax", "min", "0", "max", "1");
		parameters("ml_models", "model_name", "model_parameters", "ml_lr", "features.column", "features", "label.column", "label",
				"prediction.column", "prediction", "regularization.param", "0.01");
		// all rows learn, none is left to evaluate on
		for (String model : new String[] { "ml_kmeans", "ml_bisecting", "ml_gmm" })
			parameters("ml_models", "model_name", "model_parameters", model, "features.column", "features", "prediction.column", "prediction",
					"learn.predict.split", "1,0");
	}

	/** A parameter row: lines of key,base64(value). */
	static void parameters(String table, String keyColumn, String textColumn, String name, String... args) throws Exception {
		// In PostgreSQL, ON CONFLICT (keyColumn) needs a unique index or constraint on that
		// column, or the insert fails.
		try (Connection c = connect(REPOSITORY_URL); PreparedStatement ps = c.prepareStatement("insert into public." + table + "(" + keyColumn + ", " + textColumn
				+ ") values (?, ?) on conflict (" + keyColumn + ") do update set " + textColumn + " = excluded." + textColumn)) {
			ps.setString(1, name);
			ps.setString(2, arg(args));
			ps.executeUpdate();
		}
	}

	static String transformation(String name, String type, String in, String out) {
		return "<transformation><transName>" + name + "</transName><transType>" + type + "</transType><transInput>" + in + "</transInput><transOutput>" + out
				+ "</transOutput></transformation>";
	}

	static String model(String name, String type) {
		return "<model><modelName>" + name + "</modelName><modelType>" + type + "</modelType></model>";
	}

	@Test
	void engineersTrainsAndPredicts() throws Exception {
		// Steps take the odd IDs 1 to 9, chained by arrows 2, 4, 6 and 8. The trainer and
		// predictor must share the topic ml_topic and the feature list.
		String xml = job("ml_features_job", "SPARKSQL", SPARK,
				dataframe(1, "ml_points", points, CSV, POINTS)
				+ sstep("MLPOLYFEATUREENGINEER", 3, "ml_poly", transformation("ml_cat_idx", "StringIndexer", "cat [string]", "cat_idx")
						+ transformation("ml_x1_bucket", "Bucketizer", "x1", "x1_b") + transformation("ml_x2_vec", "VectorAssembler", "x2", "x2_vec"), "id int")
				+ sstep("MLFEATUREENGINEER", 5, "ml_scale", transformation("ml_x2_minmax", "MinMaxScaler", "x2_vec", "x2_mm"), "id int")
				+ sstep("MLFEATURETRAINER", 7, "ml_train", "<topicName>ml_topic</topicName><featureColumns>" + FEATURES + "</featureColumns>"
						+ model("ml_lr", "LogisticRegression"), "id int")
				+ sstep("MLFEATUREPREDICTOR", 9, "ml_predict", "<topicName>ml_topic</topicName><featureColumns>" + FEATURES + "</featureColumns>"
						+ "<idColumns>id,label</idColumns><predictionPath>ml_out/predictions</predictionPath><fileCount>1</fileCount><modelName>ml_lr</modelName>", "id int")
				+ arrow(2, 1, 3, "id int") + arrow(4, 3, 5, "id int") + arrow(6, 5, 7, "id int") + arrow(8, 7, 9, "id int"));

		assertEquals("COMPLETE", runBatch(jobFile("ml_features_job", xml)));
		assertEquals(List.of("ml_points=COMPLETE", "ml_points-->ml_poly=COMPLETE", "ml_poly=COMPLETE", "ml_poly-->ml_scale=COMPLETE", "ml_scale=COMPLETE",
				"ml_scale-->ml_train=COMPLETE", "ml_train=COMPLETE", "ml_train-->ml_predict=COMPLETE", "ml_predict=COMPLETE"), stepStates("ml_features_job"));
		// the trainer saved the fitted pipeline where the predictor loaded it from
		assertTrue(new File(FS, "ml_models/ml_topic/ml_lr/metadata").isDirectory());

		SparkSession spark = SparkSession.builder().getOrCreate();
		try {
			List<Row> rows = spark.read().parquet(new File(FS, "ml_out/predictions").toURI().toString()).orderBy("id").collectAsList();
			// Every CSV row reaches the prediction output, so the file must hold 20 rows.
			assertEquals(20, rows.size());
			// cat 'b' (the rarer value) indexes to 1, x1 below the split 1.0 buckets to 0, the smallest x2 scales to 0 and the largest to 1
			assertEquals("[1.0,0.0,0.0]", rows.get(0).getAs("features"));
			assertEquals("[0.0,1.0,1.0]", rows.get(19).getAs("features"));
			for (Row r : rows) {
				// Each prediction has to equal its label, so the points must be ones the fitted
				// model classifies without error.
				assertEquals(((Number) r.getAs("label")).doubleValue(), (Double) r.getAs("prediction"), "prediction of id " + r.getAs("id"));
				// The model path recorded in each row must end in the topic and model name the
				// trainer saved under.
				assertTrue(((String) r.getAs("ml_model_name")).endsWith("/ml_models/ml_topic/ml_lr"));
			}
			assertEquals(1.0, (Double) rows.get(0).getAs("evaluationIndex"));
		} finally {
			spark.close();
		}
	}

	/**
	 * The clustering trainers score their held-out rows with a silhouette, which Spark refuses (an AssertionError, not an
	 * Exception) when those rows hold fewer than two clusters. The score is optional: the models are still trained and saved.
	 */
	@Test
	@Timeout(value = 240, threadMode = Timeout.ThreadMode.SEPARATE_THREAD) // a step thread that dies leaves its job waiting
	void clusteringTrainsWithoutAScorableSplit() throws Exception {
		// One trainer step fits all three clustering models. Their learn.predict.split of 1,0
		// leaves no held-out rows to score.
		String xml = job("ml_cluster_job", "SPARKSQL", SPARK,
				dataframe(1, "ml_points", points, CSV, POINTS)
				+ sstep("MLFEATURETRAINER", 3, "ml_cluster", "<topicName>ml_topic</topicName><featureColumns>x1,x2</featureColumns>"
						+ model("ml_kmeans", "KMeans") + model("ml_bisecting", "BisectingKMeans") + model("ml_gmm", "GaussianMixture"), "id int")
				+ arrow(2, 1, 3, "id int"));

		// The job must still end COMPLETE, though no silhouette could be computed.
		assertEquals("COMPLETE", runBatch(jobFile("ml_cluster_job", xml)));
		for (String model : new String[] { "ml_kmeans", "ml_bisecting", "ml_gmm" })
			assertTrue(new File(FS, "ml_models/ml_topic/" + model + "/metadata").isDirectory(), model);
	}
}
