/*
 * Uses a local S3-compatible server, reached through the connection's endpoint.url, to run file
 * jobs and metadata commands through a ConnectS3 connection on one bucket. Setup runs once: it
 * builds an SDK client with the same credentials, makes sure the bucket exists, clears the keys
 * under cloud/ and registers the connection. The same SDK client seeds objects before the jobs and
 * reads back what they left, with keys giving sorted listings. The job tests build step XML with
 * the shared helpers and check step states, bucket contents and target rows.
 */
package org.ixveria.meta.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.ixveria.meta.service.commands.GetDataGrid;
import org.ixveria.meta.service.commands.GetMaestroDataObjects;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.S3ObjectSummary;

/**
 * ConnectS3 against a served S3-compatible server (S3Proxy, started by .ci/setup-s3.sh on 127.0.0.1:8379), reached
 * through its endpoint.url setting: PUSHFILE and PULLFILE (with REMOTEFILESCANNER) in a POSTGRES job, LOCAL_FILE in
 * SPARKSQL jobs, and the metadata service's listing and data-grid commands.
 */
class ConnectS3JobTest extends CloudTestSupport {
	static final String S3 = "CLOUD_S3";
	static final String BUCKET = "cloud-bucket";
	static final int PORT = 8379;
	/**
	 * Built once in server and shared by the tests, both for seeding objects and for checking
	 * results.
	 */
	static AmazonS3 client;

