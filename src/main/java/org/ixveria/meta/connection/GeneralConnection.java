package org.ixveria.meta.connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.SQLTypes;
import org.ixveria.engine.steps.pipeline.core.DataSource;
import org.ixveria.engine.steps.spark.core.SparkDataFrame;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Helper;

/**
 * Base of every general (cloud, file, service) connection. The public methods wrap the
 * per-type hooks: connect calls connectChild, disconnect calls disconnectChild and getChildren
 * calls getChildrenDerivative. Hooks a type does not support throw or log "not implemented".
 */
public abstract class GeneralConnection {

	/**
	 * getVarData dereferences configArg, so a connection built with null arguments fails there.
	 */
	public AgentArg configArg = null;
	public String connectionType = "";
	public String connectionName = "";

	public GeneralConnection(AgentArg connection_arg, String connection_type, String connection_name) {
		configArg = connection_arg;
		connectionType = connection_type;
		connectionName = connection_name;
	}

	/**
	 * Calls connectChild every time; each type checks its own state and reconnects when needed.
	 */
	public boolean connect() throws Exception {
		return connectChild();
	}

	public boolean disconnect() {
		return disconnectChild();
	}

	public abstract boolean connectChild() throws Exception;

	public abstract boolean disconnectChild();

	/**
	 * Lists the objects under path. A null listing (for example an empty folder) becomes an empty
	 * list.
	 */
	public List<MaestroDataObject> getChildren(String path) throws Exception {
		List<MaestroDataObject> output = getChildrenDerivative(path);
		if (output == null) {
			return new ArrayList<MaestroDataObject>();
		}
		return output;
	}

	/**
	 * Lists the objects under path modified after LOW_WATERMARK and up to HIGH_WATERMARK.
	 */
	public List<MaestroDataObject> getChildren(BaseStep step, String path, long LOW_WATERMARK, long HIGH_WATERMARK) throws Exception {
		List<MaestroDataObject> output = getChildrenDerivative(step, path, LOW_WATERMARK, HIGH_WATERMARK);
		if (output == null) {
			return new ArrayList<MaestroDataObject>();
		}
		return output;
	}

	/**
	 * Listing and metadata hooks throw when a type does not override them, while the file-transfer
	 * hooks below log through the step and return false.
	 */
	public List<MaestroDataObject> getChildrenDerivative(String path) throws Exception {
		throw new Exception("getChildrenDerivative not implemented for " + connectionType);
	}

	public List<MaestroDataObject> getChildrenDerivative(BaseStep step, String path, long LOW_WATERMARK, long HIGH_WATERMARK) throws Exception {
		throw new Exception("getChildrenDerivativeWatermarked not implemented for " + connectionType);
	}

	public String data2Connection(SparkDataFrame step, Dataset<Row> df, SparkEngine se) throws Exception {
		throw new Exception("data2Connection not implemented for " + connectionType);
	}

	public boolean putFiles(BaseStep step, List<MaestroDataObject> files, String path) {
		dbLogError(step, "putFiles not implemented for " + connectionType);
		return false;
	}

	public boolean cleanFiles(BaseStep step, String path) {
		dbLogError(step, "cleanFiles not implemented for " + connectionType);
		return false;
	}

	public boolean pullFiles(BaseStep step, List<MaestroDataObject> remoteFiles, String target_path) {
		dbLogError(step, "pullFiles not implemented for " + connectionType);
		return false;
	}

	public String getDataGrid(BaseStep step, AgentArg arg, String objectPathCustom) throws Exception {
		throw new Exception("getDataGrid not implemented for " + connectionType);
	}

	public List<Column> getColumns(BaseStep step, AgentArg arg, String objectPathCustom) throws Exception {
		throw new Exception("getColumns not implemented for " + connectionType);
	}

	public List<Column> getColumns(String objectPath) throws Exception {
		throw new Exception("getColumns not implemented for " + connectionType);
	}

	public List<String> getOnstageColumns(BaseStep step, AgentArg arg, String objectPath) throws Exception {
		throw new Exception("getOnstageColumns not implemented for " + connectionType);
	}

	public boolean processCorelliExtract(DataSource step, boolean is_header, String filterExpression, long bytesMax,
			HashMap<String, Column> colSizeMap) throws Exception {
		throw new Exception("processCorelliExtract not implemented for " + connectionType);
	}

