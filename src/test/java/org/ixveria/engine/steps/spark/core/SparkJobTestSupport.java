package org.ixveria.engine.steps.spark.core;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.ixveria.JobTestSupport;
import org.ixveria.share.Crypt;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * What the SPARKSQL job tests share: local Spark settings (small: 2 threads, 2 shuffle partitions, no UI), the
 * SparkEngine connection with fs.prefix on the local file system, the PostgreSQL connection the WRITEJDBC steps
 * write to (schema spark_s of the target database), and XML builders for the Spark steps.
 */
abstract class SparkJobTestSupport extends JobTestSupport {
	static final String SPARK = "SPARK_TEST";
	static final String PG = "SPARK_PG";
	/**
	 * Spark's warehouse, its data folder and the fs.prefix folder all sit below this folder.
	 */
	static final File HOME = new File(WORK, "spark").getAbsoluteFile();
	/** The folder the engine's fs.prefix points at (file:// + this). */
	static File FS;

	@BeforeAll
	static void sparkSettings() throws Exception {
		// SparkConf reads spark.* system properties; RunBatch's main would set local[*] (Helper.SET_JVM_PROPERTIES)
		if (System.getProperty("spark.master") == null) System.setProperty("spark.master", "local[2]");
		System.setProperty("spark.sql.shuffle.partitions", "2");
		System.setProperty("spark.default.parallelism", "2");
		System.setProperty("spark.ui.enabled", "false");
		// The path is absolute, so no warehouse folder is created in the working directory.
		System.setProperty("spark.sql.warehouse.dir", new File(HOME, "warehouse").getAbsolutePath());
		File fs = new File(HOME, "fs");
		generalConnection(SPARK, "SparkEngine", "fs.prefix", "file://" + fs.getAbsolutePath(), "file.hdfs.site.xml.path", "none",
				"file.core.site.xml.path", "none", "dir.data", new File(HOME, "data").getAbsolutePath());
		// the engine takes the first SparkEngine connection by name: the files go where its fs.prefix points
		String prefix = sparkPrefix();
		if (!prefix.startsWith("file://")) throw new IllegalStateException("The SparkEngine connection's fs.prefix is not local: " + prefix);
		FS = new File(prefix.substring("file://".length()));
		new File(FS, "tmp").mkdirs(); // SparkEngine.isConnected looks for <fs.prefix>/tmp
		jdbcConnection(PG);
		target("create schema if not exists spark_s");
	}

	@AfterAll
	static void removeSpark() throws Exception {
		removeGeneralConnection(SPARK);
	}

	static String sparkPrefix() throws Exception {
		// This makes the same choice as the engine: the first SparkEngine connection by name.
		// connection_parameters holds one "name,value" entry per line.
		String params = repository("select connection_parameters from t_connection_general where upper(connection_type_name)='SPARKENGINE' order by connection_name limit 1").get(0);
		// "fs.prefix," is 10 characters long, and the encoded value follows it.
		for (String line : params.split("\n"))
			if (line.startsWith("fs.prefix,")) return Crypt.decodeStr(line.substring(10));
		return "";
	}

