/*
 * Removes rows that repeat on the configured key columns from the single input table.
 * hasDuplicates first groups the input by the keys. If nothing repeats, the step reuses the input
 * table as its output and turns off cleanup. Otherwise it copies the input into a guid-named
 * table, builds a second table that adds an ELTM_ROW_INDEX column from expressionTemplate,
 * truncates the copy, refills it with only the rows whose index is 1, and drops the second table.
 */
package org.ixveria.engine.steps.general.core;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.w3c.dom.Element;

public class GeneralSQLDeDupe extends BaseStep {
	BaseMeta srcMeta1 = null;
	JdbcConnection jdbcConnection = null;
	String keyColumns = "";
	String sortExpression = "";
	String expressionTemplate = "";
	boolean isCleanup = true;
	String guidTable = "";
	
	public GeneralSQLDeDupe(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative() {
		keyColumns = getValue("keyColumns", stepDetailElement);
		sortExpression = getValue("sortExpression", stepDetailElement);
		expressionTemplate = getValue("expressionTemplate", stepDetailElement);
		return true;
	}

	@Override
	public MaestroState executeDerivative() {
		try {
			jdbcConnection = getMppConnection();

			outputMeta.catalogName = jdbcConnection.mppCatalog;
			outputMeta.schemaName = jdbcConnection.mppSchema;
			outputMeta.tableOrViewName = getGuidName();
			// A second getGuidName call names the scratch table that holds the row index; it is
			// passed to getTablePath in place of the output table name.
			guidTable = getGuidName();

			jdbcConnection.connect(this, outputMeta.catalogName);

			srcMeta1 = getInputMeta1();

			if (srcMeta1 == null) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}

			if (srcMeta1.isEmpty()) {
				dbLogError("Source inputs are empty..");
				return MaestroState.FAILED;
			}


			boolean state = false;
			if(hasDuplicates()==false) {
				// simply stand-by
				outputMeta.catalogName = srcMeta1.catalogName;
				outputMeta.schemaName = srcMeta1.schemaName;
				outputMeta.tableOrViewName = srcMeta1.tableOrViewName;
				dbLogInfo("Standby Catalog: " + outputMeta.catalogName + ", Schema: " + outputMeta.schemaName + ", Table: " + outputMeta.tableOrViewName);
				// The output now points at the input table, so cleanup is turned off to keep
				// runCleanup from acting on the upstream step's table.
				isCleanup = false;
				state = true;
			}else {
				// 1- Create output table
				String outTableCtas = job.jobVariables.getVariableValue("$QUERY_CTAS")
						.replace("$COLUMNS",outputMeta.quote(outputMeta.columnsList.get(0).columnName))
						.replace("$TARGET", outputMeta.getTablePath())
						.replace("$SELECT_QUERY","select * from " + srcMeta1.getTablePath());
				
				// $KEY_COLUMNS gets the quoted key list and $ORDER_COLUMNS the raw sortExpression,
				// and the expression's result is stored as ELTM_ROW_INDEX.
				String guidCtas = job.jobVariables.getVariableValue("$QUERY_CTAS")
						.replace("$COLUMNS",outputMeta.quote(outputMeta.columnsList.get(0).columnName))
						.replace("$TARGET", outputMeta.getTablePath(guidTable))
						.replace("$SELECT_QUERY","SELECT " + outputMeta.getColumns_CSV_QUOTED() + ", " + expressionTemplate.replace("$KEY_COLUMNS", outputMeta.quote_flat(keyColumns, ","))
								.replace("$ORDER_COLUMNS", sortExpression) + " AS ELTM_ROW_INDEX from " + outputMeta.getTablePath());
				
				jdbcConnection.executeQuery(this, outputMeta, outTableCtas);
				jdbcConnection.executeQuery(this, outputMeta.catalogName, guidCtas);
				// The output copy is emptied and then refilled from the scratch table, so it keeps
				// the column layout created by the first CTAS.
				jdbcConnection.runTruncate(outputMeta);
				// Only rows with ELTM_ROW_INDEX=1 survive, so expressionTemplate must give 1 to
				// exactly one row per key. Example: key id with rows 1, 1, 2 indexed 1, 2, 1 keeps
				// one id-1 row and the id-2 row.
				jdbcConnection.executeQuery(this, outputMeta, "INSERT INTO " + outputMeta.getTablePath() + "(" + outputMeta.getColumns_CSV_QUOTED() + ") SELECT " + outputMeta.getColumns_CSV_QUOTED() + " FROM " + outputMeta.getTablePath(guidTable) + " WHERE ELTM_ROW_INDEX=1");

				// 2- Clean guidTable
				jdbcConnection.dropTable(this, outputMeta.getTablePath(guidTable));
				isCleanup = true;
				outputMeta.objectType = MetaTypes.TEMP_TABLE;
				state = true;
			}

			if (state) {
				return MaestroState.COMPLETE;
			}

		} catch (Exception e) {
			e.printStackTrace();
			dbLogError(e);
		} finally {
			Helper.unlock(jdbcConnection);
		}

		return MaestroState.FAILED;
	}

