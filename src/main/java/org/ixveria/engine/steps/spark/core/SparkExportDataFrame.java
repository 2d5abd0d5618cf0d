/*
 * Exports the input view to a local directory as gzip CSV or snappy Parquet, optionally
 * partitioned by one column, and passes the input through unchanged as this step's output. After
 * an unpartitioned export it tidies the directory, deleting marker and tiny files, and records
 * each remaining file as a MaestroDataObject that getOutputFiles returns.
 */
package org.ixveria.engine.steps.spark.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.meta.connection.MaestroDataObject;
import org.ixveria.meta.connection.SparkEngine;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;

public class SparkExportDataFrame extends BaseStep {

	String object_path = "";
	/**
	 * Any value other than exactly "csv" makes the export write Parquet; if reading the setting
	 * throws, the format falls back to csv.
	 */
	String format = "csv";
	/**
	 * When null or empty, output is written unpartitioned and the resulting files are catalogued.
	 */
	String partitionColumn = null;
	List<MaestroDataObject> FILES = new ArrayList<MaestroDataObject>();

	public SparkExportDataFrame(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative() {
		object_path = getValue("object_path", stepDetailElement);
		try {
			format = getValue("format", stepDetailElement);
		} catch (Exception e) {
			format = "csv";
		}

		return true;
	}

	@Override
	public MaestroState executeDerivative() {
		try {
			srcMeta1 = getInputMeta1();
			if (isEmpty(srcMeta1)) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}

			// Variables in the path are resolved at run time, and the directory is created if it
			// is missing.
			object_path = getVarData(object_path);
			File dir = new File(object_path);

			if (!dir.exists())
				dir.mkdirs();

			// The step's output is the input itself; the export is a side effect.
			outputMeta.df = srcMeta1.df;
			outputMeta.tableOrViewName = srcMeta1.tableOrViewName;
			outputMeta.objectType = srcMeta1.objectType;

			SparkEngine se = job.getSparkEngine();

			String selectQuery = "";
			// Wraps every column in the strip expression so CSV fields cannot contain separators,
			// quotes or line breaks.
			for (Column col : srcMeta1.columnsList) {
				if (selectQuery.length() == 0) {
					selectQuery = strip(col.columnName);
				} else {
					selectQuery = selectQuery + ", " + strip(col.columnName);
				}
			}

			if (Helper.isNullOrEmptyStr(partitionColumn)) {
				dbLogInfo("Writing un-partitioned data");
				if (format.equals("csv")) {
					selectQuery = "select " + selectQuery + " from " + srcMeta1.quote(srcMeta1.tableOrViewName);
					Dataset<Row> df = se.runSQL(this, selectQuery, "Prepare export for " + format);
					df.write().mode(SaveMode.Overwrite).option("compression","gzip").option("sep", ",").csv("file://" + object_path);
				} else {
					// Parquet writes the input frame as is, without the strip cleanup used for
					// CSV.
					srcMeta1.df.write().mode(SaveMode.Overwrite).option("compression","snappy").parquet("file://" + object_path);
				}
			} else {
				dbLogInfo("Writing partitioned data");
				if (format.equals("csv")) {
					selectQuery = "select " + selectQuery + " from " + srcMeta1.quote(srcMeta1.tableOrViewName);
					Dataset<Row> df = se.runSQL(this, selectQuery, "Prepare export for " + format);
					df.write().partitionBy(partitionColumn).mode(SaveMode.Overwrite).option("compression","gzip").option("sep", ",").csv("file://" + object_path);
				} else {
					srcMeta1.df.write().partitionBy(partitionColumn).mode(SaveMode.Overwrite).option("compression","snappy").parquet("file://" + object_path);
				}
			}

			// Partitioned output sits in per-value subfolders, so only the flat, unpartitioned
			// layout is scanned here.
			if (Helper.isNullOrEmptyStr(partitionColumn)) {
				File[] files = dir.listFiles();
				// add to file info list
				for (File f : files) {
					if (f.isFile()) {

						// Spark's marker and checksum files, such as _SUCCESS and .crc files,
						// start with "_" or ".", so they are removed here.
						if (f.getName().startsWith(".") || f.getName().startsWith("_")) {
							f.delete();
						} else {

							// Files shorter than 10 bytes are deleted and left out of the file
							// list.
							if (f.length() < 10) {
								f.delete();
							} else {
								if (f.length() > 0) {
									String NAME = f.getName();
									String DISPLAY_NAME = f.getAbsolutePath();
									String TYPE = "File";
									TYPE = "file";
									String PATH = f.getAbsolutePath();
									String PARENT_PATH = f.getParent();
									Long SIZE = f.length();
									Long LAST_MODIFIED_DATE = f.lastModified();
									MaestroDataObject mdo = new MaestroDataObject(NAME, DISPLAY_NAME, TYPE, PATH, PARENT_PATH, SIZE, LAST_MODIFIED_DATE);
									FILES.add(mdo);
								}
							}
						}
					}
				}
			}
			return MaestroState.COMPLETE;
		} catch (Exception e) {
			e.printStackTrace();
			dbLogError(e);
		}

		return MaestroState.FAILED;
	}

	@Override
	public boolean runCleanup() {
		try {
			return outputMeta.cleanDatabaseObjects(this);
		} catch (Exception e) {
			dbLogError(e);
		}

		return false;
	}

	/**
	 * Removes backslashes (chr(92)), double quotes, CRLF pairs, commas, pipes, and lone LF and CR
	 * characters, then trims, aliasing the result back to the column name. For example, `a,b"c`
	 * becomes abc. CRLF is removed before lone LF and CR.
	 */
	public static String strip(String columnName) {
		return "trim(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(`$COLUMN`, chr(92), ''), '\"', ''), chr(13)||chr(10), ''), ',', ''), '|', ''), chr(10), ''), chr(13), '')) AS `$COLUMN`".replace("$COLUMN", columnName);
	}

	@Override
	public List<MaestroDataObject> getOutputFiles() {
		return this.FILES;
	}
}
