package org.ixveria.meta.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.ixveria.meta.service.commands.GetMaestroDataObjects;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;

/**
 * ConnectMongo against the MongoDB stand-in (stubs/mongo/ScramMongoServer.java, started by .ci/setup-mongo.sh on
 * 127.0.0.1:27018 with user cloud / cloudpw): DATASOURCE into JDBCTARGETHDFS in a PIPELINE job, and the metadata
 * service's listing. ConnectMongo always authenticates, so both runs also go through the SCRAM handshake.
 */
class ConnectMongoJobTest extends CloudTestSupport {
	static final String MONGO = "CLOUD_MONGO";
	static final int PORT = 27018;

	static MongoClient client(String password) {
		return MongoClients.create(MongoClientSettings.builder().credential(MongoCredential.createCredential("cloud", "admin", password.toCharArray()))
				.applyToClusterSettings(b -> b.hosts(List.of(new ServerAddress("127.0.0.1", PORT))).serverSelectionTimeout(5, TimeUnit.SECONDS)).build());
	}

	@BeforeAll
	static void server() throws Exception {
		assertTrue(answers(PORT), "no MongoDB server on 127.0.0.1:" + PORT + ": run bash .ci/setup-mongo.sh");
		try (MongoClient c = client("cloudpw")) {
			MongoCollection<Document> people = c.getDatabase("cloud_db").getCollection("people");
			people.drop();
			people.insertOne(new Document("_id", 1).append("name", "Ann").append("address", new Document("city", "Oslo")));
			people.insertOne(new Document("_id", 2).append("name", "Bob").append("tags", List.of("x", "y")));
			c.getDatabase("cloud_db").getCollection("orders").drop();
			c.getDatabase("cloud_db").getCollection("orders").insertOne(new Document("_id", 7));
		}
		target();
		localSpark();
	}

	static void mongoConnection(String password) throws Exception {
		generalConnection(MONGO, "ConnectMongo", "host.name", "127.0.0.1", "port.number", "" + PORT, "user.name", "cloud", "user.password", password,
				"default.db", "admin");
	}

	@Test
	void dataSourceFromMongo() throws Exception {
		mongoConnection("cloudpw");
		String name = "cloud_mongo_extract";
		String body = dataSource(MONGO, "cloud_db/people") + hdfsTarget("cloud_mongo/people", "_id string 12", "_keyName string 12", "_keyValue string 12",
				"_keyType string 12", "_txSeq bigint -5", "_txId bigint -5");
		assertEquals("COMPLETE", runBatch(jobFile(name, job(name, "PIPELINE", PGC, body))), String.join("\n", stepStates(name)));
		assertEquals(List.of("extract=COMPLETE", "extract-->to_files=COMPLETE", "to_files=COMPLETE"), stepStates(name));
		String run = repository("select max(r.batch_run_num) from batch_cycle_run r join batch_cycle b on b.batch_cycle_id = r.batch_cycle_id where b.batch_cycle_nm = '" + name + "'").get(0);
		// one line per field, nested documents flattened with "_", a list also as one line of its text; the value, staged
		// encoded and listed in DATASOURCE's decodeList, is decoded by the sink
		String ids = "|" + run + "|" + run; // _txId, then the sink's eltm_txid
		assertEquals(List.of("1|name|Ann|String|1" + ids, "1|address_city|Oslo|String|2" + ids, "2|name|Bob|String|3" + ids, "2|tags|[x, y]|ArrayList|4" + ids),
				parquetRows("cloud_mongo/people", "_txSeq"));
	}

	@Test
	void twoPartitionsExtractOnce() throws Exception {
		// the connection reads no partition, so with two of them each document is still extracted once
		mongoConnection("cloudpw");
		String name = "cloud_mongo_parts";
		String body = dataSource(MONGO, "cloud_db/people").replace("<sourcePartition>", "<sourcePartition><partition>all</partition></sourcePartition><sourcePartition>")
				+ hdfsTarget("cloud_mongo/parts", "_id string 12", "_keyName string 12", "_keyValue string 12", "_keyType string 12", "_txSeq bigint -5", "_txId bigint -5");
		assertEquals("COMPLETE", runBatch(jobFile(name, job(name, "PIPELINE", PGC, body))), String.join("\n", stepStates(name)));
		assertEquals(4, parquetRows("cloud_mongo/parts", "_txSeq").size());
	}

	@Test
	void listingAndAuthentication() throws Exception {
		mongoConnection("cloudpw");
		List<String> dbs = command(data -> new GetMaestroDataObjects(request("connection", MONGO, "path", "/")) {
			@Override
			public void data(String d) {
				data.add(d);
			}
		});
		assertEquals("COMPLETE", dbs.get(0));
		assertTrue(names(dbs).contains("cloud_db"), dbs.toString());
		List<String> collections = command(data -> new GetMaestroDataObjects(request("connection", MONGO, "path", "/cloud_db/")) {
			@Override
			public void data(String d) {
				data.add(d);
			}
		});
		assertEquals("COMPLETE", collections.get(0));
		assertEquals(List.of("cloud_db/orders", "cloud_db/people"), names(collections).stream().sorted().toList());

		// a wrong password: the server refuses the handshake and the command fails
		mongoConnection("wrong");
		List<String> refused = command(data -> new GetMaestroDataObjects(request("connection", MONGO, "path", "/")) {
			@Override
			public void data(String d) {
				data.add(d);
			}
		});
		assertEquals(List.of("FAILED"), refused);
	}
}
