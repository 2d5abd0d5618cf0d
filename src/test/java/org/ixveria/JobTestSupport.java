package org.ixveria;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.launcher.RunBatch;
import org.ixveria.engine.metadata.MaestroServerType;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;

/**
 * What the tests share: the repository and the local target database (the environment of the surefire configuration),
 * connection rows, and a batch run through RunBatch's own in-process path (--server local --maestro-driver).
 */
public class JobTestSupport {
	/**
	 * Both URLs use the same host and port from the environment and differ only in the database
	 * name: the target is "postgres" and the repository is "sqlmaestro".
	 */
	public static final String TARGET_URL = "jdbc:postgresql://" + System.getenv("ABCHOST") + ":" + System.getenv("ABCPORT") + "/postgres";
	public static final String REPOSITORY_URL = "jdbc:postgresql://" + System.getenv("ABCHOST") + ":" + System.getenv("ABCPORT") + "/sqlmaestro";
	/**
	 * This path is relative to the process working directory. All job files and output files of
	 * these tests go under it.
	 */
	public static final File WORK = new File("target/test-work");

	/**
	 * Every connection uses ABCUSER and ABCPASSWORD. jdbcConnection writes the same pair into
	 * t_jdbc, so the engine connects as the tests do.
	 */
	public static Connection connect(String url) throws Exception {
		return DriverManager.getConnection(url, System.getenv("ABCUSER"), System.getenv("ABCPASSWORD"));
	}

	/** Runs statements on a database; the last one's first column of every row comes back. */
	public static List<String> sql(String url, String... statements) throws Exception {
		// The list is cleared before each statement, so only the last statement's rows come back.
		// If the last statement is an update or DDL, the result is an empty list.
		List<String> rows = new ArrayList<>();
		// A new JDBC connection starts in auto-commit mode, so each statement commits before the
		// next one runs.
		try (Connection c = connect(url)) {
			for (String s : statements) {
				try (PreparedStatement ps = c.prepareStatement(s)) {
					rows.clear();
					// execute() returns true only when the first result is a result set. Update
					// counts leave the list empty.
					if (ps.execute()) {
						try (ResultSet rs = ps.getResultSet()) {
							while (rs.next()) rows.add(rs.getString(1));
						}
					}
				}
			}
		}
		// SQL NULL in the first column comes back as a Java null element, not as a missing row.
		return rows;
	}

	public static List<String> target(String... statements) throws Exception {
		return sql(TARGET_URL, statements);
	}

	public static List<String> repository(String... statements) throws Exception {
		return sql(REPOSITORY_URL, statements);
	}

	/** A t_jdbc row for the local PostgreSQL target database. */
	public static void jdbcConnection(String name) throws Exception {
		// This jar name is the one for the local PostgreSQL target, since the row's branch follows
		// the jar name.
		jdbcConnection(name, TARGET_URL, "postgresql-42.7.11.jar");
	}

	/** A t_jdbc row with the PostgreSQL driver class, the given URL and driver jar name (a platform's jar name picks its branch). */
	public static void jdbcConnection(String name, String url, String jar) throws Exception {
		// "on conflict do nothing" keeps an existing row with this name unchanged. A later call
		// with another URL or jar does not replace it, and test classes that share a name share
		// one row.
		try (Connection c = connect(REPOSITORY_URL); PreparedStatement ps = c.prepareStatement(
				"insert into t_jdbc(connection_id, connection_name, connection_string, jdbc_driver_name, user_name, password64, jdbc_driver_jar) "
						+ "values (?, ?, ?, 'org.postgresql.Driver', ?, ?, ?) on conflict (connection_name) do nothing")) {
			// The name is used as both connection_id and connection_name.
			ps.setString(1, name);
			ps.setString(2, name);
			ps.setString(3, url);
			ps.setString(4, System.getenv("ABCUSER"));
			// The password column holds the Crypt.encodeStr form, not the plain value.
			ps.setString(5, Crypt.encodeStr(System.getenv("ABCPASSWORD")));
			ps.setString(6, jar);
			ps.executeUpdate();
		}
	}

