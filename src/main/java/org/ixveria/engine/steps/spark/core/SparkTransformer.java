/*
 * Maps source columns onto the output column list in Spark. Execution returns COMPLETE without
 * doing anything when the first source step is a JdbcSource or the source meta is empty. When the
 * target is a SparkDataFrame it adds a transaction-id column and remembers the target. With direct
 * mapping the output reuses the source's view, object type and data frame; otherwise
 * getSelectQuery builds a select from the linker list, and its result becomes a new Spark view
 * that runCleanup later drops. push shares one column list between this step and its target and
 * adds identity linkers.
 */
package org.ixveria.engine.steps.spark.core;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.engine.metadata.TransformerLinker;
import org.ixveria.engine.steps.pipeline.core.JdbcSource;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;

public class SparkTransformer extends BaseStep {
	public SparkTransformer(String step_type,int step_id,String step_name,Element step_element,Job job_input) {
		super(step_type,step_id,step_name,step_element,job_input);
	}

	@Override
	public boolean initializeDerivative() {
		return true;
	}
	/**
	 * Decides whether runCleanup drops the output objects; it is false after direct mapping, where
	 * the output carries the source's view name.
	 */
	boolean isCleanup = true;
	/**
	 * Non-null only when the target is a SparkDataFrame and the column check before it succeeded;
	 * getSelectQuery uses it to fill the transaction-id column.
	 */
	SparkDataFrame sdf = null;
	@Override
	public MaestroState executeDerivative() {
		if(getSourceStep1() instanceof JdbcSource) {
			return MaestroState.COMPLETE;
		}
		
		if(isEmpty(srcMeta1)) {
			return MaestroState.COMPLETE;
		}
		
		try {
			// data frame targets carry a transaction id column
			if(getTargetStep() instanceof SparkDataFrame) {
				// The column is added only when absent, so an existing one is not added twice.
				if(!outputMeta.columnExists(Helper.ELTM_TXID))
					outputMeta.addColum(Helper.ELTM_TXID,"Long");

				sdf = (SparkDataFrame)getTargetStep();
			}
		}
		catch(Exception e) {}
		
		if(isDirectMapping())
		{
			outputMeta.tableOrViewName = srcMeta1.tableOrViewName;
			outputMeta.objectType = srcMeta1.objectType;
			outputMeta.df = srcMeta1.df;
			
			dbLogInfo("Spark Object Type: " + outputMeta.objectType.toString() + ", Name: " + outputMeta.tableOrViewName);
			isCleanup = false;
			return MaestroState.COMPLETE;
		}
		
		dbLogInfo("Generating mapping query..");
		
		try {
			// A temporary name is set first and then replaced by the name that runCreateView
			// returns.
			outputMeta.tableOrViewName = getTempTableGuid();
			
			outputMeta.objectType = MetaTypes.SPARK_VIEW;
			isCleanup = true;
			
			outputMeta.df =  job.getSparkEngine().runSQL(this,getSelectQuery(),"mapper adjustment");			
			outputMeta.tableOrViewName = job.getSparkEngine().runCreateView(this,outputMeta.df);
			
			return MaestroState.COMPLETE;
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		return MaestroState.FAILED;
	}
	
	@Override
	public boolean runCleanup() {
		if(isCleanup)
		{
			try {
				return outputMeta.cleanDatabaseObjects(this);
			}
			catch(Exception e) {
				dbLogError(e);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * For each output column, the linked source column is selected under the output name. An
	 * unlinked column becomes a typed null. For example, id linked to src_id and an unlinked
	 * string note give SELECT "src_id" AS "id", cast(null as string) AS "note" FROM <source view>,
	 * with names quoted by outputMeta.
	 */
	String getSelectQuery() {
		String SELECT_QUERY = "SELECT ";
		for(int i=0;i<outputMeta.columnsList.size();i++) {

			Column tgtColumn = outputMeta.columnsList.get(i);
			
			String srcColumnName = Helper.getSourceColumnName(linkerList,tgtColumn.columnName);
			String asQuery = "";
			if(Helper.isNullOrEmptyStr(srcColumnName)) {
				srcColumnName = "cast(null as " + tgtColumn.dataType + ")";
				
				// The match ignores case and uses contains, so any unlinked column whose name
				// includes the transaction-id name gets the batch run number.
				if(sdf!=null && tgtColumn.columnName.toUpperCase().contains(Helper.ELTM_TXID.toUpperCase()))
					srcColumnName = "cast($BATCH_RUN_NUMBER as " + tgtColumn.dataType + ")";
				
				asQuery = srcColumnName + " AS " + outputMeta.quote(tgtColumn.columnName);
			}
			else
				asQuery = outputMeta.quote(srcColumnName) + " AS " + outputMeta.quote(tgtColumn.columnName);
			
			if(i==0)
				SELECT_QUERY += asQuery ;
			else
				SELECT_QUERY+=", " + asQuery;
		}
		
		SELECT_QUERY+= " FROM " + srcMeta1.tableOrViewName;
			
		// getVarData resolves variables such as $BATCH_RUN_NUMBER in the finished query text.
		return getVarData(SELECT_QUERY);
	}
	
	/**
	 * Adds one same-name linker per input column to any linkers already present, without clearing
	 * them first.
	 */
	public void resetLinkers() {
		    if (this.linkerList == null)
		      this.linkerList = new ArrayList<TransformerLinker>();

		    for (Column c : this.inputMeta.columnsList) {
		      this.linkerList.add(new TransformerLinker(c.columnName, c.columnName));
		    }
	}

	/**
	 * All six metas get the same list instance, so a change made through one of them shows in all.
	 */
	public void push(List<Column> columns)
	{
		this.inputMeta.columnsList = columns;
		this.transitMeta.columnsList = columns;
		this.outputMeta.columnsList = columns;
	    getTargetStep().inputMeta.columnsList = columns;
	    getTargetStep().transitMeta.columnsList = columns;
	    getTargetStep().outputMeta.columnsList = columns;

	    resetLinkers();
	}
}
