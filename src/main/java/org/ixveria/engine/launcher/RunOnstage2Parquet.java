package org.ixveria.engine.launcher;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.apache.spark.sql.SparkSession;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;

/**
 * Converts one pipe-delimited CSV file with a header row into Parquet under OUTFOLDER.
 */
public class RunOnstage2Parquet
{
	static String INFILE = "";
	static String OUTFOLDER = "";
	static String PROGRAM_NAME = "RunOnstage2Parquet";
	public static SparkSession spark = null;

	public static void main(String[] args)
	{

		Helper.SET_JVM_PROPERTIES();
		for (int i = 0; i < args.length; i++)
		{
			if (Helper.match(args[i], "--infile"))
				INFILE = args[i + 1];
			if (Helper.match(args[i], "--outfolder"))
				OUTFOLDER = args[i + 1];
			if (Helper.match(args[i], "--name"))
				PROGRAM_NAME = args[i + 1];
		}

		try
		{
			Helper.stdInfo("Input: " + INFILE + ", Output: " + OUTFOLDER);
			Helper.RUNTIME_APP_NAME = PROGRAM_NAME;
			Helper.consoleName = PROGRAM_NAME;
			// Spark scratch space goes to a local application temp directory, below MAESTRO_TMP_DIR
			// (read from the environment here, as this program starts no services).
			PG.refreshAuditSettings();
			spark = SparkSession.builder().appName(PROGRAM_NAME).config("spark.local.dir", PG.getAppTempDirLocal("_spark").getAbsolutePath()).getOrCreate();

			spark.sparkContext().setLogLevel("ERROR");

			// Read csv file from a local file system and create a dataset
			Dataset<Row> df = spark.read().option("delimiter", "|").option("header", "true").csv("file://" + INFILE);

			// write to parquet
			df.coalesce(1).write().mode(SaveMode.Append).parquet("file://" + OUTFOLDER);
			Helper.stdInfo("Completed: " + OUTFOLDER);
			System.exit(0);
		} catch (Exception e)
		{
			e.printStackTrace();
			Helper.stdErr("Error occured while converting to parquet file");
			// Exit code 127 signals conversion failure to the calling process.
			System.exit(127);
		}
	}
}
