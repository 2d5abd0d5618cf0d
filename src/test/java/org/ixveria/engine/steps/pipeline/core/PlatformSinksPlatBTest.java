package org.ixveria.engine.steps.pipeline.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.ixveria.JobTestSupport;
import org.ixveria.share.Crypt;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

/**
 * JDBCSOURCE into the ClickHouse, Exasol, Databricks and Redshift sinks, each in a job of its platform, on t_jdbc rows that carry the
 * platform's driver jar name but point at the local PostgreSQL: the sink builds its staging table from the platform's
 * settings (schema, DBFS path) and stops at that platform-only statement, which the step log shows.
 */
class PlatformSinksPlatBTest extends JobTestSupport {
	@BeforeAll
	static void connections() throws Exception {
		// Connection names take the jar's first segment in upper case. "Databricks" has no
		// underscore, so split keeps it whole, giving PLATB_DATABRICKS. sinkJob finds each as
		// "PLATB_" + type.
		for (String jar : new String[] { "Clickhouse_JDBC", "Exasol_JDBC", "Databricks", "Redshift_RSJDBC" })
			jdbcConnection("PLATB_" + jar.split("_")[0].toUpperCase(), TARGET_URL, "MPP_Driver_" + jar + ".jar");
		target("create schema if not exists platb_s", "drop table if exists platb_s.src", "create table platb_s.src (id integer, amount integer)",
				"insert into platb_s.src values (1, 5), (2, 50)");
	}

	/** variables: jobVariable blocks; load: the sink's load.options statement. */
	static String sinkJob(String type, String sink, String variables, String load) {
		String conn = "PLATB_" + type;
		String source = "<sourceConnection>" + conn + "</sourceConnection><sourceCatalog>postgres</sourceCatalog><sourceSchema>platb_s</sourceSchema>"
				+ "<sourceTable>src</sourceTable><partitionType>auto</partitionType><sourceThreads>1</sourceThreads><sourceDelimiter>|</sourceDelimiter>"
				+ "<rowsPerPartition>100</rowsPerPartition><rowsPerLog>1000</rowsPerLog><partitionColumns>id</partitionColumns><keyColumns>id</keyColumns>"
				+ "<watermarkExpression>id</watermarkExpression><sourceSQL>select id, amount from platb_s.src $EXTRACT_CONDITION</sourceSQL>"
				+ "<sourceConnectionRef>" + conn + "</sourceConnectionRef><sourceCatalogRef>postgres</sourceCatalogRef><sourceSchemaRef>platb_s</sourceSchemaRef>"
				+ "<sourceTableRef>src</sourceTableRef><isSourceSame>true</isSourceSame><isRunProfilerOnly>false</isRunProfilerOnly><sanityType>false</sanityType>"
				+ "<encodeColumns></encodeColumns><sizeMB>10</sizeMB><maxTupleLength>256</maxTupleLength><padZero>false</padZero>"
				+ "<dateFormat>yyyy-MM-dd</dateFormat><timestampFormat>yyyy-MM-dd HH:mm:ss</timestampFormat><fetchSize>100</fetchSize>";
		// Every sink writes table sink. The staging names asserted below embed connection,
		// catalog, schema and table, e.g. volt_PLATB_EXASOL_postgres_platb_s_sink_thread_all.
		String target = "<connection>" + conn + "</connection><catalog>postgres</catalog><schema>platb_s</schema><table>sink</table>"
				+ "<truncate>false</truncate><threads>1</threads><loadOptionsArg>load.options," + Crypt.encodeStr(load) + "</loadOptionsArg>";
		// The job name must match the one assertLogged builds: platb_sink_ plus the lower-case
		// type.
		return job("platb_sink_" + type.toLowerCase(), type, conn, variables + step("JDBCSOURCE", 1, "extract", source, "")
				+ "<step><stepType>" + sink + "</stepType><stepID>3</stepID><stepName>load</stepName>\n<stepDetail>" + target
				+ "</stepDetail>\n<transitColumns>" + KEYED + "</transitColumns>\n</step>\n" + arrow(2, 1, 3, "id integer", "amount integer"));
	}

