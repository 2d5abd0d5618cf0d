/*
 * Builds a list of input lines from one provider: the rows of an SQL query, the output lines of a
 * remote shell command, or the output files of an upstream step. Each line is bound to the
 * configured variables, then every configured action runs over all lines as a parallel group with
 * its own thread count. Empty provider input is settled by exitState and exitMessage before any
 * action runs. The step is COMPLETE only when every action group ends COMPLETE, and the JDBC
 * connection, if one was taken, is released in the finally block.
 */
package org.ixveria.engine.steps.common.global;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.SmartScriptLine;
import org.ixveria.engine.parallel.steps.ParallelGroupNode;
import org.ixveria.engine.parallel.steps.ParallelSmartScriptActionNode;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.messaging.metadata.SSHConnection;
import org.ixveria.messaging.metadata.ShellObject;
import org.ixveria.meta.connection.MaestroDataObject;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SmartScript extends BaseStep
{
	/**
	 * Provider flags are checked in the order SQL, shell, step; the first true one decides, and
	 * none true fails the step.
	 */
	public Boolean isProviderSQL = false;
	public Boolean isProviderShell = true;
	public Boolean isProviderStep = false;
	public String providerConnection = "";
	public String providerScript = "";
	public List<String> variables = new ArrayList<String>();
	/**
	 * Each action string is parsed by AgentArg and must carry a numeric threads argument.
	 */
	public List<String> actions = new ArrayList<String>();
	public List<SmartScriptLine> smartScriptLines = new ArrayList<SmartScriptLine>();
	
	/**
	 * Decides the result when the provider yields no input: SKIPPED or FAILED by name, and any
	 * other value also gives SKIPPED.
	 */
	public String exitState = "SKIPPED";
	public String exitMessage = "Warning!! No elements found, returning SKIPPED";

	public SmartScript(String step_type, int step_id, String step_name, Element step_element, Job job_input)
	{
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative() 
	{
		isProviderSQL = Helper.isTrue(getValue("isProviderSQL", stepDetailElement));
		isProviderShell = Helper.isTrue(getValue("isProviderShell", stepDetailElement));
		isProviderStep = Helper.isTrue(getValue("isProviderStep", stepDetailElement));	
		providerConnection = getValue("providerConnection", stepDetailElement); 
		providerScript = getValue("providerScript", stepDetailElement); 

		// Any exception while reading keeps the defaults above.
		try
		{
			this.exitState = getValue("exitState", stepDetailElement);
			this.exitMessage = getValue("exitMessage", stepDetailElement);
		}
		catch(Exception e)
		{}
		
		
		// Each variables element adds the value of its variable child, in document order; actions
		// are collected the same way.
		NodeList variableNodes = stepDetailElement.getElementsByTagName("variables");
		for(int i = 0; i < variableNodes.getLength(); i++)
		{
			Node node = variableNodes.item(i);
			variables.add(getValue("variable", node)); 
		}
		
		NodeList actionNodes = stepDetailElement.getElementsByTagName("actions");
		for(int i = 0; i < actionNodes.getLength(); i++)
		{
			Node node = actionNodes.item(i);
			actions.add(getValue("action", node)); 
		}
		return true;
	}

	@Override
	public MaestroState executeDerivative()
	{
		JdbcConnection jc = null;
		// Cleared on each run so lines from an earlier execution are not processed again.
		smartScriptLines.clear();

		try 
		{
			if(isProviderSQL == true)
			{
				//-- Get JDBC Connection
				jc = PG.jdbcConnectionManager.getJdbcConnection(providerConnection);
				
				this.dbLogInfo("Initializing Array: SQL");
				int rowCount = 0;
				// Each string returned by the provider query becomes one input line.
				List<String> sqlScriptList =  jc.getQueryTupleList("default", this.getVarData(providerScript));
				for(String line : sqlScriptList)
				{
					this.info("Initializing: " + line);
					SmartScriptLine smartScriptLine = new SmartScriptLine(line);
					smartScriptLine.initVariables(variables, this);
					smartScriptLines.add(smartScriptLine);
					rowCount++;
				}
				
				// Worked case: a query returning no rows with exitState FAILED logs the exit
				// message and returns FAILED without running any action.
				if(rowCount == 0)
				{
					this.dbLogError("Input data is either empty or not found");
					if(Helper.match(this.exitState, "SKIPPED") == true)
					{
						this.dbLogError(this.exitMessage);
						return MaestroState.SKIPPED;
					}
					else if(Helper.match(this.exitState, "FAILED") == true)
					{
						this.dbLogError(this.exitMessage);
						return MaestroState.FAILED;
					}
					else
					{
						this.dbLogError("Exiting with status SKIPPED");
						return MaestroState.SKIPPED;
					}
					
					
				}
			}
			else if(isProviderShell == true)
			{
				this.dbLogInfo("Initializing Array: SHELL");
				SSHConnection ssh = Helper.getSSHConnection(providerConnection);					
				// A non-zero exit status is treated like empty input and follows the same
				// exitState rules; on exit 0 each output line becomes one input line.
				ShellObject shellObject = ssh.execShell(this, this.getVarData(providerScript), false);

				this.dbLogInfo("Running: " + this.getVarData(providerScript));
				if(shellObject.exitStatus != 0)
				{
					this.dbLogError("Input data is either empty or not found");
					if(Helper.match(this.exitState, "SKIPPED") == true)
					{
						this.dbLogError(this.exitMessage);
						return MaestroState.SKIPPED;
					}
					else if(Helper.match(this.exitState, "FAILED") == true)
					{
						this.dbLogError(this.exitMessage);
						return MaestroState.FAILED;
					}
					else
					{
						this.dbLogError("Exiting with status SKIPPED");
						return MaestroState.SKIPPED;
					}
				}
				
				for(String line : shellObject.outputList)
				{
					this.info("Initializing: " + line);
					SmartScriptLine smartScriptLine = new SmartScriptLine(line);
					smartScriptLine.initVariables(variables, this);
					smartScriptLines.add(smartScriptLine);
				}
			}
			else if(this.isProviderStep == true)
			{
				// The provider step is two sources up, reached by taking the first source twice.
				BaseStep sourceBaseStep = this.getSourceStep1().getSourceStep1();
				
					
				// An Sftp source gives local File objects, so their absolute paths are used; the
				// other accepted step types give data objects whose PATH is used.
				if(sourceBaseStep instanceof Sftp)
				{
					Sftp sourceStep = (Sftp) sourceBaseStep;
					List<File> fileList = sourceStep.getSftpOutputFiles();
					for(File f : fileList)
					{
						this.info("Initializing: " + f.getAbsolutePath());
						SmartScriptLine smartScriptLine = new SmartScriptLine(f.getAbsolutePath());
						smartScriptLine.initVariables(variables, this);
						smartScriptLines.add(smartScriptLine);
					}
				}
				else if(sourceBaseStep instanceof FileScanner)
				{
					FileScanner sourceStep = (FileScanner) sourceBaseStep;
					List<MaestroDataObject> mdoList = sourceStep.getOutputFiles();
					for(MaestroDataObject mdo : mdoList)
					{
						this.info("Initializing: " + mdo.PATH);
						SmartScriptLine smartScriptLine = new SmartScriptLine(mdo.PATH);
						smartScriptLine.initVariables(variables, this);
						smartScriptLines.add(smartScriptLine);
					}
				}
				else if(sourceBaseStep instanceof WriteFile)
				{
					WriteFile sourceStep = (WriteFile) sourceBaseStep;
					List<MaestroDataObject> mdoList = sourceStep.getOutputFiles();
					for(MaestroDataObject mdo : mdoList)
					{
						this.info("Initializing: " + mdo.PATH);
						SmartScriptLine smartScriptLine = new SmartScriptLine(mdo.PATH);
						smartScriptLine.initVariables(variables, this);
						smartScriptLines.add(smartScriptLine);
					}
				}
				else if(sourceBaseStep instanceof PullFile)
				{
					PullFile sourceStep = (PullFile) sourceBaseStep;
					List<MaestroDataObject> mdoList = sourceStep.getOutputFiles();
					for(MaestroDataObject mdo : mdoList)
					{
						this.info("Initializing: " + mdo.PATH);
						SmartScriptLine smartScriptLine = new SmartScriptLine(mdo.PATH);
						smartScriptLine.initVariables(variables, this);
						smartScriptLines.add(smartScriptLine);
					}
				}
				else if(sourceBaseStep instanceof RemoteFileScanner)
				{
					RemoteFileScanner sourceStep = (RemoteFileScanner) sourceBaseStep;
					List<MaestroDataObject> mdoList = sourceStep.getOutputFiles();
					for(MaestroDataObject mdo : mdoList)
					{
						this.info("Initializing: " + mdo.PATH);
						SmartScriptLine smartScriptLine = new SmartScriptLine(mdo.PATH);
						smartScriptLine.initVariables(variables, this);
						smartScriptLines.add(smartScriptLine);
					}
				}
				else
				{
					this.dbLogInfo("Initializing Array: INTERNAL");
					this.dbLogError("This feature is currently not supported");
					return MaestroState.FAILED;
				}
			}
			else
			{
				this.dbLogError("Unknown feature");
				return MaestroState.FAILED;
			}
		
			
			
			// Actions run one after another; each builds its own group over all lines, with one
			// node per line labelled by its line item.
			MaestroState actionStateResult = MaestroState.COMPLETE;
			for(int i = 0; i < actions.size(); i++)
			{
				String group_name = "Action [" + i + "]";
				AgentArg arg = new AgentArg( actions.get(i));
				// A missing or non-numeric threads value throws here and ends in the catch below.
				int threads = Integer.parseInt(arg.getArgValue("threads"));
				
				this.dbLogInfo("Initializing Action Group: " + group_name + ", Threads: " + threads);
				ParallelGroupNode actionGroup = new ParallelGroupNode(threads);
	
				for(SmartScriptLine smartScriptLine : smartScriptLines)
				{
					ParallelSmartScriptActionNode actionGroupNode = new ParallelSmartScriptActionNode(this, group_name + ", Item [" + smartScriptLine.LINEITEM + "]", actions.get(i), smartScriptLine);
					actionGroup.addNodeStart(actionGroupNode);
				}
				
				MaestroState actionState = actionGroup.getExitStatus();
				// Any group not ending COMPLETE makes the overall result FAILED, but the remaining
				// action groups still run.
				if(actionState != MaestroState.COMPLETE)
				{
					actionStateResult = MaestroState.FAILED;
				}
				this.dbLogInfo("Action Group Exit State [" + group_name + "]: " + actionState.toString());
			}
			
			return actionStateResult;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			this.dbLogError(e);
			
			// An exception before any line was built gives SKIPPED; one after that gives FAILED
			// through the return after the finally block.
			if(smartScriptLines.size() == 0)
			{
				this.dbLogError("Scanner could not find required elements, SKIPPING");
				return MaestroState.SKIPPED;
			}
		} 
		finally
		{
			// Runs on every path; jc is null unless the SQL provider was used.
			Helper.unlock(jc);
		}
		return MaestroState.FAILED;
	}

	@Override
	public boolean runCleanup() 
	{
		return true;
	}
}
