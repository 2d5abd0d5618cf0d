/*
 * Spreads the distinct values of a pivot column into separate output columns with Spark SQL.
 * Execution needs tagged key columns and collects up to maxColumns+10 distinct pivot values into
 * pList. It then runs two queries in order: getSelectSQLTemp puts one case expression per value
 * beside the source columns and is registered as a view, and getSelectSQLTarget groups that view
 * by the key columns, applying the aggregate template to each pivoted column. The result is
 * written under /integrator/<stepType>/<lower-cased pivot name> and registered through
 * updateHiveMeta; runCleanup drops the output objects.
 */
package org.ixveria.engine.steps.spark.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;

public class SparkSQLPivot extends BaseStep
{	
	String pivotName = "";
	String pivotColumn = "";
	String pivotValueColumn="";
	String pivotColumnPrefix="";
	String aggregateFunction = "sum";
	int maxColumns = 256;
	
	BaseMeta srcMeta1 = null;
	
	List<String> pList = new ArrayList<String>(); 
	
	String outputPath = "";
	
	public SparkSQLPivot(String step_type,int step_id,String step_name,Element step_element,Job job_input) {
		super(step_type,step_id,step_name,step_element,job_input);
	}
	
	@Override
	public boolean initializeDerivative() {
		pivotName = getValue("pivotName",stepDetailElement);
		pivotColumn = getValue("pivotColumn",stepDetailElement);
		pivotValueColumn = getValue("pivotValueColumn",stepDetailElement);
		pivotColumnPrefix = getValue("pivotColumnPrefix",stepDetailElement);
		aggregateFunction = getValue("aggregateFunction",stepDetailElement);
		// parseInt throws on a missing or non-numeric value, and this method has no catch, so the
		// exception leaves the method.
		maxColumns = Integer.parseInt(getValue("maxColumns",stepDetailElement));
		return true;
	}

	/**
	 * Filled by executeDerivative and reused by getSelectSQLTarget as both its select list and its
	 * group by, so it must be set before that query is built.
	 */
	String KEY_COLUMNS = "";
	@Override
	public MaestroState executeDerivative() {
		try {
			
			srcMeta1 = getInputMeta1();
			if(isEmpty(srcMeta1)) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}
			
			srcMeta1.resetMetaTags();
			KEY_COLUMNS = srcMeta1.getKeyColumnsCommaCSV_QUOTED();
			// Null and empty key lists fail the same way.
			if(KEY_COLUMNS == null) {
				dbLogError("Key column(s) not found, please tag key columns..");
				return MaestroState.FAILED;
			}
			else if(KEY_COLUMNS.length() == 0) {
				dbLogError("Key column(s) not found, please tag key columns..");
				return MaestroState.FAILED;
			}
			
			dbLogInfo("Key Column(s): " + KEY_COLUMNS);
			
			// The pivot column may be a real column, which is quoted, or a raw SQL expression; see
			// getColumnExpression.
			Dataset<Row> df_list = job.getSparkEngine().runSQL(this,"select distinct " + getColumnExpression(pivotColumn) + " as tuples1 from "+ srcMeta1.tableOrViewName,"getting unique values");
			// Fetching up to maxColumns+10 values lets an overflow show. With maxColumns 256, up
			// to 266 values come back; if 260 do, the warning logs 260 and the pivot still uses
			// all of them.
			pList = job.getSparkEngine().getQueryTupleList(df_list,maxColumns + 10);			
			if(pList.size() > maxColumns) {
				dbLogError("Warning!! Too many columns(s), Stopping at: " + pList.size() + ", please alter pivot expression to smaller group(s)");
			}			
			
			Dataset<Row> df_flat = job.getSparkEngine().runSQL(this, getSelectSQLTemp(),"pivoting data");
			// The view name returned here is what the aggregate query reads from.
			String view_flat = job.getSparkEngine().runCreateView(this,df_flat);

			Dataset<Row> df_target = job.getSparkEngine().runSQL(this, getSelectSQLTarget(view_flat),"aggregating data");
			// For example, pivot name Sales gives /integrator/<stepType>/sales.
			outputPath = "/integrator/" + stepType + "/" + pivotName.toLowerCase();
			job.getSparkEngine().writeDataFrame(this, df_target, true, outputPath,0);
			updateHiveMeta();
			dbLogInfo("Data frame output: " + outputPath);

			return MaestroState.COMPLETE;				
		}
		catch(Exception e) {
			e.printStackTrace();
			dbLogError(e);
		}
		
