package org.ixveria.engine.steps.spark.core;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.AggregateColumn;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Spark step that groups the input view by the configured aggregate columns and publishes the
 * result as a new view. The Spark twin of GeneralSQLAggregate.
 */
public class SparkAggregate extends BaseStep {

	public SparkAggregate(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	/**
	 * Filled in document order, which sets the order of both the SELECT list and the GROUP BY
	 * list.
	 */
	List<AggregateColumn> aggregateColumns = new ArrayList<AggregateColumn>();

	@Override
	public boolean initializeDerivative() {
		try {
			// getElementsByTagName searches all descendants, so nested aggregateColumn elements
			// are picked up as well.
			NodeList aggregateColumnNodes = stepDetailElement.getElementsByTagName("aggregateColumn");
			for (int i = 0; i < aggregateColumnNodes.getLength(); i++) {
				Node aggregateColumnNode = aggregateColumnNodes.item(i);
				// isAggregate counts only for "true", "yes", "y", "1", "on" or "t" in any case; a
				// missing or other value means false.
				AggregateColumn aggregateColumn = new AggregateColumn(
						getValue("inputColumnName", aggregateColumnNode),
						getValue("inputDataType", aggregateColumnNode),
						getValue("outputColumnName", aggregateColumnNode),
						getValue("outputDataType", aggregateColumnNode),
						Helper.isTrue(getValue("isAggregate", aggregateColumnNode)),
						getValue("aggregateName", aggregateColumnNode));
				aggregateColumns.add(aggregateColumn);
			}
			return true;
		}
		catch (Exception e) {
			// On failure the columns read so far stay in the list and the step reports false.
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public MaestroState executeDerivative() {
		try {
			// getSelectQuery reads srcMeta1.tableOrViewName, so a missing source fails the step
			// before any SQL runs.
			if (isEmpty(srcMeta1)) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}

			Dataset<Row> df = job.getSparkEngine().runSQL(this, getSelectQuery(), "run aggregate sql");
			// Both the frame and its view name are published, so later steps can use either one.
			outputMeta.df = df;
			outputMeta.tableOrViewName = job.getSparkEngine().runCreateView(this, df);
			outputMeta.objectType = MetaTypes.SPARK_VIEW;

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
	 * Aggregated columns stay out of GROUP BY. When no column is grouped the clause is left out,
	 * so the whole input folds into one row. For example, region and SUM(amt) as total give
	 * "SELECT `region` AS `region`,SUM(`amt`) AS `total` FROM v GROUP BY `region`".
	 */
	String getSelectQuery() {
		String selectColumnsPart = "";
		String groupColumnsPart = "";

		for (AggregateColumn aggregateColumn : aggregateColumns) {
			// The first column starts the list with no leading comma.
			if (selectColumnsPart.length() == 0) {
				selectColumnsPart = aggregateColumn.getSelectPartSqlQuote(outputMeta);
			}
			else {
				selectColumnsPart = selectColumnsPart + "," + aggregateColumn.getSelectPartSqlQuote(outputMeta);
			}

			// A null group part keeps the column out of GROUP BY; per the method comment, this is
			// how aggregated columns are left out.
			String groupTuple = aggregateColumn.getGroupPartSqlQuote(outputMeta);
			if (groupTuple != null) {
				if (groupColumnsPart.length() == 0) {
					groupColumnsPart = groupTuple;
				}
				else {
					groupColumnsPart = groupColumnsPart + "," + groupTuple;
				}
			}
		}

		// The source view name is inserted as it stands, without quoting.
		String selectQuery = "SELECT " + selectColumnsPart + " FROM " + srcMeta1.tableOrViewName;

		if (groupColumnsPart.length() > 0) {
			selectQuery = selectQuery + " GROUP BY " + groupColumnsPart;
		}

		return selectQuery;
	}

}
