/*
 * Builds a grouped aggregation of the single input table and stores it as a temp table through a
 * CTAS statement on the MPP connection. initializeDerivative turns each aggregateColumn element
 * into an AggregateColumn. executeDerivative names the output after a guid in the connection's
 * catalog and schema, checks the input, and runs getQuery, which wraps getSelectQuery in the job's
 * $QUERY_CTAS template. runCleanup later passes the output to cleanDatabaseObjects.
 */
package org.ixveria.engine.steps.general.core;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.AggregateColumn;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GeneralSQLAggregate extends BaseStep{
	List<AggregateColumn> aggregateColumns = null;
	JdbcConnection jdbcConnection = null;
	BaseMeta srcMeta1 = null;

	
	public GeneralSQLAggregate(String step_type, int step_id,
			String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative() {
		if(aggregateColumns==null) {
			aggregateColumns = new ArrayList<>();
		}
		
		NodeList aggregateColumnNodes = stepDetailElement.getElementsByTagName("aggregateColumn");
		for(int i=0;i<aggregateColumnNodes.getLength();i++) {
			Node aggregateColumnNode = aggregateColumnNodes.item(i);
			// Columns keep document order, which fixes the order of both the SELECT list and the
			// GROUP BY list.
			AggregateColumn aggregateColumn = new AggregateColumn(
					getValue("inputColumnName",aggregateColumnNode),
					getValue("inputDataType",aggregateColumnNode),
					getValue("outputColumnName",aggregateColumnNode),
					getValue("outputDataType",aggregateColumnNode),
					Helper.isTrue(getValue("isAggregate",aggregateColumnNode)),
					getValue("aggregateName",aggregateColumnNode)
					);
			
			aggregateColumns.add(aggregateColumn);
		}
		return true;
	}

	@Override
	public MaestroState executeDerivative() {
		try {
			jdbcConnection = getMppConnection();
			
			// The output location must be set before getQuery runs, because the CTAS target comes
			// from outputMeta.getTablePath().
			outputMeta.catalogName = jdbcConnection.mppCatalog;
			outputMeta.schemaName = jdbcConnection.mppSchema;
			outputMeta.tableOrViewName = getGuidName();

			jdbcConnection.connect(this, outputMeta.catalogName);
		
			srcMeta1 = getInputMeta1();
			
			if(srcMeta1==null) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}
			
			if(srcMeta1.isEmpty()) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}
			
			dbLogInfo("Running: " + getQuery());
			boolean state = jdbcConnection.executeQuery(this, outputMeta, getQuery());
			// Marked as a temp table even when the query fails, so runCleanup still acts on
			// whatever was created.
			outputMeta.objectType = MetaTypes.TEMP_TABLE;
			
			if(state) {
				return MaestroState.COMPLETE;
			}
		
		}catch(Exception e) {
			e.printStackTrace();
			dbLogError(e);
		} finally {
			// Runs on every return path once the try has begun, early FAILED returns included, so
			// the connection is unlocked after each attempt.
			Helper.unlock(jdbcConnection);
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
	 * Example: a grouped column region and an aggregated column amount give SELECT <region
	 * part>,<amount part> FROM <source path> GROUP BY <region group part>.
	 */
	String getSelectQuery() {
		String selectQuery = "";
		String selectColumnsPart = "";
		String groupColumnsPart = "";
		
		int columnCounter = 0;
		int groupByCounter = 0;
		
		for(AggregateColumn aggregateColumn: aggregateColumns) {
			if(columnCounter==0) {
				selectColumnsPart = aggregateColumn.getSelectPartSqlQuote(outputMeta);
			}else {
				selectColumnsPart = selectColumnsPart + "," + aggregateColumn.getSelectPartSqlQuote(outputMeta);
			}
			
			String groupTuple = aggregateColumn.getGroupPartSqlQuote(outputMeta);
			// Columns that return no group part, such as aggregated ones, stay out of GROUP BY; if
			// none remain, the clause is left out.
			if(groupTuple!=null) {
				if(groupByCounter==0) {
					groupColumnsPart = groupTuple;
				}else {
					groupColumnsPart = groupColumnsPart + "," + groupTuple;
				}
				groupByCounter++;
			}
			
			columnCounter++;
		}
		
		selectQuery = "SELECT " + selectColumnsPart + " FROM " + srcMeta1.getTablePath();
		if(groupByCounter>0) {
			selectQuery = selectQuery + " GROUP BY " + groupColumnsPart;
		}
		
		return selectQuery;
	}
	
	/**
	 * The $TARGET, $SELECT_QUERY and $COLUMNS placeholders are replaced as plain text, and
	 * $COLUMNS gets the meta-tagged sort columns when any exist. An output with no columns makes
	 * the fallback's get(0) throw, which executeDerivative's catch turns into FAILED.
	 */
	String getQuery() {
		String SORT_COLUMNS_CSV_QUOTED = outputMeta.getMetaTaggedSortColumns_QUOTED();
		if(SORT_COLUMNS_CSV_QUOTED.length()>0) {
			return job.jobVariables.getVariableValue("$QUERY_CTAS")
				.replace("$TARGET", outputMeta.getTablePath())
				.replace("$SELECT_QUERY", getSelectQuery())
				.replace("$COLUMNS", SORT_COLUMNS_CSV_QUOTED);
		}else {
			// set the first column as sort column
			return job.jobVariables.getVariableValue("$QUERY_CTAS")
					.replace("$TARGET", outputMeta.getTablePath())
					.replace("$SELECT_QUERY", getSelectQuery())
					.replace("$COLUMNS", outputMeta.quote(outputMeta.columnsList.get(0).columnName));
		}
	}

}
