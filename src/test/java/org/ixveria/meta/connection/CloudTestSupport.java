package org.ixveria.meta.connection;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.ixveria.JobTestSupport;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.meta.service.MetaCommandJob;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;
import org.junit.jupiter.api.AfterAll;

/**
 * What the cloud connection tests share: the target connection PGC_CLOUD (schema cloud_s), a local SparkEngine row for
 * the steps and commands that need one, the metadata service's command classes run in this process, and readers for
 * what they answer.
 */
abstract class CloudTestSupport extends JobTestSupport {
	static final String PGC = "PGC_CLOUD";
	static final File HOME = new File(WORK, "cloud").getAbsoluteFile();

	/** Local Spark settings (small, no UI) and a SparkEngine row with fs.prefix file:// (paths are absolute local ones). */
	static void localSpark() throws Exception {
		if (System.getProperty("spark.master") == null) System.setProperty("spark.master", "local[2]");
		System.setProperty("spark.sql.shuffle.partitions", "2");
		System.setProperty("spark.ui.enabled", "false");
		System.setProperty("spark.sql.warehouse.dir", new File(HOME, "warehouse").getAbsolutePath());
		generalConnection("cloud_spark", "SparkEngine", "fs.prefix", "file://", "file.hdfs.site.xml.path", "none", "file.core.site.xml.path", "none",
				"dir.data", new File(HOME, "data").getAbsolutePath());
	}

	@AfterAll
	static void removeSpark() throws Exception {
		removeGeneralConnection("cloud_spark");
	}

	static void target() throws Exception {
		jdbcConnection(PGC);
		target("create schema if not exists cloud_s");
	}

	static boolean answers(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** AgentArg of name, value pairs (the request of a metadata command; meta_id is added). */
	static AgentArg request(String... pairs) {
		AgentArg a = new AgentArg();
		a.addArg("meta_id", "1500001");
		for (int i = 0; i < pairs.length; i += 2) a.addArg(pairs[i], pairs[i + 1]);
		return a;
	}

	/**
	 * The data lines a metadata command answers (in execute, as its service thread runs it), after its state. The
	 * service's start (Helper.startServices) comes first when no batch has left the repository connections open.
	 */
	static List<String> command(Function<List<String>, MetaCommandJob> make) {
		if (PG.jdbcConnectionManager == null) assertTrue(Helper.startServices(), "metadata services not started");
		List<String> data = new ArrayList<>();
		MaestroState state = make.apply(data).execute();
		data.add(0, state.toString());
		return data;
	}

	/** The NAME field of each GetMaestroDataObjects line. */
	static List<String> names(List<String> lines) {
		List<String> out = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) out.add(new AgentArg(line).getString("NAME"));
		return out;
	}

	/** A data grid (lines of comma-joined base64 values) as "a|b" lines. */
	static List<String> grid(String text) {
		List<String> out = new ArrayList<>();
		for (String line : text.split("\n")) {
			StringBuilder sb = new StringBuilder();
			for (String v : line.split(",", -1)) sb.append(sb.length() > 0 ? "|" : "").append(Crypt.decodeStr(v));
			out.add(sb.toString());
		}
		return out;
	}

	static String stepState(String batchName, String stepName) throws Exception {
		for (String s : stepStates(batchName))
			if (s.startsWith(stepName + "=")) return s.substring(stepName.length() + 1);
		return null;
	}

	/** AgentArg text (encodedArg): name,base64(value) lines. */
	static String arg(String... pairs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) sb.append(sb.length() > 0 ? "\n" : "").append(pairs[i]).append(",").append(Crypt.encodeStr(pairs[i + 1]));
		return sb.toString();
	}

	/** A DATASOURCE step from a general connection, with one partition. */
	static String dataSource(String connection, String table) {
		return step("DATASOURCE", 1, "extract", "<sourceConnection>" + connection + "</sourceConnection><sourceCatalog>none</sourceCatalog><sourceSchema>none</sourceSchema>"
				+ "<sourceTable>" + table + "</sourceTable><partitionType>manual</partitionType><sourceThreads>1</sourceThreads><sourceDelimiter>|</sourceDelimiter>"
				+ "<rowsPerPartition>1000</rowsPerPartition><rowsPerLog>1000</rowsPerLog><partitionColumns></partitionColumns><keyColumns></keyColumns>"
				+ "<watermarkExpression></watermarkExpression><sourceSQL>none</sourceSQL><sourceConnectionRef>none</sourceConnectionRef><sourceCatalogRef>none</sourceCatalogRef>"
				+ "<sourceSchemaRef>none</sourceSchemaRef><sourceTableRef>none</sourceTableRef><isSourceSame>true</isSourceSame><isRunProfilerOnly>false</isRunProfilerOnly>"
				+ "<sanityType>false</sanityType><sizeMB>10</sizeMB><maxTupleLength>256</maxTupleLength><padZero>false</padZero>"
				+ "<sourcePartition><partition>all</partition></sourcePartition><dateFormat>yyyy-MM-dd</dateFormat><timestampFormat>yyyy-MM-dd HH:mm:ss</timestampFormat>"
				+ "<fetchSize>100</fetchSize>", "");
	}

	/** A JDBCTARGETHDFS step (step 3) writing parquet to HOME/fs/objectPath, fed by step 1 through arrow 2; columns as "name type sqlType". */
	static String hdfsTarget(String objectPath, String... columns) {
		objectPath = new File(HOME, "fs/" + objectPath).getPath();
		String[] arrowCols = new String[columns.length];
		for (int i = 0; i < columns.length; i++) arrowCols[i] = columns[i].substring(0, columns[i].lastIndexOf(' '));
		return "<step><stepType>JDBCTARGETHDFS</stepType><stepID>3</stepID><stepName>to_files</stepName>\n<stepDetail><objectPath>" + objectPath
				+ "</objectPath><truncate>true</truncate><threads>1</threads><loadOptionsArg>fileFormat," + Crypt.encodeStr("Parquet")
				+ "</loadOptionsArg></stepDetail>\n<transitColumns>" + wideColumns(columns) + "</transitColumns>\n</step>\n" + arrow(2, 1, 3, arrowCols);
	}

	/** Column blocks from "name type sqlType" triples, 255 long (the extracts cut text to the sink column's length). */
	static String wideColumns(String... specs) {
		return columns(specs).replace("<length>10</length>", "<length>255</length>");
	}

	/** The rows of the parquet files in HOME/fs/objectPath, as "a|b" texts in the given order. */
	static List<String> parquetRows(String objectPath, String orderBy, String... thenBy) throws Exception {
		SparkSession spark = SparkSession.builder().getOrCreate();
		List<String> out = new ArrayList<>();
		for (Row r : spark.read().parquet(new File(HOME, "fs/" + objectPath).toURI().toString()).orderBy(orderBy, thenBy).collectAsList())
			out.add(r.mkString("|"));
		return out;
	}
}
