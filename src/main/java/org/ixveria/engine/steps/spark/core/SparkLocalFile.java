/*
 * Loads files from a file-system or S3 connection into a Spark DataFrame. The connection is looked
 * up by the id in the encoded step argument. Its data is copied into a new local folder, which
 * SparkEngine merges into a single frame kept in the df field. runCleanup deletes that folder. The
 * remaining methods read key, partition and sort flags from outputMeta columns, build
 * column-equality join text, and check whether any downstream SparkTransformer has linkers.
 */
package org.ixveria.engine.steps.spark.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.meta.connection.ConnectFS;
import org.ixveria.meta.connection.ConnectS3;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.meta.connection.SparkEngine;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;

public class SparkLocalFile extends BaseStep {

	/**
	 * Parsed from the encodedArg value in initializeDerivative, and read throughout
	 * executeDerivative.
	 */
	public AgentArg arg = null;
	boolean isLineageMode = false;
	SparkEngine se = null;
	public Dataset<Row> df = null;
	
	public SparkLocalFile(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative() { 
		arg = new AgentArg(getValue("encodedArg", stepDetailElement));
		return true;
	}

	File LOCAL_TARGET_DIR = null;
	
	@Override
	public MaestroState executeDerivative() {
		GeneralConnection conn = null;

		try {
			
			se = job.getSparkEngine();
			// The finally block disconnects this connection on every path, including the early
			// returns.
			conn = GeneralConnectionProvider.getGeneralConnection(arg.getString("connection_id"));
			dbLogInfo("Output: " + "all rows [work in progress]");

			if (conn instanceof ConnectFS gc) {
				LOCAL_TARGET_DIR = Helper.getGUIDFolder(this);
				// The file-system branch resolves objectPath through getVarData, while the S3
				// branch below passes the raw argument value. A false result means nothing new was
				// copied, so the step is SKIPPED rather than FAILED.
				if (gc.data2LocalDir(this, getVarData(arg.getArgValue("objectPath")), LOCAL_TARGET_DIR)) {
					df = se.getDataFrameLocalMerged(this, arg, LOCAL_TARGET_DIR.getAbsolutePath());
					// When isEnforceMetadata is true, the step reports SKIPPED even though df has
					// just been loaded.
					if (arg.isTrue("isEnforceMetadata")) {
						return MaestroState.SKIPPED;
					}
				} else {
					dbLogInfo("No new files found after watermark: " + getCurrentWatermark());
					return MaestroState.SKIPPED;
				}
			}
			else if (conn instanceof ConnectS3 gc) {
				LOCAL_TARGET_DIR = Helper.getGUIDFolder(this);
				if (gc.data2LocalDir(this, arg.getArgValue("objectPath"), LOCAL_TARGET_DIR)) {
					df = se.getDataFrameLocalMerged(this, arg, LOCAL_TARGET_DIR.getAbsolutePath());
					if (arg.isTrue("isEnforceMetadata")) {
						return MaestroState.SKIPPED;
					}
				} else {
					dbLogInfo("No new files found after watermark: " + getCurrentWatermark());
					return MaestroState.SKIPPED;
				}
			}
			else {
				dbLogError("Unsupported connection found");
				return MaestroState.FAILED;
			}

			return MaestroState.COMPLETE;
		} 
		catch (Exception x) {
			// Exceptions are only printed. Control falls through the finally block to the FAILED
			// return below.
			x.printStackTrace();
		} 
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return MaestroState.FAILED;
	}

	@Override
	public boolean runCleanup() { 
		// The folder exists only if executeDerivative reached a supported connection, so cleanup
		// before or without that step does nothing.
		if(LOCAL_TARGET_DIR != null) {
			Helper.deleteFolder(LOCAL_TARGET_DIR);
		}
		return true;
	}

	/**
	 * Returns names of columns flagged isDistribute, in outputMeta column order.
	 */
	public List<String> getPartitionColumns() {
		List<String> output = new ArrayList<String>();
		for (int i = 0; i < outputMeta.columnsList.size(); i++) {
			Column col = outputMeta.columnsList.get(i);
			if (col.isDistribute) {
				output.add(col.columnName);
			}
		}
		return output;
	}

	public List<String> getSortColumns() {
		List<String> output = new ArrayList<String>();
		for (int i = 0; i < outputMeta.columnsList.size(); i++) {
			Column col = outputMeta.columnsList.get(i);
			if (col.isOrganize) {
				output.add(col.columnName);
			}
		}
		return output;
	}

	/**
	 * Joins equality tests with and, quoting each name in backticks. For example, [ID, DT] with
	 * aliases a and b gives a.`ID` = b.`ID` and a.`DT` = b.`DT`. An empty list gives an empty
	 * string.
	 */
	public String getJoinCondition(List<String> columns, String leftAlias, String rightAlias) {
		String condition = "";
		for (String column : columns) {
			if (condition.length() == 0) {
				condition = leftAlias + ".`" + column + "` = " + rightAlias + ".`" + column + "`";
				continue;
			}
			condition += " and " + leftAlias + ".`" + column + "` = " + rightAlias + ".`" + column + "`";
		}
		return condition;
	}

	public List<String> getKeyColumns() {
		List<String> output = new ArrayList<String>();
		for (int i = 0; i < outputMeta.columnsList.size(); i++) {
			Column col = outputMeta.columnsList.get(i);
			if (col.isKey) {
				output.add(col.columnName);
			}
		}
		return output;
	}
	
	/**
	 * Returns true only when some target step is a SparkTransformer with a non-empty linkerList.
	 * Any exception while checking is swallowed and yields false.
	 */
	boolean hasDataConsumers() {
		try{
			List<BaseStep> outputArrows = getTargetSteps();
			if(outputArrows == null) {
				return false;
			}
			if(outputArrows.size() == 0) {
				return false;
			}
			for(BaseStep arrow : outputArrows) {
				if(arrow instanceof SparkTransformer) {
					SparkTransformer trans = (SparkTransformer)arrow;
					if(trans.linkerList != null && trans.linkerList.size() > 0) {
						return true;
					}
				}
			}
		}
		catch(Exception e) {
		}
		
		return false;
	}

}