	@Override
	public boolean runCleanup() {
		// isCleanup is false only after the standby branch, where the output is the input's own
		// table.
		if(isCleanup==false) {
			return true;
		}
		
		try {
			outputMeta.cleanDatabaseObjects(this);
		} catch (Exception e) {
			dbLogError(e);
		}
		return true;
	}
	
	/**
	 * Builds a SELECT DISTINCT copy of the input over all its aliased columns through $QUERY_CTAS,
	 * putting the meta-tagged sort columns, or else the first column, in $COLUMNS.
	 */
	void dedupe() throws Exception {
		String SELECT_QUERY = "";
		SELECT_QUERY = "SELECT DISTINCT " + srcMeta1.getSelectQueryColumnsCSV_With_Alias_Expression() + " FROM " + srcMeta1.getTablePath();
		outputMeta.objectType = MetaTypes.TEMP_TABLE;
		
		String ctas_sql = job.jobVariables.getVariableValue("$QUERY_CTAS")
				.replace("$TARGET", outputMeta.getTablePath())
				.replace("$SELECT_QUERY",SELECT_QUERY);

		String SORT_COLUMNS_CSV_QUOTED = outputMeta.getMetaTaggedSortColumns_QUOTED();
		if(SORT_COLUMNS_CSV_QUOTED.length()>0) {
			ctas_sql = job.jobVariables.getVariableValue("$QUERY_CTAS")
					.replace("$TARGET", outputMeta.getTablePath())
					.replace("$COLUMNS", SORT_COLUMNS_CSV_QUOTED)
					.replace("$SELECT_QUERY",SELECT_QUERY);
		}else {
			// set the first column as sort column
			ctas_sql = job.jobVariables.getVariableValue("$QUERY_CTAS")
					.replace("$TARGET", outputMeta.getTablePath())
					.replace("$COLUMNS", outputMeta.quote(outputMeta.columnsList.get(0).columnName))
					.replace("$SELECT_QUERY",SELECT_QUERY);
		}

		jdbcConnection.execute(ctas_sql);
	}

	boolean hasDuplicates() throws Exception {
		// keyColumns is a comma-separated list quoted by quote_flat and used both in the select
		// list and in the GROUP BY; the query is resolved with getVarData before it runs.
		String checkQuery = "SELECT COUNT(*) AS COUNTVAL, " + outputMeta.quote_flat(keyColumns, ",") + " FROM " + srcMeta1.getTablePath() + " GROUP BY " + outputMeta.quote_flat(keyColumns, ",") + " HAVING COUNT(*)>1";
		dbLogInfo("Checking Duplicates: " + checkQuery);
		
		// A null or empty result from getQueryTupleIgnore is taken to mean that no key occurs more
		// than once.
		if(Helper.isNullOrEmptyStr(jdbcConnection.getQueryTupleIgnore(srcMeta1.catalogName, getVarData(checkQuery)))) {
			dbLogInfo("No duplicates found");
			return false;
		}
		
		dbLogInfo("Duplicates found");
		return true;
	}

}