	/** A file below the fs.prefix folder, written with the given lines; its path relative to fs.prefix comes back. */
	static String fsFile(String path, String... lines) throws Exception {
		File f = new File(FS, path);
		f.getParentFile().mkdirs();
		// Every line ends with a newline, the last one too.
		Files.write(f.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		// The leading slash makes this a path below fs.prefix, which is how objectPath takes it.
		return "/" + path;
	}

	/** AgentArg text (encodedArg, argData): name,base64(value) lines. */
	static String arg(String... pairs) {
		StringBuilder sb = new StringBuilder();
		// Arguments come as name, value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException. Lines are joined with newlines, with none at the end.
		for (int i = 0; i < pairs.length; i += 2)
			sb.append(sb.length() > 0 ? "\n" : "").append(pairs[i]).append(",").append(Crypt.encodeStr(pairs[i + 1]));
		return sb.toString();
	}

	static int sqlType(String type) {
		// These are java.sql.Types codes: INTEGER 4, BIGINT -5, DOUBLE 8.
		switch (type) {
		case "int": return 4;
		case "bigint": return -5;
		case "double": return 8;
		// Any other type, "string" included, maps to VARCHAR (12).
		default: return 12;
		}
	}

	/**
	 * Column blocks from "name type" specs; a third word "key" marks a key column, "=expr" makes it an expression
	 * (spaces in expressions written as ~), "#tag" gives it a meta tag.
	 */
	static String cols(String... specs) {
		StringBuilder sb = new StringBuilder();
		for (String spec : specs) {
			// Words are split on single spaces, which is why expressions write their spaces as ~.
			String[] p = spec.split(" ");
			String expr = null, tag = null;
			boolean key = false;
			// The first two words are the name and the type; the words after them may come in any
			// order.
			for (int i = 2; i < p.length; i++) {
				if (p[i].equals("key")) key = true;
				else if (p[i].startsWith("=")) expr = p[i].substring(1).replace("~", " ");
				else if (p[i].startsWith("#")) tag = p[i].substring(1);
			}
			// Only the expression is XML-escaped. Length and scale are always 10 and 0.
			sb.append("<column><columnName>").append(p[0]).append("</columnName><dataType>").append(p[1]).append("</dataType>")
					.append("<isExpression>").append(expr != null).append("</isExpression>")
					.append(expr != null ? "<columnExpression>" + expr.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</columnExpression>" : "")
					.append("<isDistribute>false</isDistribute><isOrganize>false</isOrganize><isKey>").append(key).append("</isKey>")
					.append("<isIdentity>false</isIdentity><isSecure>false</isSecure><isPseudo>false</isPseudo><sqlType>").append(sqlType(p[1]))
					.append("</sqlType><length>10</length><scale>0</scale>").append(tag != null ? "<cTags>" + tag + "</cTags>" : "").append("</column>\n");
		}
		return sb.toString();
	}

	/** A step with output columns from cols specs. */
	static String sstep(String type, int id, String name, String detail, String... outSpecs) {
		return step(type, id, name, detail, cols(outSpecs));
	}

	/** A DATAFRAME step over a file below fs.prefix, with the given AgentArg pairs added to objectPath. */
	static String dataframe(int id, String name, String objectPath, String[] argPairs, String... outSpecs) {
		// objectPath always comes first in the argument list.
		String[] all = new String[argPairs.length + 2];
		all[0] = "objectPath";
		all[1] = objectPath;
		System.arraycopy(argPairs, 0, all, 2, argPairs.length);
		return sstep("DATAFRAME", id, name, "<encodedArg>" + arg(all) + "</encodedArg>", outSpecs);
	}

	/** A WRITEJDBC step appending into spark_s.<table> of the target database (Spark creates a missing table). */
	static String writeJdbc(int id, String table, boolean truncate) {
		return step("WRITEJDBC", id, "to_" + table, "<connection>" + PG + "</connection><catalog>postgres</catalog><schema>spark_s</schema><table>" + table
				+ "</table><isTruncate>" + truncate + "</isTruncate><batchSize>100</batchSize><verboseCount>100</verboseCount><quoteChar>\"</quoteChar>", "");
	}

	/** Rows of a spark_s table as "a|b|c" texts, in the given order. */
	static List<String> rows(String table, String columns, String order) throws Exception {
		// PostgreSQL's concat_ws skips null values, so callers wrap nullable columns in coalesce
		// to keep each value in its place.
		return target("select concat_ws('|', " + columns + ") from spark_s." + table + " order by " + order);
	}

	/** Log lines a step wrote in the batch's last run. */
	static List<String> stepLog(String batchName, String stepName) throws Exception {
		// The highest batch_run_num of the batch is its last run.
		return repository("select d.log_message from t_step_run_detail d where d.step_name = '" + stepName + "' and d.batch_run_num = "
				+ "(select max(r.batch_run_num) from batch_cycle_run r join batch_cycle b on b.batch_cycle_id = r.batch_cycle_id where b.batch_cycle_nm = '"
				+ batchName + "') order by d.log_ordinal");
	}

	static String stepState(String batchName, String stepName) throws Exception {
		for (String s : stepStates(batchName))
			if (s.startsWith(stepName + "=")) return s.substring(stepName.length() + 1);
		// The result is null when the step has no entry.
		return null;
	}
}
