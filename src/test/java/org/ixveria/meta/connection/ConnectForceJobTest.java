/*
 * Starts a Python server on a free local port with the test records, registers a ConnectForce
 * general connection that logs in to it, and runs an extract job and the metadata commands against
 * that one server. The setup order matters: first the port is chosen, then the process is started
 * and polled until it answers, and only then are the connection, the target and local Spark
 * prepared. Both tests share all of that state.
 */
package org.ixveria.meta.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.ixveria.meta.service.commands.GetDataGrid;
import org.ixveria.meta.service.commands.GetMaestroDataObjects;
import org.ixveria.meta.service.commands.GetOnstageColumns;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ConnectForce against the Salesforce stand-in (stubs/salesforce/sfstub.py, started here on a free port with the
 * records of src/test/resources/cloud/salesforce, two records a batch so that queryMore is used): DATASOURCE into
 * JDBCTARGETHDFS in a PIPELINE job, and the metadata service's listing, columns and data-grid commands.
 */
class ConnectForceJobTest extends CloudTestSupport {
	static final String FORCE = "CLOUD_FORCE";
	static Process server;

	@BeforeAll
	static void server() throws Exception {
		// Binding port 0 lets the system pick a free port, and the socket is closed at once so the
		// server process can bind that port itself.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// Merges the server's error output into its standard output and writes both to a log under
		// WORK, the file the assertion below points to.
		server = new ProcessBuilder("python3", "stubs/salesforce/sfstub.py", "--port", "" + port, "--data", "src/test/resources/cloud/salesforce",
				"--user", "cloud@example.com", "--password", "cloudpw", "--batch-size", "2").redirectErrorStream(true)
				.redirectOutput(new File(WORK, "cloud_sfstub.log")).start();
		// Polls at most 100 times, 100 ms apart, so for about ten seconds, and stops early once
		// the port answers.
		for (int i = 0; i < 100 && !answers(port); i++) Thread.sleep(100);
		assertTrue(answers(port), "the Salesforce stand-in did not start; see target/test-work/cloud_sfstub.log");
		// The login endpoint carries the port chosen above, so the connection can only be
		// registered after the port is known.
		generalConnection(FORCE, "ConnectForce", "user.name", "cloud@example.com", "user.password", "cloudpw", "auth.endpoint",
				"http://127.0.0.1:" + port + "/services/Soap/u/62.0", "service.endpoint", "<default>", "service.trace", "<default>");
		target();
		localSpark();
	}

	@AfterAll
	static void stop() {
		// The field is null when the process never started, for example when the start call threw.
		if (server != null) server.destroy();
	}

	@Test
	void dataSourceFromSalesforce() throws Exception {
		String name = "cloud_force_extract";
		String body = dataSource(FORCE, "Account") + hdfsTarget("cloud_force/account", "Id string 12", "Name string 12", "Industry string 12",
				"Employees integer 4", "CreatedDate timestamp 93");
		assertEquals("COMPLETE", runBatch(jobFile(name, job(name, "PIPELINE", PGC, body))), String.join("\n", stepStates(name)));
		assertEquals(List.of("extract=COMPLETE", "extract-->to_files=COMPLETE", "to_files=COMPLETE"), stepStates(name));
		// three records over two batches (query, then queryMore); dateTimes in the step's timestampFormat, UTC
		String run = repository("select max(r.batch_run_num) from batch_cycle_run r join batch_cycle b on b.batch_cycle_id = r.batch_cycle_id where b.batch_cycle_nm = '" + name + "'").get(0);
		assertEquals(List.of("001000000000001AAA|Acme, Inc.|Energy|120|2024-01-05 10:00:00.0|" + run, "001000000000002AAA|Globex|null|45|2024-02-06 11:30:00.0|" + run,
				"001000000000003AAA|Initech|Software|8|2024-03-07 12:45:00.0|" + run), parquetRows("cloud_force/account", "Id"));
	}

	@Test
	void metadataListingColumnsAndGrid() throws Exception {
		List<String> all = command(data -> new GetMaestroDataObjects(request("connection", FORCE, "path", "/")) {
			@Override
			public void data(String d) {
				data.add(d);
			}
		});
		assertEquals("COMPLETE", all.get(0));
		assertEquals(List.of("Account", "Contact"), names(all));
		List<String> search = command(data -> new GetMaestroDataObjects(request("connection", FORCE, "path", "/acc")) {
			@Override
			public void data(String d) {
				data.add(d);
			}
		});
		assertEquals(List.of("Account"), names(search));

		List<String> columns = command(data -> new GetOnstageColumns(request("connection_id", FORCE, "objectPath", "Account")) {
			@Override
			public void data(String d) {
				data.add(d);
			}
		});
		// One data item holds every column as its own newline-separated line, in the object's
		// field order, and only Id carries the pk tag.
		assertEquals(List.of("COMPLETE", "Id|12|18|0|0|pk_12\nName|12|765|0|0|none_12\nIndustry|12|120|0|0|none_12\nEmployees|4|0|8|0|none_4\n"
				+ "CreatedDate|93|0|0|0|none_93"), columns);

		List<String> grid = command(data -> new GetDataGrid(request("connection_id", FORCE, "objectPath", "Account")) {
			@Override
			public void data(String d) {
				data.add(d);
			}
		});
		assertEquals("COMPLETE", grid.get(0));
		String[] lines = grid.get(1).split("\n");
		assertEquals("Id,Name,Industry,Employees,CreatedDate", lines[0]);
		assertEquals(3, lines.length); // the grid reads the first batch (two records here) only: no queryMore
		// The second record: its missing Industry is an empty cell here, where the parquet row
		// shows null, and the date keeps its ISO form ending in Z.
		assertEquals(List.of("001000000000002AAA|Globex||45|2024-02-06T11:30:00.000Z"), grid(lines[2]));

		// a connection with a wrong password: the login is refused and the command fails
		generalConnection("CLOUD_FORCE_BAD", "ConnectForce", "user.name", "cloud@example.com", "user.password", "wrong", "auth.endpoint",
				new org.ixveria.messaging.metadata.AgentArg(repository("select connection_parameters from t_connection_general where connection_name = 'CLOUD_FORCE'").get(0))
						.getString("auth.endpoint"));
		// A refused login yields the status alone, with no data lines.
		assertEquals(List.of("FAILED"), command(data -> new GetMaestroDataObjects(request("connection", "CLOUD_FORCE_BAD", "path", "/")) {
			@Override
			public void data(String d) {
				data.add(d);
			}
		}));
	}
}
