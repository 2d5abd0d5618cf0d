/*
 * Runs a semicolon-separated SQL script, after variable resolution, against a named JDBC
 * connection one statement at a time. Each statement logs its warnings and then either a sample of
 * its result set or its update count. The first exception stops the run and returns FAILED with
 * the failing statement logged, and the connection is unlocked in the finally block.
 */
package org.ixveria.engine.steps.common.global;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

public class SqlScript extends BaseStep
{
	private String connectionId = "";
	private String sqlScript = "";

	List<String> sqlScripts = new ArrayList<String>();
	String currentQuery = "";
	
	public SqlScript(String step_type, int step_id, String step_name, Element step_element, Job job_input)
	{
		super(step_type, step_id, step_name, step_element, job_input);
		
	}

	@Override
	public boolean initializeDerivative() 
	{
		connectionId = getValue("connectionId", stepDetailElement); // connection name
		sqlScript = getValue("sqlScript", stepDetailElement); // sql script

		return true;
	}

	@SuppressWarnings("resource")
	@Override
	public MaestroState executeDerivative()
	{
		sqlScript = getVarData(sqlScript);
		sqlScripts.clear();
		
		JdbcConnection jdbcConnection = null;

		try 
		{
			jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection(connectionId);			
			
			// Fragments whose trimmed length is 5 or less are dropped: for "SELECT 1; ; END" only
			// "SELECT 1" remains.
			String []scripts = sqlScript.split(";");
			for(String str : scripts)
			{
				if(str.trim().length() > 5)
				{
					sqlScripts.add(str.trim());						
				}
			}
			
			// An empty list is only logged; no statement runs and the step still returns COMPLETE.
			if(sqlScripts.size() == 0)
			{
				this.dbLogError("Invalid SQL...");
			}

			//-- Run each SQL
			for(String query : sqlScripts)
			{
				// Kept in a field so the catch can log the statement that failed.
				currentQuery = query;
				PreparedStatement ps = jdbcConnection.getPreparedStatement(jdbcConnection.mppCatalog, query);
				
				boolean isResultAvailable = ps.execute();
				//--- SHOW WARNINGS BEFORE CLOSING STATEMENT
				SQLWarning warningToLog = ps.getWarnings();
				while (warningToLog != null)
				{
					this.info(warningToLog.getMessage());
				    warningToLog = warningToLog.getNextWarning();
				}

				// A statement with a result set logs a sample requested with a limit of 10;
				// otherwise its update count is logged.
				if(isResultAvailable == true)
				{
					String queryResult = jdbcConnection.getQueryResultSample(ps.getResultSet(), 10L);
					this.dbLogInfo("Query:\n" + query + "\n\n" + "Result:\n" + queryResult);
					Helper.dispose(ps.getResultSet());
				}
				else
				{
					long rows = ps.getUpdateCount();
					this.dbLogInfoSQL(rows, query);
				}
				Helper.dispose(ps);	
			}
			return MaestroState.COMPLETE;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.dbLogError(e);
			this.dbLogError(currentQuery, e);
			return MaestroState.FAILED;
		}
		finally
		{
			if(jdbcConnection != null)
			{
				Helper.unlock(jdbcConnection);
			}
		}
	}
	
	/**
	 * A no-op for this step.
	 */
	@Override
	public void runSpyChild(File f)
	{}

	@Override
	public boolean runCleanup() 
	{
		return true;
	}
}
