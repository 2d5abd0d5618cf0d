package org.ixveria.engine.metadata;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.functions;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.meta.connection.SparkEngine;

/**
 * Merges the data frames of several local files into one. Every row is tagged with the name and
 * the MD5 checksum of the file it came from, in the _file_name and _file_md5 columns. Files whose
 * columns differ are merged by column name, and a column missing from a file is null there.
 */
public class DataFrameMerger {
	boolean isEnforceUTF8 = false;
	Dataset<Row> mergedDF = null;

	public DataFrameMerger(boolean isEnforceUTF8) {
		this.isEnforceUTF8 = isEnforceUTF8;
	}

	/**
	 * With isEnforceUTF8 set, string columns are passed through the iUtf8 UDF that SparkEngine
	 * registers. The last-modified time (epoch seconds) is only logged.
	 */
	public void addDataFrame(BaseStep step, SparkEngine sparkEngine, Dataset<Row> df, String fileName,
			long lastModifiedEpochSeconds, String checksum) throws Exception {
		List<org.apache.spark.sql.Column> selectColumns = new ArrayList<org.apache.spark.sql.Column>();

		for (Column c : sparkEngine.getColumns(df)) {
			org.apache.spark.sql.Column dfColumn = df.col("`" + c.columnName.replace("`", "``") + "`");
			if (isEnforceUTF8 && c.dataType.equals("String")) {
				selectColumns.add(functions.call_udf("iUtf8", dfColumn).as(c.columnName));
			} else {
				selectColumns.add(dfColumn);
			}
		}
		selectColumns.add(functions.lit(fileName).as("_file_name"));
		selectColumns.add(functions.lit(checksum).as("_file_md5"));

		Dataset<Row> fileDF = df.select(selectColumns.toArray(new org.apache.spark.sql.Column[0]));

		if (mergedDF == null) {
			mergedDF = fileDF;
		} else {
			mergedDF = mergedDF.unionByName(fileDF, true);
		}

		step.dbLogInfo("Merged file: " + fileName + " (modified at epoch " + lastModifiedEpochSeconds + ", md5 " + checksum + ")");
	}

	public Dataset<Row> getMergedDataFrame() throws Exception {
		if (mergedDF == null) {
			throw new Exception("No file data to merge");
		}
		return mergedDF;
	}
}
