/*
 * Performs a filtered, grouped aggregation as a Spark SQL step. initializeDerivative reads an
 * optional filter, an optional having clause and one AggregateExpression per aggregateOutputColumn
 * element from the step XML. executeDerivative folds these into one SELECT against the first
 * source's view and registers the result as a Spark view in outputMeta. runCleanup removes the
 * objects outputMeta holds.
 */
package org.ixveria.engine.steps.spark.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.AggregateExpression;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SparkFunction2  extends BaseStep {

	public SparkFunction2(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	String filterExpression;
	String havingExpression;
	/**
	 * List order sets both the SELECT column order and the GROUP BY order. Entries are only
	 * appended, so running initializeDerivative twice duplicates every column.
	 */
	List<AggregateExpression> expressions = new ArrayList<AggregateExpression>();

	@Override
	public boolean initializeDerivative() {
		try {
			this.filterExpression = getValue("filterExpression", stepDetailElement);
			this.havingExpression = getValue("havingExpression", stepDetailElement);
			// getElementsByTagName matches at any depth below stepDetailElement, not only direct
			// children.
			NodeList aggregateOutputColumnNodes = stepDetailElement.getElementsByTagName("aggregateOutputColumn");
			for (int i = 0; i < aggregateOutputColumnNodes.getLength(); i++) {
				Node currentNode = aggregateOutputColumnNodes.item(i);
				AggregateExpression expr = new AggregateExpression();
				expr.alias = (getValue("alias", currentNode));
				expr.aggregateExpression = (getValue("aggregateExpression", currentNode));
				expr.dataType = (getValue("dataType", currentNode));
				expr.isAggregate = (Helper.isTrue(getValue("isAggregate", currentNode)));
				expr.isGroupBy = (Helper.isTrue(getValue("isGroupBy", currentNode)));
				expressions.add(expr);
			}
			return true;
		}
		catch (Exception e) {
			// The stack trace is printed and false is returned. expressions keeps any columns
			// parsed before the error.
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public MaestroState executeDerivative() {
		try {
			if (isEmpty(srcMeta1)) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}

			Dataset<Row> df = job.getSparkEngine().runSQL(this, getSelectQuery(), "run function sql");
			outputMeta.df = df;
			outputMeta.tableOrViewName = job.getSparkEngine().runCreateView(this, df);
			outputMeta.objectType = MetaTypes.SPARK_VIEW;

			if (Helper.isDataPreviewMode) {
			}

			return MaestroState.COMPLETE;
		}
		catch (Exception e) {
			dbLogError(e);
			return MaestroState.FAILED;
		}

	}

	@Override
	public boolean runCleanup() {
		try {
			return outputMeta.cleanDatabaseObjects(this);
		}
		catch (Exception e) {
			dbLogError(e);
			return false;
		}
	}

	/**
	 * Builds the query by pieces. For example, filter A > 0, having SUM(B) > 10, and expressions
	 * REGION (group-by) and SUM(B) (aggregate) give SELECT <REGION select>, <SUM(B) select> FROM v
	 * WHERE A > 0 GROUP BY REGION HAVING SUM(B) > 10. Empty clauses are left out.
	 */
	String getSelectQuery() {

		String SELECT_COLUMNS = "";
		String WHERE = "";
		String GROUP = "";
		String HAVING = "";
		String SELECT_QUERY = "";

		if (!Helper.isNullOrEmptyStr(this.filterExpression)) {
			WHERE = "WHERE " + filterExpression;
		}

		if (!Helper.isNullOrEmptyStr(this.havingExpression)) {
			HAVING = "HAVING " + havingExpression;
		}

		for (AggregateExpression expr : expressions) {
			if (SELECT_COLUMNS.length() == 0) {
				SELECT_COLUMNS = expr.getSelectExpression(this);
			}
			else {
				SELECT_COLUMNS += ", " + expr.getSelectExpression(this);
			}

			if (expr.isGroupBy) {
				if (GROUP.length() == 0) {
					// GROUP BY repeats the raw aggregateExpression rather than its alias, since
					// Spark SQL evaluates GROUP BY against the source columns.
					GROUP = "GROUP BY " + expr.aggregateExpression;
				}
				else {
					GROUP += ", " + expr.aggregateExpression;
				}
			}

		}

		// With an empty expressions list, the column list is empty and the query reads SELECT
		// FROM followed by the view.
		SELECT_QUERY = "SELECT " + SELECT_COLUMNS + " FROM " + srcMeta1.tableOrViewName;

		if (!Helper.isNullOrEmptyStr(WHERE)) {
			SELECT_QUERY = SELECT_QUERY + " " + WHERE;
		}

		if (!Helper.isNullOrEmptyStr(GROUP)) {
			SELECT_QUERY = SELECT_QUERY + " " + GROUP;
		}

		if (!Helper.isNullOrEmptyStr(HAVING)) {
			SELECT_QUERY = SELECT_QUERY + " " + HAVING;
		}

		return SELECT_QUERY;
	}

}
