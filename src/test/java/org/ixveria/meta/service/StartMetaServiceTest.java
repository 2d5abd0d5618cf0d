/*
 * Runs the metadata service's main loop on a daemon thread and talks to it only through the
 * repository, the way a client does. Tests queue requests with request, which takes ids from
 * nextId, and read each result with answer, which polls t_meta_response, gunzips the row and
 * decodes it with argLines and items. The tests are ordered because they share the one running
 * service: the first four send commands, and the fifth deletes the pid file, which ends the
 * service, so it has to stay last. Setup and teardown add and remove the connections the commands
 * use.
 */
package org.ixveria.meta.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.spark.sql.SparkSession;
import org.ixveria.JobTestSupport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The metadata service as its users run it, in this process: StartMetaService.main polls t_meta_request for its server
 * id and runs each request as its MetaCommandJob thread; the test inserts requests and reads the zipped t_meta_response
 * rows as a client does (gunzip, then name,base64 lines; data and debug are base64 twice, then a comma list of base64).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartMetaServiceTest extends JobTestSupport {
	/**
	 * Rows are inserted with this upper-case id while main is given it in lower case, so the tests
	 * also show that the service matches ids without regard to case.
	 */
	static final String SERVER = "META_TEST";
	static final String COMMANDS = "org.ixveria.meta.service.commands.";
	static final File DATA = new File("src/test/resources/meta").getAbsoluteFile();
	static final File HOME = new File(WORK, "meta_home").getAbsoluteFile();
	/**
	 * The pid file that main writes under user.home; deleting it stops the service loop.
	 */
	static final File PID = new File(HOME, ".eltm_meta_service_" + SERVER);
	static Thread service;
	/**
	 * Starts at 1 because id 0 is the stale request queued in start.
	 */
	static int nextId = 1;

	@BeforeAll
	static void start() throws Exception {
		// Spark settings are set before the service builds its session: no web UI, one shuffle
		// partition and a warehouse inside WORK.
		System.setProperty("spark.ui.enabled", "false");
		System.setProperty("spark.sql.shuffle.partitions", "1");
		System.setProperty("spark.sql.warehouse.dir", new File(WORK, "meta_warehouse").getAbsolutePath());
		generalConnection("META_FS", "ConnectFS");
		// lower case: sorts after the other SparkEngine rows, so getSparkConnection of other jobs does not pick it
		generalConnection("meta_spark", "SparkEngine", "fs.prefix", "file://", "file.hdfs.site.xml.path", "none", "file.core.site.xml.path", "none",
				"thrift.hive2.db", "default", "thrift.hive2.schema", "default", "thrift.hive2.connection.name", "none");
		// a request left from before the start: the service empties the queue before it polls
		repository("delete from t_meta_request where meta_id = 0",
				"insert into t_meta_request(meta_id, server_id, request_data, is_touched) values (0, '" + SERVER + "', 'meta_id,MA==', false)");

		// the pid file goes to user.home: the test's own folder, only while main reads it
		HOME.mkdirs();
		// Deleted first, so the exists check at the end proves that this start wrote it.
		PID.delete();
		String userHome = System.getProperty("user.home");
		// main takes user.home for the pid file, so user.home points at HOME only until pidFile is
		// set and is then restored for the rest of the run.
		System.setProperty("user.home", HOME.getPath());
		service = new Thread(() -> StartMetaService.main(new String[] { "--server-id", SERVER.toLowerCase(), "--poll-ms", "100" }));
		service.setDaemon(true);
		// A daemon thread does not keep the JVM alive if the service fails to stop.
		service.start();
		// Waits at most 1000 times 10 ms, so ten seconds, for main to set pidFile.
		for (int i = 0; i < 1000 && StartMetaService.pidFile == null; i++) Thread.sleep(10);
		System.setProperty("user.home", userHome);
		// Waits at most 300 times 100 ms, so thirty seconds, for the stale row 0 to leave the
		// queue.
		for (int i = 0; i < 300 && !repository("select meta_id from t_meta_request where meta_id = 0").isEmpty(); i++) Thread.sleep(100);
		assertTrue(repository("select meta_id from t_meta_request where meta_id = 0").isEmpty(), "queue not emptied at start");
		assertTrue(PID.exists());
	}

	@AfterAll
	static void stop() throws Exception {
		// Removes the lower-case Spark connection so that later test classes do not see it.
		removeGeneralConnection("meta_spark");
		PID.delete();
		// Deleting the pid file ends the service if the last test has not already done so, and
		// join waits at most thirty seconds.
		service.join(30000);
		// the service keeps its Spark session; later test classes build their own
		if (SparkSession.getDefaultSession().isDefined()) SparkSession.getDefaultSession().get().stop();
	}

	@Test
	@Order(1)
	void machineChecksAndUnknownType() throws Exception {
		// All three requests are queued before any answer is read, so the service can work on them
		// while the test runs its own checks below.
		int spark = request("org.ixveria.spark"), hadoop = request("org.ixveria.hadoop"), unknown = request(COMMANDS + "NoSuchCommand");

		// The expected outcome depends on this machine, so the test runs equivalent checks itself:
		// whether spark-submit is on the path and whether a hadoop listing works.
		boolean hasSpark = exitsZero("which spark-submit"), hasHadoop = exitsZero("hadoop fs -ls /");
		Response r = answer(spark);
		assertEquals(hasSpark ? "COMPLETE" : "FAILED", r.status);
		assertEquals(List.of(hasSpark ? "Info: Found: spark-submit" : "Error: Not Found: spark-submit"), r.debug);
		r = answer(hadoop);
		assertEquals(hasHadoop ? "COMPLETE" : "FAILED", r.status);
		assertEquals(List.of(hasHadoop ? "Info: Found: hdfs" : "Error: Not Found: hdfs"), r.debug);

		r = answer(unknown);
		assertEquals("FAILED", r.status);
		assertEquals(List.of("Unsupported command"), r.data);
		// An unknown type gives three debug lines: the message, the stack trace and the error.
		assertEquals(3, r.debug.size());
		assertEquals("Info: Unsupported command", r.debug.get(0));
		assertTrue(r.debug.get(1).startsWith("StackException: java.lang.Exception: Unsupported command"), r.debug.get(1));
		assertEquals("Error: Unsupported command", r.debug.get(2));
	}

	@Test
	@Order(2)
	void pathNamesAndTheErrorLog() throws Exception {
		File folder = new File(WORK, "meta_one").getAbsoluteFile();
		FileUtils.deleteDirectory(folder);
		folder.mkdirs();
		Files.write(new File(folder, "only.csv").toPath(), "x\n".getBytes(StandardCharsets.UTF_8));
		String missing = new File(WORK, "meta_missing").getAbsolutePath();
		int file = request(COMMANDS + "GetPathName", "isLocalFileSystem", "true", "objectPath", DATA + "/people.csv");
		int dir = request(COMMANDS + "GetPathName", "isLocalFileSystem", "true", "objectPath", folder.getPath());
		int none = request(COMMANDS + "GetPathName", "isLocalFileSystem", "true", "objectPath", missing);

		Response r = answer(file);
		assertEquals("COMPLETE", r.status);
		assertEquals(List.of("people.csv"), r.data);
		r = answer(dir);
		assertEquals("COMPLETE", r.status);
		assertEquals(List.of("only.csv"), r.data);
		r = answer(none);
		assertEquals("FAILED", r.status);
		// The missing path fails, and its message is what GetPIDError returns below.
		assertEquals(List.of("Error: " + missing + " does not exist, value could be expression"), r.debug);

		// the error went to the pid file, where GetPIDError finds it by the request's id
		r = answer(request(COMMANDS + "GetPIDError", "session_id", "" + none));
		assertEquals("COMPLETE", r.status);
		assertEquals(List.of("ID[" + none + "], ERROR: " + missing + " does not exist, value could be expression"), r.data);
		r = answer(request(COMMANDS + "GetPIDError", "session_id", "" + file));
		// A request whose id has no logged error returns the No data found item.
		assertEquals(List.of("No data found"), r.data);
	}

	@Test
	@Order(3)
	void maestroDataObjectsOfALocalFolder() throws Exception {
		File folder = new File(WORK, "meta_list").getAbsoluteFile(), empty = new File(WORK, "meta_empty").getAbsoluteFile();
		FileUtils.deleteDirectory(folder);
		FileUtils.deleteDirectory(empty);
		new File(folder, "sub").mkdirs();
		empty.mkdirs();
		Files.write(new File(folder, "a.csv").toPath(), "1,2\n".getBytes(StandardCharsets.UTF_8));
		// The connection is registered as META_FS but named here in lower case, and the COMPLETE
		// answer shows the lookup ignores case; META_NO_SUCH below does not exist at all.
		int list = request(COMMANDS + "GetMaestroDataObjects", "connection", "meta_fs", "path", folder.getPath());
		int none = request(COMMANDS + "GetMaestroDataObjects", "connection", "META_FS", "path", empty.getPath());
		int unknown = request(COMMANDS + "GetMaestroDataObjects", "connection", "META_NO_SUCH", "path", folder.getPath());

		Response r = answer(list);
		assertEquals("COMPLETE", r.status);
		TreeSet<String> objects = new TreeSet<>();
		for (String line : r.data) {
			// Each data item is itself a block of name,base64 lines, and the TreeSet makes the
			// check independent of listing order.
			Map<String, String> o = argLines(line);
			objects.add(o.get("NAME") + "|" + o.get("TYPE") + "|" + o.get("SIZE") + "|" + o.get("PATH") + "|" + o.get("PARENT_PATH"));
		}
		// a.csv holds 4 bytes, 1,2 and a newline; the sub folder is listed as a Directory of size
		// 0.
		assertEquals(new TreeSet<>(List.of("a.csv|File|4|" + folder + "/a.csv|" + folder, "sub|Directory|0|" + folder + "/sub|" + folder)), objects);
		r = answer(none);
		assertEquals("COMPLETE", r.status);
		// An empty folder still completes, only with no data items.
		assertEquals(List.of(), r.data);
		r = answer(unknown);
		assertEquals("FAILED", r.status);
		assertEquals(List.of("Error: General connection not found: META_NO_SUCH"), r.debug);
	}

	@Test
	@Order(4)
	void sparkCommandsReadCsvAndParquet() throws Exception {
		String csv = DATA + "/people.csv", parquet = DATA + "/people.parquet";
		// Four Spark and file commands are queued together before any of them is awaited.
		int columns = request(COMMANDS + "GetSparkColumnNames", "connection_id", "meta_spark", "objectPath", csv, "fileFormat", "Csv", "sep", "44",
				"header", "true", "inferSchema", "true");
		int sparkGrid = request(COMMANDS + "GetSparkDataGrid", "connection_id", "meta_spark", "objectPath", parquet, "fileFormat", "Parquet");
		int grid = request(COMMANDS + "GetDataGrid", "connection_id", "META_FS", "objectPath", csv, "fileFormat", "Csv", "sep", "44", "header", "true");
		int onstage = request(COMMANDS + "GetOnstageColumns", "connection_id", "META_FS", "objectPath", parquet, "fileFormat", "Parquet");

		Response r = answer(columns);
		assertEquals("COMPLETE", r.status, r.debug.toString());
		assertEquals(List.of("id|Integer", "name|String", "amount|Double"), r.data);
		r = answer(sparkGrid);
		assertEquals("COMPLETE", r.status, r.debug.toString());
		assertEquals(List.of(List.of("id", "name"), List.of("1", "ann"), List.of("2", "bob")), grid(r));
		r = answer(grid);
		assertEquals("COMPLETE", r.status, r.debug.toString());
		// The empty amount of bob comes back as the text <null>.
		assertEquals(List.of(List.of("id", "name", "amount"), List.of("1", "ann", "10.5"), List.of("2", "bob", "<null>"), List.of("3", "cy", "7")), grid(r));
		// name|java.sql.Types code|longest value in bytes|0|0|type tag
		r = answer(onstage);
		assertEquals("COMPLETE", r.status, r.debug.toString());
		// The parquet file holds only id and name: the longest id is one digit and the longest
		// name is three letters, ann or bob.
		assertEquals(List.of("id|4|1|0|0|4\nname|12|3|0|0|12"), r.data);
	}

	@Test
	@Order(5)
	void deletingThePidFileStopsTheService() throws Exception {
		// delete returns true only if the file was still there, so the service kept it through the
		// earlier tests.
		assertTrue(PID.delete());
		service.join(30000);
		assertFalse(service.isAlive());
	}

	// ------------------------------------------------------------------------------------------
	// The client side
	// ------------------------------------------------------------------------------------------

	static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	static String unb64(String s) {
		return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
	}

	/** Inserts a request for the service: request_data is "name,base64(value)" lines starting with meta_id and meta_type. */
	static int request(String type, String... pairs) throws Exception {
		// Takes the next id; ids rise by one per request across the whole class.
		int id = nextId++;
		// Values are base64 so that commas and newlines in them cannot break the line format; for
		// id 1 the first line is meta_id,MQ==.
		StringBuilder data = new StringBuilder("meta_id," + b64("" + id) + "\nmeta_type," + b64(type));
		for (int i = 0; i < pairs.length; i += 2) data.append("\n").append(pairs[i]).append(",").append(b64(pairs[i + 1]));
		try (Connection c = connect(REPOSITORY_URL);
				PreparedStatement ps = c.prepareStatement("insert into public.t_meta_request(meta_id, server_id, request_data, is_touched) values (?, ?, ?, false)")) {
			ps.setLong(1, id);
			ps.setString(2, SERVER);
			ps.setString(3, data.toString());
			ps.executeUpdate();
		}
		return id;
	}

	static class Response {
		String status;
		List<String> data = new ArrayList<>();
		List<String> debug = new ArrayList<>();
	}

	/** Waits for the response row of a request and decodes it; the request row's state is the response's status. */
	static Response answer(int id) throws Exception {
		byte[] zipped = null;
		try (Connection c = connect(REPOSITORY_URL);
				PreparedStatement ps = c.prepareStatement("select response_data, response_data_length from public.t_meta_response where meta_id = ?")) {
			ps.setLong(1, id);
			// Polls at most 1800 times, 100 ms apart, so for about three minutes, until the
			// response row appears.
			for (int i = 0; i < 1800 && zipped == null; i++) {
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						zipped = rs.getBytes(1);
						// The stored length has to match the number of bytes actually read.
						assertEquals(zipped.length, rs.getInt(2));
					}
				}
				if (zipped == null) Thread.sleep(100);
			}
		}
		assertTrue(zipped != null, "no response to request " + id);
		String text;
		// The row holds gzip data whose text is name,base64 lines.
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(zipped))) {
			text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, String> args = argLines(text);
		Response r = new Response();
		r.status = args.get("status");
		r.data = items(args.get("data"));
		r.debug = items(args.get("debug"));
		// The request row's request_state has to equal the response status, for example FAILED in
		// both.
		assertEquals(List.of(r.status), repository("select request_state from t_meta_request where meta_id = " + id));
		return r;
	}

	/** "name,base64(value)" lines as a map of decoded values. */
	static Map<String, String> argLines(String text) {
		Map<String, String> args = new HashMap<>();
		for (String line : text.split("\n")) {
			// A line without a comma, or one like name, whose empty tail split drops, gives one
			// part and maps to an empty value; putIfAbsent keeps the first of repeated names.
			String[] p = line.split(",");
			args.putIfAbsent(p[0], p.length > 1 ? unb64(p[1]) : "");
		}
		return args;
	}

	/** A data or debug value: base64 of a comma list of base64 items; "NULL" when there are none. */
	static List<String> items(String value) {
		List<String> out = new ArrayList<>();
		// NULL, or a missing key, gives no items instead of a decoding error.
		if (value == null || value.equals("NULL")) return out;
		// Decodes twice: first the value into a comma list, then each list item.
		for (String item : unb64(value).split(",")) out.add(unb64(item));
		return out;
	}

	/** The one data line of a grid command: lines of comma-separated base64 values, the column names first. */
	static List<List<String>> grid(Response r) {
		// Grid commands send exactly one data item holding every row.
		assertEquals(1, r.data.size());
		List<List<String>> rows = new ArrayList<>();
		for (String line : r.data.get(0).split("\n")) {
			List<String> row = new ArrayList<>();
			// Each cell is base64 on its own, so a value with commas stays in one cell.
			for (String v : line.split(",")) row.add(unb64(v));
			rows.add(row);
		}
		return rows;
	}

	static boolean exitsZero(String command) throws Exception {
		// Runs the command in bash with all of its output discarded, so only the exit code counts.
		Process p = new ProcessBuilder("bash", "-c", command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		return p.waitFor() == 0;
	}
}