	/**
	 * Returns only the load step's messages from the latest batch run, in log order.
	 */
	static List<String> logged(String jobName) throws Exception {
		return repository("select d.log_message from t_step_run_detail d join job j on j.job_id = d.job_id where j.job_nm = '" + jobName
				+ "' and d.step_name = 'load' and d.batch_run_num = (select max(batch_run_num) from t_step_run_detail x where x.job_id = d.job_id) order by d.log_ordinal");
	}

	/**
	 * Uses no job variables, and a load statement with the placeholders $LOCALFILE and $TARGET for
	 * the sink to fill in.
	 */
	static void assertLogged(String type, String sink, String start) throws Exception {
		assertLogged(type, sink, "", "LOAD $LOCALFILE INTO $TARGET", start);
	}

	static void assertLogged(String type, String sink, String variables, String load, String start) throws Exception {
		String name = "platb_sink_" + type.toLowerCase();
		// FAILED is expected: the local PostgreSQL rejects the platform-only statement, but the
		// sink logs it first. Only the start of that statement is compared.
		assertEquals("FAILED", runBatch(jobFile(name, sinkJob(type, sink, variables, load))));
		List<String> log = logged(name);
		assertTrue(log.stream().anyMatch(m -> m.startsWith(start)), log.toString());
	}

	@Test
	void sinksStageInThePlatformSettings() throws Exception {
		// ClickHouse: a MergeTree staging table in the settings' database `default`
		assertLogged("CLICKHOUSE", "JDBCTARGETCLICKHOUSE",
				"CREATE TABLE default.volt_PLATB_CLICKHOUSE_postgres_platb_s_sink_thread_all (id integer, amount Nullable(integer)) ENGINE = MergeTree");
		// Exasol: staging in the settings' schema ELTM
		assertLogged("EXASOL", "JDBCTARGETEXASOL", "CREATE TABLE ELTM.volt_PLATB_EXASOL_postgres_platb_s_sink_thread_all (id integer, amount integer)");
		// Databricks: a CSV table over the DBFS folder of $FILESTORE_VOLT_PATH
		assertLogged("DATABRICKS", "JDBCTARGETDATABRICKS", "CREATE TABLE default.volt_platb_databricks_default_platb_s_sink_thread_all (id integer, amount integer) "
				+ "USING com.databricks.spark.csv OPTIONS (path 'dbfs:///FileStore/eltm/volt_platb_databricks_default_platb_s_sink_thread_all'");
		// Redshift: the gzipped parts go to the job's object storage connection (the S3 stand-in of .ci/setup-s3.sh), then
		// COPY from there, with the connection's own settings filled in
		AmazonS3 s3 = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("local-identity", "local-credential")))
				.withEndpointConfiguration(new EndpointConfiguration("http://127.0.0.1:8379", "us-east-1")).withPathStyleAccessEnabled(true).build();
		// The bucket is created only when absent, so the test can run again against the same
		// store.
		if (!s3.doesBucketExistV2("platb-bucket")) s3.createBucket("platb-bucket");
		generalConnection("PLATB_S3", "ConnectS3", "access.key", "local-identity", "secret.key", "local-credential", "aws.region", "us-east-1",
				"bucket.name", "platb-bucket", "endpoint.url", "http://127.0.0.1:8379");
		// The expected text stops after the bucket, leaving the $STAGEPATH part unchecked.
		assertLogged("REDSHIFT", "JDBCTARGETREDSHIFT", "<jobVariable><variableName>$OBJECT_STORAGE</variableName><variableDefaultValue>PLATB_S3</variableDefaultValue></jobVariable>",
				"copy $TARGET from 's3://$bucket.name/$STAGEPATH' delimiter '|' gzip", "copy public.volt_PLATB_REDSHIFT_postgres_platb_s_sink_thread_all from 's3://platb-bucket/");
	}
}