	public Dataset<Row> getDataFrameLocalParquet(String path) throws Exception {
		throw new Exception("getDataFrameLocalParquet not implemented for " + connectionType);
	}

	/**
	 * No prefix unless a type overrides this.
	 */
	public String getPrefix() {
		return "";
	}

	/**
	 * Fills in this connection's own arguments ($bucket.name, $access.key, ...); other
	 * placeholders are left as they are.
	 */
	public String getVarData(String input) {
		return configArg.getVarData(input);
	}

	/**
	 * Logs to the step, or to the console when there is no step (metadata service calls).
	 */
	public void dbLogInfo(BaseStep step, String message) {
		if (step == null) {
			Helper.stdInfo(message);
		} else {
			step.dbLogInfo(message);
		}
	}

	public void dbLogError(BaseStep step, String message) {
		if (step == null) {
			// Console errors go through Helper.getNonSensitive masking; console info does not.
			Helper.stdErr(message);
		} else {
			step.dbLogError(message);
		}
	}

	/**
	 * java.sql.Types code for a source type name: Spark names with "Type" stripped ("Integer",
	 * "Timestamp", ...), Salesforce field types ("int", "datetime", ...) or SQL names ("bigint").
	 * Names not listed map to VARCHAR.
	 */
	public int getSQLType(String dataType) {
		// Matching trims and ignores case, so "INT" and "integer " both give INTEGER; a null name
		// falls through to VARCHAR.
		if (Helper.match(dataType, "Boolean")) {
			return SQLTypes.BOOLEAN;
		} else if (Helper.match(dataType, "Integer") || Helper.match(dataType, "int")) {
			return SQLTypes.INTEGER;
		} else if (Helper.match(dataType, "Long")) {
			return SQLTypes.BIGINT;
		} else if (Helper.match(dataType, "Float")) {
			return SQLTypes.DOUBLE;
		} else if (Helper.match(dataType, "Double") || Helper.match(dataType, "currency") || Helper.match(dataType, "percent")) {
			return SQLTypes.DOUBLE;
		} else if (Helper.match(dataType, "Date")) {
			return SQLTypes.DATE;
		} else if (Helper.match(dataType, "SmallInteger") || Helper.match(dataType, "SmallInt") || Helper.match(dataType, "Small")) {
			// Small integer names widen to INTEGER, not SMALLINT.
			return SQLTypes.INTEGER;
		} else if (Helper.match(dataType, "BigInteger") || Helper.match(dataType, "BigInt") || Helper.match(dataType, "Big")) {
			return SQLTypes.BIGINT;
		} else if (Helper.match(dataType, "Timestamp") || Helper.match(dataType, "datetime")) {
			return SQLTypes.TIMESTAMP;
		}
		// String, Time, Binary and other types
		return SQLTypes.VARCHAR;
	}

	/**
	 * Type tag that ends an onstage column line: the SQL type code as text, the same value the
	 * Mongo lines put after "pk_".
	 */
	public String getSQLTag(String dataType) {
		// Same mapping as getSQLType, so unknown names give the VARCHAR code.
		return "" + getSQLType(dataType);
	}

	/**
	 * Spark SQL returning one row with the longest value (in bytes) of each column, in column
	 * order. The caller replaces $object with the view name.
	 */
	public String getMaxSelectQueryTemplate(List<Column> columns) {
		String expression = "";
		for (Column c : columns) {
			// Casting to string first measures numbers and dates by their text form; octet_length
			// counts bytes, so "é" counts 2; cast to long fixes the result type. For columns a and
			// b: "select cast(max(octet_length(cast(`a` as string))) as long), cast(...`b`...) as
			// long) from $object".
			String e = "cast(max(octet_length(cast(`" + c.columnName + "` as string))) as long)";
			expression = expression.isEmpty() ? e : expression + ", " + e;
		}
		return "select " + expression + " from $object";
	}

	/**
	 * Column names joined with delimiter, each one preceded by prefix.
	 */
	public String flattenColumnNames(List<Column> columns, String prefix, String delimiter) {
		StringBuilder output = new StringBuilder();
		for (Column c : columns) {
			// The delimiter goes only between names: prefix "s.", delimiter ", " and columns a, b
			// give "s.a, s.b".
			if (output.length() > 0) {
				output.append(delimiter);
			}
			output.append(prefix).append(c.columnName);
		}
		return output.toString();
	}
}