	@BeforeAll
	static void server() throws Exception {
		assertTrue(answers(PORT), "no S3 server on 127.0.0.1:" + PORT + ": run bash .ci/setup-s3.sh");
		client = AmazonS3ClientBuilder.standard()
				.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("local-identity", "local-credential")))
				.withEndpointConfiguration(new EndpointConfiguration("http://127.0.0.1:" + PORT, "us-east-1")).withPathStyleAccessEnabled(true).build();
		// Creates the bucket only when it is missing, so reruns reuse it.
		if (!client.doesBucketExistV2(BUCKET)) client.createBucket(BUCKET);
		// Removes keys under cloud/ left by earlier runs so that listings hold only this run's
		// objects; keys outside cloud/ are not touched here.
		for (S3ObjectSummary o : client.listObjectsV2(BUCKET, "cloud/").getObjectSummaries()) client.deleteObject(BUCKET, o.getKey());
		generalConnection(S3, "ConnectS3", "access.key", "local-identity", "secret.key", "local-credential", "aws.region", "us-east-1",
				"bucket.name", BUCKET, "endpoint.url", "http://127.0.0.1:" + PORT);
		target();
		localSpark();
	}

	static List<String> keys(String prefix) {
		TreeSet<String> out = new TreeSet<>();
		// The TreeSet sorts the keys and drops repeats so tests can compare them with fixed lists;
		// only the first page of the listing is read.
		for (S3ObjectSummary o : client.listObjectsV2(BUCKET, prefix).getObjectSummaries()) out.add(o.getKey());
		return new ArrayList<>(out);
	}

	@Test
	void pushAndPullFiles() throws Exception {
		File local = new File(HOME, "s3_push"), pulled = new File(HOME, "s3_pulled");
		FileUtils.deleteQuietly(local);
		FileUtils.deleteQuietly(pulled);
		local.mkdirs();
		Files.write(new File(local, "a.csv").toPath(), "1,Ann\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(local, "b.csv").toPath(), "2,Bob\n".getBytes(StandardCharsets.UTF_8));
		String name = "cloud_s3_files";
		// Chains four steps through arrows 101 to 103: a local scan, a push to /cloud/push/, a
		// scan of that remote folder, and a pull into the pulled folder.
		String body = step("FILESCANNER", 1, "scan", "<scan_command>ls -1 " + local.getPath() + "/*.csv</scan_command><use_watermark>false</use_watermark>"
				+ "<watermark_name>CLOUD_S3_SCAN</watermark_name><useIgnoreFeature>false</useIgnoreFeature>", "")
				+ step("PUSHFILE", 2, "push", "<connection_name>" + S3 + "</connection_name><destination_path>/cloud/push/</destination_path>"
						+ "<is_autoclean>false</is_autoclean><sendFlag>true</sendFlag><send1Flag>true</send1Flag><flagFileName>done.flag</flagFileName>", "")
				+ step("REMOTEFILESCANNER", 3, "remote", "<connection_name>" + S3 + "</connection_name><scan_key>/cloud/push</scan_key>"
						+ "<use_watermark>false</use_watermark><watermark_name>CLOUD_S3_REMOTE</watermark_name>", "")
				+ step("PULLFILE", 4, "pull", "<destination_path>" + pulled.getPath() + "</destination_path><is_autoclean>false</is_autoclean>", "")
				+ arrow(101, 1, 2) + arrow(102, 2, 3) + arrow(103, 3, 4);
		assertEquals("COMPLETE", runBatch(jobFile(name, job(name, "POSTGRES", PGC, body))), String.join("\n", stepStates(name)));
		assertEquals("COMPLETE", stepState(name, "pull"));
		// the flag goes up after the files; the scanner passes over empty objects, so only the files come back
		assertEquals(List.of("cloud/push/a.csv", "cloud/push/b.csv", "cloud/push/done.flag"), keys("cloud/push/"));
		assertEquals("1,Ann\n", Files.readString(new File(pulled, "a.csv").toPath()));
		assertEquals("2,Bob\n", Files.readString(new File(pulled, "b.csv").toPath()));
		// Exactly two local files, so done.flag stayed in the bucket only.
		assertEquals(2, pulled.list().length);
	}

	@Test
	void autocleanRemovesOnlyItsFolder() throws Exception {
		// An object outside the push folder, which autoclean has to leave in place.
		client.putObject(BUCKET, "cloud/keep.csv", "1\n");
		File local = new File(HOME, "s3_clean");
		FileUtils.deleteQuietly(local);
		local.mkdirs();
		Files.write(new File(local, "c.csv").toPath(), "3,Cy\n".getBytes(StandardCharsets.UTF_8));
		String name = "cloud_s3_clean";
		// Pushes into /p with autoclean on and both flags off, so the pushed file is the only
		// object that could appear under p.
		String body = step("FILESCANNER", 1, "scan", "<scan_command>ls -1 " + local.getPath() + "/*.csv</scan_command><use_watermark>false</use_watermark>"
				+ "<watermark_name>CLOUD_S3_CLEAN</watermark_name><useIgnoreFeature>false</useIgnoreFeature>", "")
				+ step("PUSHFILE", 2, "push", "<connection_name>" + S3 + "</connection_name><destination_path>/p</destination_path>"
						+ "<is_autoclean>true</is_autoclean><sendFlag>false</sendFlag><send1Flag>false</send1Flag><flagFileName>done.flag</flagFileName>", "")
				+ arrow(101, 1, 2);
		assertEquals("COMPLETE", runBatch(jobFile(name, job(name, "POSTGRES", PGC, body))), String.join("\n", stepStates(name)));
		// the one-letter folder's files are gone at cleanup, and nothing else in the bucket
		assertEquals(List.of(), keys("p"));
		assertTrue(client.doesObjectExist(BUCKET, "cloud/keep.csv"));
	}

	/**
	 * Builds a LOCAL_FILE step whose settings travel as one encoded argument; with enforceMetadata
	 * true the step only profiles the files, as the first run below shows.
	 */
	static String localFile(int id, String objectPath, boolean enforceMetadata) {
		return step("LOCAL_FILE", id, "files", "<encodedArg>" + arg("connection_id", S3, "objectPath", objectPath, "fileFormat", "Csv", "sep", "44", "header", "true",
				"inferSchema", "true", "isEnforceMetadata", "" + enforceMetadata) + "</encodedArg>", "");
	}

	@Test
	void localFileFromS3() throws Exception {
		String objectPath = "cloud/lf/";
		// Deletes the local schema profile so the first run has to write it afresh, and
		// hasMetaProfile below then proves that this run wrote it.
		FileUtils.deleteQuietly(Helper.getMetaFilePathLocal(objectPath));
		// Clears watermarks whose names start with CLOUD_S3_LF in any letter case, so that a
		// watermark left by an earlier run does not change what this run reads.
		repository("delete from t_step_watermark where upper(watermark_name) like 'CLOUD_S3_LF%'");
		// The target table has a _file_name column to receive the name of the file each row came
		// from.
		target("drop table if exists cloud_s.s3_rows", "create table cloud_s.s3_rows (id int, name text, _file_name text)");
		client.putObject(BUCKET, "cloud/lf/a.csv", "id,name\n1,Ann\n");
		client.putObject(BUCKET, "cloud/lf/b.csv", "id,name\n2,Bob\n");

		// the first run only writes the schema profile of the files (and ends SKIPPED)
		String profile = "cloud_s3_lf_profile";
		assertEquals("COMPLETE", runBatch(jobFile(profile, job(profile, "SPARKSQL", PGC, localFile(1, objectPath, true)))));
		assertEquals(List.of("files=SKIPPED"), stepStates(profile));
		assertTrue(Helper.hasMetaProfile(objectPath));

		String load = "cloud_s3_lf_load";
		// Column types that the arrow carries from the files step to the JDBC write.
		String[] cols = { "id int", "name string", "_file_name string" };
		String writeJdbc = step("WRITEJDBC", 2, "to_rows", "<connection>" + PGC + "</connection><catalog>postgres</catalog><schema>cloud_s</schema><table>s3_rows"
				+ "</table><isTruncate>true</isTruncate><batchSize>100</batchSize><verboseCount>100</verboseCount><quoteChar>\"</quoteChar>", "");
		assertEquals("COMPLETE", runBatch(jobFile(load, job(load, "SPARKSQL", PGC, localFile(1, objectPath, false) + writeJdbc + arrow(101, 1, 2, cols)))),
				String.join("\n", stepStates(load)));
		assertEquals("COMPLETE", stepState(load, "files"));
		// _file_name holds the bare file name, not the key with its cloud/lf/ prefix.
		assertEquals(List.of("1|Ann|a.csv", "2|Bob|b.csv"), target("select concat_ws('|', id, name, _file_name) from cloud_s.s3_rows order by id"));
	}

	@Test
	void metadataListingAndGrid() throws Exception {
		client.putObject(BUCKET, "cloud/meta/x.csv", "k,v\n1,one\n2,two\n");
		client.putObject(BUCKET, "cloud/meta/y.csv", "k,v\n3,three\n");
		List<String> list = command(data -> new GetMaestroDataObjects(request("connection", S3, "path", "/cloud/meta/")) {
			@Override
			public void data(String d) {
				data.add(d);
			}
		});
		assertEquals("COMPLETE", list.get(0));
		// Names come back without the folder prefix of the listed path.
		assertEquals(List.of("x.csv", "y.csv"), names(list));

		// the grid reads the files into the connection's local cache (not there yet) and shows them through local Spark
		String objectPath = "cloud/meta/y.csv";
		FileUtils.deleteQuietly(Helper.getMetaFilePathLocal(objectPath));
		// Also removes the cache folder named from the MD5 of the connection name plus the object
		// path, so the grid has to fetch the object from the bucket.
		FileUtils.deleteQuietly(new File(org.ixveria.share.PG.MAESTRO_TMP_DIR + "/cache/tmp_" + Crypt.md5(S3 + objectPath)));
		List<String> answer = command(data -> new GetDataGrid(request("connection_id", S3, "objectPath", objectPath, "fileFormat", "Csv", "sep", "44",
				"header", "true", "inferSchema", "false")) {
			@Override
			public void data(String d) {
				data.add(d);
			}
		});
		assertEquals("COMPLETE", answer.get(0), String.join("\n", answer));
		// Only y.csv is read, so its header and its single row make up the whole grid.
		assertEquals(List.of("k|v", "3|three"), grid(answer.get(1)));
	}
}
