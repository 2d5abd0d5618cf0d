/*
 * Polls a database until a query returns one of a configured set of values, or until a time limit
 * passes. initializeDerivative reads the step settings and splits the comma-separated match values
 * into a list. executeDerivative then loops, calling checkQueryState once per tick and sleeping
 * checkIntervalMinutes between ticks. checkQueryState reads every cell of the result as text and
 * sets the shared queryPositive flag on the first match, which executeDerivative reads to choose
 * COMPLETE.
 */
package org.ixveria.engine.steps.common.global;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

public class JdbcWatch extends BaseStep
{
	// attribute values
	private String connectionId = "";
	private String matchValues = "";
	/**
	 * Filled by initializeDerivative; checkQueryState compares each result cell against it.
	 */
	private List<String> matchValuesList = null;

	private String jdbcQuery = "";
	private int maxWaitMinutes = 120;
	private int checkIntervalMinutes = 15;
	private boolean successOnTimeout = false;
	/**
	 * Set by checkQueryState on a match and never cleared here, so once true it stays true for
	 * this instance.
	 */
	private boolean queryPositive = false;


	/*******************************************************************************************/
	// private variables
	long startMinute = 0;
	long currentMinute = 0;
	boolean timeOutOccured = false;
	long watchTickCounter = 1;
	String agent_id = null;
	String session_id = null;


	/*******************************************************************************************/
	// Constructor
	public JdbcWatch(String step_type, int step_id, String step_name, Element step_element, Job job_input)
	{
		super(step_type, step_id, step_name, step_element, job_input);
	}


	/*******************************************************************************************/
	// initialize derivative class
	public boolean initializeDerivative()
	{
		matchValuesList = new ArrayList<>();
		connectionId = getValue("connectionId",stepDetailElement);
		matchValues = getValueVar("matchValues",stepDetailElement);
		jdbcQuery = getValueVar("jdbcQuery",stepDetailElement);
		maxWaitMinutes = Integer.parseInt(getValue("maxWaitMinutes",stepDetailElement));
		checkIntervalMinutes = Integer.parseInt(getValue("checkIntervalMinutes",stepDetailElement));
		successOnTimeout = Helper.isTrue(getValue("successOnTimeout",stepDetailElement));


		// Example: "OK, DONE,," becomes [OK, DONE]; entries are trimmed and blank ones are
		// dropped.
		String [] split = matchValues.split(",");
		for (int i=0;i<split.length;i++)
		{
			String data = split[i].trim();
			if (data.length()>0)
			{
				matchValuesList.add(data);
			}
		}
		return true;
	}


	/****************************************************************************************/
	public MaestroState executeDerivative()
	{

		try
		{

			// first update the query with variable values
			jdbcQuery = getVarData(jdbcQuery);


			timeOutOccured = false;
			// Elapsed time is counted in epoch minutes from here. With maxWaitMinutes 120 and
			// checkIntervalMinutes 15, checks run at about 0, 15, ..., 120; 120 is not greater
			// than 120, so one more sleep and a check at 135 follow before the timeout is set.
			startMinute = Helper.getEpochMinutes();
			while (!timeOutOccured)
			{
				dbLogInfo("Watch Event Check: "+watchTickCounter);
				// A halt is seen only at the top of a tick, so a sleep already under way finishes
				// first.
				if (haltRequested) return MaestroState.TERMINATED;

				if (checkQueryState())
					break;

				currentMinute = Helper.getEpochMinutes();
				if ((currentMinute-startMinute)>maxWaitMinutes) 
				{
					timeOutOccured = true;
					break;
				}
				Helper.sleepMinutes(checkIntervalMinutes);
				watchTickCounter++;
			}

			// Timeout is tested before queryPositive, so leaving the loop by the timeout break
			// gives FAILED unless successOnTimeout is set.
			if (timeOutOccured) //we have a timeout
			{
				dbLogInfo("Timeout Occured");
				if (successOnTimeout)
				{
					dbLogInfo("Returning Success On Timeout");
					return MaestroState.COMPLETE;
				}
				else
					return MaestroState.FAILED;
			}
			// we have a positive event
			else if (queryPositive)
			{
				return MaestroState.COMPLETE;
			}
			else
			{
				dbLogInfo("Unknown State..FAILING");
				return MaestroState.FAILED;
			}

		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			dbLogError(ex);
			return MaestroState.FAILED;
		}


	}

	boolean checkQueryState()
	{
		JdbcConnection jdbcConnection = null;
		ResultSet rs =  null;
		String matchValue="";
		try
		{
			// The connection is looked up by id on every check and released in the finally block
			// together with the result set.
			jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection(connectionId);
			rs = jdbcConnection.getResultSet(jdbcQuery);
			int rowCount = 0;
			int columnCount = rs.getMetaData().getColumnCount();
			int columnTracker=0;
			while(rs.next())
			{
				for (columnTracker=0;columnTracker<columnCount;columnTracker++)
				{
					// JDBC columns are 1-based, hence the +1; the first cell found in
					// matchValuesList ends both loops.
					matchValue = rs.getString(columnTracker+1);

					if (Helper.listContains(matchValuesList, matchValue))
					{
						queryPositive=true;
						dbLogInfo("Found Value: ("+matchValue+") On Column: " + (columnTracker+1) + ", On Row: "+(rowCount+1));
						break;
					}
					// the counter advances per checked value; past the limit only the first column of each row is checked
					if (++rowCount>1000000 || queryPositive)
						break;
				}
				if (queryPositive)
					break;
			}
			PG.dispose(rs);

		}
		catch(Exception ex)
		{
			// A query error is only logged, and the flag is returned as it stood, so the watch
			// keeps ticking toward the timeout.
			dbLogError(ex);
		}
		finally
		{
			Helper.unlock(jdbcConnection,rs);
		}

		// return true/false
		return queryPositive;
	}


	/*******************************************************************************************/
	public boolean runCleanup()
	{
		return true;
	}



}
