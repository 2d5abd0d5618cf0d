/*
 * Joins several upstream sources as one Spark SQL step. initializeDerivative reads the first
 * source alias, the joined aliases, the join conditions and the output columns from the step XML,
 * following the sample layout below. executeDerivative writes the query using those aliases,
 * replaces each alias with the view name of its source metadata, and runs it. The result is
 * persisted to disk and registered as a Spark view in outputMeta.
 */
package org.ixveria.engine.steps.spark.core;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.storage.StorageLevel;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.JoinConditionData;
import org.ixveria.engine.metadata.JoinOutputColumn;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SparkJoin extends BaseStep {

	public SparkJoin(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	/* *
	 * <Join>
	 <firstJoinSource>GNS_T1</firstJoinSource>
	 <joinSource>
	 <sourceAlias>GNS_T2</sourceAlias>
	 </joinSource>
	 <joinCondition>
	 <joinType>Inner Join</joinType>
	 <joinWith>GNS_T2</joinWith>
	 <joinExpression>GNS_T1.CUSTOMER_ID = GNS_T2.CUSTOMER_ID</joinExpression>
	 </joinCondition>
	 <joinOutputColumn>
	 <columnName>GNS_T1.COL1</columnName>
	 <dataType>Boolean</dataType>
	 <alias>COL1</alias>
	 </joinOutputColumn>
	 </Join>
	 * **/

	public String firstJoinSource = "";
	/**
	 * These lists stay null until initializeDerivative creates them. Each list is created only
	 * when it is null, so a second initialization appends to the existing entries.
	 */
	public List<String> joinSourceList = null;
	public List<JoinConditionData> joinConditionDataList = null;
	public List<JoinOutputColumn> joinOutputColumnList = null;
	String joinSelectQuery = "";

	@Override
	public boolean initializeDerivative() {
		try {

			if (joinSourceList == null) {
				joinSourceList = new ArrayList<String>();
			}

			if (joinConditionDataList == null) {
				joinConditionDataList = new ArrayList<JoinConditionData>();
			}

			if (joinOutputColumnList == null) {
				joinOutputColumnList = new ArrayList<JoinOutputColumn>();
			}

			firstJoinSource = getValue("firstJoinSource", stepDetailElement);

			NodeList joinSourceNodes = stepDetailElement.getElementsByTagName("joinSource");
			for (int i = 0; i < joinSourceNodes.getLength(); i++) {
				Node node = joinSourceNodes.item(i);
				joinSourceList.add(getValue("sourceAlias", node));
			}

			NodeList joinConditionNodes = stepDetailElement.getElementsByTagName("joinCondition");
			for (int i = 0; i < joinConditionNodes.getLength(); i++) {
				Node node = joinConditionNodes.item(i);
				JoinConditionData joinCondition = new JoinConditionData(getValue("joinType", node),
						getValue("joinWith", node), getValue("joinExpression", node));
				joinConditionDataList.add(joinCondition);
			}

			NodeList joinOutputColumnNodes = stepDetailElement.getElementsByTagName("joinOutputColumn");
			for (int i = 0; i < joinOutputColumnNodes.getLength(); i++) {
				Node node = joinOutputColumnNodes.item(i);
				JoinOutputColumn joinOutputColumn = new JoinOutputColumn(getValue("columnName", node), getValue("dataType", node),
						getValue("alias", node));
				joinOutputColumnList.add(joinOutputColumn);
			}

			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public MaestroState executeDerivative() {
		try {

			// The query is first written in terms of aliases. The loops below then swap each alias
			// for its real view name.
			joinSelectQuery = "SELECT " + getOutputSelect() + " FROM " + this.firstJoinSource + getConditionSQL();

			// The first source is given its own pass only when joinSourceList does not already
			// contain it, so each alias is rewritten once.
			if (!joinSourceList.contains(this.firstJoinSource)) {
				joinSelectQuery = replaceMetaVariable(this.firstJoinSource, joinSelectQuery);
			}

			for (String source : joinSourceList) {
				joinSelectQuery = replaceMetaVariable(source, joinSelectQuery);
			}

			Dataset<Row> df = job.getSparkEngine().runSQL(this, joinSelectQuery, "run join sql");
			// DISK_ONLY persistence keeps the join result on disk so that reads through the view
			// created next can reuse it.
			job.getSparkEngine().persist(this, df, StorageLevel.DISK_ONLY(), "results");
			outputMeta.df = df;
			outputMeta.tableOrViewName = job.getSparkEngine().runCreateView(this, df);
			outputMeta.objectType = MetaTypes.SPARK_VIEW;

			if (Helper.isDataPreviewMode) {
			}

			return MaestroState.COMPLETE;
		}
		catch (Exception e) {
			e.printStackTrace();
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
	 * Each condition is prefixed with a space and appended in list order after the FROM source.
	 * With no conditions, the result is an empty string.
	 */
	public String getConditionSQL() {
		String condition = "";
		for (JoinConditionData joinCondition : joinConditionDataList) {
			condition += " " + joinCondition.getJoinConditionSQL();
		}
		return condition;
	}

	/**
	 * Joins each column's Spark SQL with ", ". For example, two columns give <col1 sql>, <col2
	 * sql>, and an empty list gives an empty string.
	 */
	public String getOutputSelect() {
		String select = "";
		for (int i = 0; i < joinOutputColumnList.size(); i++) {
			if (i > 0) {
				select += ", " + joinOutputColumnList.get(i).getColumnSparkSQL();
				continue;
			}
			select = joinOutputColumnList.get(i).getColumnSparkSQL();
		}
		return select;
	}

	// Replaces a source alias in the query with the view name of that source's metadata
	public String replaceMetaVariable(String alias, String query) {
		// The regex rewrites alias. prefixes only where the alias is not preceded by a word
		// character or a dot. So GNS_T1.COL1 becomes <view>.COL1, while XGNS_T1.COL1 is left
		// alone. The plain replace then rewrites the bare alias, but only between two spaces, so
		// an alias at the very end of the query is kept.
		try {
			BaseMeta meta = getMetaData(alias);
			return query.replaceAll("(?<![\\w.])" + Pattern.quote(alias) + "\\.", Matcher.quoteReplacement(meta.tableOrViewName + ".")).replace(" " + alias + " ", " " + meta.tableOrViewName + " ");
		}
		catch (Exception e) {
			// If the metadata lookup or the rewrite throws, the query is returned unchanged after
			// printing the stack trace.
			e.printStackTrace();
		}

		return query;
	}

}