	/** A t_connection_general row; args are name, value pairs stored in AgentArg text. */
	public static void generalConnection(String name, String type, String... args) throws Exception {
		// Args must come in pairs; an odd count throws ArrayIndexOutOfBoundsException on the last
		// name. For example, ("smtp.host", "localhost", "smtp.password", "x") gives two lines
		// joined by "\n", each "name," followed by the encoded value.
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < args.length; i += 2)
			text.append(text.length() > 0 ? "\n" : "").append(args[i]).append(",").append(Crypt.encodeStr(args[i + 1]));
		// The row is removed first so a repeated call replaces it instead of adding a second row
		// with the same name. Jobs take the first row by name, so a second row would leave the
		// choice unclear.
		removeGeneralConnection(name);
		try (Connection c = connect(REPOSITORY_URL);
				PreparedStatement ps = c.prepareStatement("insert into t_connection_general(connection_type_name, connection_name, connection_parameters) values (?, ?, ?)")) {
			ps.setString(1, type);
			ps.setString(2, name);
			ps.setString(3, text.toString());
			ps.executeUpdate();
		}
	}

	/** Removes a t_connection_general row: the tests remove the SparkEngine rows they add, since jobs take the first by name. */
	public static void removeGeneralConnection(String name) throws Exception {
		// upper() is applied on both sides, so names that differ only in case count as the same
		// row.
		try (Connection c = connect(REPOSITORY_URL); PreparedStatement ps = c.prepareStatement("delete from t_connection_general where upper(connection_name)=upper(?)")) {
			ps.setString(1, name);
			ps.executeUpdate();
		}
	}

	/** Writes a job file under target/test-work. */
	public static File jobFile(String name, String xml) throws Exception {
		// The result of mkdirs is ignored; if the directory still does not exist, Files.write
		// throws.
		WORK.mkdirs();
		// A second job with the same name overwrites the file, because Files.write truncates an
		// existing file.
		File f = new File(WORK, name + ".xml");
		Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Runs a job file as `RunBatch --server local --maestro-driver --batch file` does, and returns the batch's last state. */
	public static String runBatch(File jobFile) throws Exception {
		// These static fields outlive a single test in the same JVM. Each run sets them again
		// instead of relying on an earlier test's values.
		PG.globalVariable = null; // as in a new process: every batch starts with its own global variables
		Helper.RUNTIME_SERVER_NAME = "local";
		Helper.CURRENT_SERVER_TYPE = MaestroServerType.MASTER;
		RunBatch.isDriverBatch = true;
		RunBatch.batchF = jobFile;
		RunBatch.RunBatchNowWait(jobFile.getAbsolutePath(), "ONREQ");
		// The state is read back from the repository by job name: it is the newest run of that
		// batch, or null if it has no run row.
		return batchState(jobName(jobFile));
	}

	static String jobName(File jobFile) throws Exception {
		String xml = new String(Files.readAllBytes(jobFile.toPath()), StandardCharsets.UTF_8);
		// 9 is the length of "<jobName>". "<job><jobName>core_rules</jobName>" gives "core_rules".
		// Without the tag, the start index is 8 and the end is -1, so substring throws.
		return xml.substring(xml.indexOf("<jobName>") + 9, xml.indexOf("</jobName>"));
	}

	public static String batchState(String batchName) throws Exception {
		// The batch name is compared exactly here, while forget and removeGeneralConnection
		// compare case-insensitively.
		List<String> r = repository("select r.batch_status_cd from batch_cycle_run r join batch_cycle b on b.batch_cycle_id = r.batch_cycle_id "
				+ "where b.batch_cycle_nm = '" + batchName + "' order by r.batch_run_num desc limit 1");
		return r.isEmpty() ? null : r.get(0);
	}

	/** The states of the steps of the batch's last run, as "stepName=STATE". */
	public static List<String> stepStates(String batchName) throws Exception {
		// Arrows have their own step ids, so ordering by step_id interleaves them. Step 1 "a",
		// arrow 2 "a-->b", then step 3 "b". With no run, max() is null and the list is empty.
		return repository("select s.step_name || '=' || s.step_status from t_step_status s where s.batch_run_num = "
				+ "(select max(r.batch_run_num) from batch_cycle_run r join batch_cycle b on b.batch_cycle_id = r.batch_cycle_id where b.batch_cycle_nm = '"
				+ batchName + "') order by s.step_id");
	}

	/** The columns id integer (the key) and amount integer, of the platform jobs' tables and sinks. */
	public static final String KEYED = columns("id integer 4", "amount integer 4").replaceFirst("<isKey>false</isKey>", "<isKey>true</isKey>");

	/** Column blocks for outputColumns, from "name type sqlType" triples. */
	public static String columns(String... specs) {
		// Each spec must split on single spaces into at least three parts, or p[2] throws. Every
		// column gets length 10 and scale 0.
		StringBuilder sb = new StringBuilder();
		for (String spec : specs) {
			String[] p = spec.split(" ");
			// Every block is written with isKey false. KEYED flips only the first occurrence, so
			// only the first column becomes the key.
			sb.append("<column><columnName>").append(p[0]).append("</columnName><dataType>").append(p[1]).append("</dataType>")
					.append("<isExpression>false</isExpression><isDistribute>false</isDistribute><isOrganize>false</isOrganize><isKey>false</isKey>")
					.append("<isIdentity>false</isIdentity><isSecure>false</isSecure><isPseudo>false</isPseudo><sqlType>").append(p[2])
					.append("</sqlType><length>10</length><scale>0</scale></column>\n");
		}
		return sb.toString();
	}

	/** A direct-mapping arrow (a to a) carrying the given "name type" columns; none for an ordering-only arrow. */
	public static String arrow(int id, int source, int target, String... specs) {
		// Arrow ids share the numbering of step ids: the tests use odd ids for steps and even ids
		// for arrows. arrow(2, 1, 3) joins step 1 to step 3 with no columns.
		StringBuilder sb = new StringBuilder("<stepArrow><stepID>" + id + "</stepID><sourceStep>" + source + "</sourceStep><targetStep>" + target + "</targetStep>\n");
		// All inputColumn elements come first, then all outputColumn elements, then one same-name
		// linker per column.
		for (String spec : specs) sb.append("<inputColumn><columnName>").append(spec.split(" ")[0]).append("</columnName><dataType>").append(spec.split(" ")[1]).append("</dataType></inputColumn>\n");
		for (String spec : specs) sb.append("<outputColumn><columnName>").append(spec.split(" ")[0]).append("</columnName><dataType>").append(spec.split(" ")[1]).append("</dataType></outputColumn>\n");
		for (String spec : specs) sb.append("<linker><source>").append(spec.split(" ")[0]).append("</source><target>").append(spec.split(" ")[0]).append("</target></linker>\n");
		return sb.append("</stepArrow>\n").toString();
	}

	/** A step element: type, id, name, the stepDetail body and the output column blocks (may be empty). */
	public static String step(String type, int id, String name, String detail, String outputColumns) {
		// detail and outputColumns are inserted without escaping, so they must already be valid
		// XML content. An empty outputColumns omits the element.
		return "<step><stepType>" + type + "</stepType><stepID>" + id + "</stepID><stepName>" + name + "</stepName>\n<stepDetail>" + detail
				+ "</stepDetail>\n" + (outputColumns.isEmpty() ? "" : "<outputColumns>" + outputColumns + "</outputColumns>\n") + "</step>\n";
	}

	/** A job document of the given type on the given platform connection. */
	public static String job(String name, String type, String platform, String body) {
		// runBatch reads this name back through jobName(), and batch_cycle_nm is matched against
		// it. The name passed here must be the one the state queries use.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<job><jobName>" + name + "</jobName><userName>test</userName><jobInfo>test</jobInfo><jobType>" + type
				+ "</jobType><platformID>" + platform + "</platformID>\n" + body + "</job>\n";
	}
}
