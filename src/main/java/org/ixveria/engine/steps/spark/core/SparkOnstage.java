/*
 * Configures a stage step from the step's XML detail element: connection, catalog, schema, table,
 * query template, encloser and a list of where conditions, with one thread counted per condition.
 * Execution only works out whether the $B64EXPRESSION variable resolves to something other than
 * its own name, logs that as the encoding flag and returns FAILED. getQuery builds a select over
 * the enclosed schema and table, using transitMeta's aliased column list and at most one
 * condition.
 */
package org.ixveria.engine.steps.spark.core;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Helper;
import org.ixveria.util.JdbcDataOutputConverter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SparkOnstage extends BaseStep {
		
	String queryTemplate;
	int maxThreads;	
	public String connectionName = "";
	public String catalogName = "";
	public String schemaName = "";
	public String tableName = "";
	List<String> whereCondition = null;
	int threadSize = 1;
	
	String encloser = "\"";
	
	public List<JdbcDataOutputConverter> converterList = null;

	public boolean isEncodedData = false;
	public AgentArg agentArg = null;
	
	String firstGuid = null;
	
	public SparkOnstage(String step_type,int step_id,String step_name,Element step_element,Job job_input) {
		super(step_type,step_id,step_name,step_element,job_input);
	}
	
	@Override
	public boolean initializeDerivative() {
		try {
			converterList = new ArrayList<JdbcDataOutputConverter>();
			whereCondition = new ArrayList<String>();

			connectionName = getValue("connectionName",stepDetailElement);
			catalogName = getValue("catalogName",stepDetailElement);
			schemaName = getValue("schemaName",stepDetailElement);
			tableName = getValue("tableName",stepDetailElement);
			queryTemplate = getValue("queryTemplate",stepDetailElement);
			encloser = getValue("encloser",stepDetailElement);
			
			// Each whereCondition element adds its child condition value, in document order; with
			// no such elements the list stays empty and threadSize stays 1.
			NodeList whereConditionNodes = stepDetailElement.getElementsByTagName("whereCondition");
			for (int i = 0; i < whereConditionNodes.getLength(); i++)
			{
				Node node = whereConditionNodes.item(i);
				whereCondition.add(getValue("condition",node));
			}
			
			// one thread per where condition, at least one
			if(whereCondition.size()<=1)
				threadSize = 1;
			else
				threadSize = whereCondition.size();
			
			// The agentArg setting from the detail element is parsed here; any exception in this
			// method is logged and turns into a false result.
			agentArg = new AgentArg(getValue("agentArg",stepDetailElement));
						
			return true;
		}
		catch(Exception e) {
			e.printStackTrace();
			dbLogError(e);
		}
		
		return false;
	}

	@Override
	public MaestroState executeDerivative() {
		try {
			// isEncodedData is false only when Helper.match pairs the variable's data with the
			// literal name $B64EXPRESSION; any other value sets it true.
			if(Helper.match("$B64EXPRESSION",getVarData("$B64EXPRESSION")))
				isEncodedData = false;
			else
				isEncodedData = true;
			
			dbLogInfo("ELTMaestro Internal Encoding Support: " + isEncodedData);
			
			return MaestroState.FAILED;
		}
		catch(Exception e) {
			e.printStackTrace();
			try {
				dbLogError(e);
			}
			catch(Exception e1) {}
		}
		
		return MaestroState.FAILED;
	}
	
	@Override
	public boolean runCleanup() {
		try {
			
			if(stepState == MaestroState.COMPLETE) {
			}
		}
		catch(Exception e) {
		}
		
		return true;
	}
	
	/**
	 * A null or empty condition gives no where clause; with the encloser " and condition x > 1,
	 * the result is select <columns> from "schema"."table" where x > 1.
	 */
	String getQuery(String condition) {
		String where = "";
		if(Helper.isNullOrEmptyStr(condition))
			where="";
		else
			where = " where " + condition;
			
		return "select " + transitMeta.getSelectQueryColumnsCSV_With_Alias_Expression() + " from " + quote(schemaName) + "." + quote(tableName) + where;
	}
	
	/**
	 * Wraps the text in the configured encloser on both sides without altering the text itself.
	 */
	String quote(String str) {
		return encloser + str + encloser;
	}
}