		return MaestroState.FAILED;
	}
	
	
	@Override
	public boolean runCleanup() {
		try {			
			return outputMeta.cleanDatabaseObjects(this);
		}
		catch(Exception e) {
			dbLogError(e);
		}
		return false;
	}
	
	/**
	 * For the SYNAPSE job type the row cap is written as TOP n, and for other job types as LIMIT
	 * n; in both cases n is maxColumns+10 and rows are ordered by the pivot expression.
	 */
	String getKeyListQuery() {
		String expression = getColumnExpression(pivotColumn);			

		if(job.jobType  == JobTypes.SYNAPSE)
			return "select distinct top " + (maxColumns+10) + " " + expression + " from " + srcMeta1.getTablePath() + " order by " + expression;
		else
			return "select distinct " + expression + " from " + srcMeta1.getTablePath() + " order by " + expression + " limit " + (maxColumns+10);
	}
	
	// one case expression per distinct pivot value, beside the source columns
	String getSelectSQLTemp() {
		String pivotValueExpression = getColumnExpression(pivotValueColumn);
		String pivotColumnExpression = getColumnExpression(pivotColumn);
		String expressions = srcMeta1.getColumns_CSV_QUOTED();
		
		for(String val:pList) {
			// Single quotes in a value are doubled, so O'Brien becomes 'O''Brien'. Rows whose
			// pivot value differs get null in that column, because the case has no else.
			expressions+= ", \n" + "case when " + pivotColumnExpression + " = '" + val.replace("'", "''") +  "' then " + pivotValueExpression + " end as " + Helper.getProperAttributeName(pivotColumnPrefix + val);
		}
		
		String query = "select " + expressions + " from " + srcMeta1.tableOrViewName;
		
		return query;
	}
	
	
	/**
	 * Each pivoted column's name replaces $COLUMN in the aggregate template, so sum($COLUMN)
	 * becomes sum(name) as name; a template without $COLUMN is used unchanged.
	 */
	String getSelectSQLTarget(String PIVOT_TABLE_TMP) {
		String query = "select " + KEY_COLUMNS;
		for(String val:pList) {
			query+= "\n" + ", " + aggregateFunction.replace("$COLUMN",Helper.getProperAttributeName(pivotColumnPrefix + val)) + " as " + Helper.getProperAttributeName(pivotColumnPrefix + val);
		}
		
		query+=" from " + PIVOT_TABLE_TMP + " group by " + KEY_COLUMNS;
		
		return query;
	}
		
	/**
	 * A name found among the source columns is quoted by the source meta; any other text passes
	 * through as an SQL expression.
	 */
	String getColumnExpression(String columnName) {
		String expression = "";		
		if(srcMeta1.columnExists(columnName)) {
			expression = srcMeta1.quote(columnName);
		}
		else {
			expression = columnName;
		}
		
		return expression;
	}
	
	
	/**
	 * Any exception is swallowed, so a metadata update failure does not change the COMPLETE result
	 * that executeDerivative returns afterwards.
	 */
	void updateHiveMeta() {
		try {
			AgentArg arg = new AgentArg();
			arg.addArg("fileFormat","Parquet");
			arg.addArg("objectPath",outputPath);
			
			if(arg.isValue("fileFormat", "Parquet")) {
				job.getSparkEngine().updateThriftMeta(this,arg, arg.getString("objectPath"));
			}
		}
		catch(Exception e) {}
	}
}
