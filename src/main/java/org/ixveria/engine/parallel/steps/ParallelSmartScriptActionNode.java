/*
 * Runs one smart-script action as a parallel node. The action text is parsed into arguments, and
 * execute picks the SSH or SQL path from the isSSH and isSQL flags. Either path resolves the
 * script text through the line's variable package and then the step's variables, runs it on the
 * named connection, and maps the outcome to COMPLETE or FAILED.
 */
package org.ixveria.engine.parallel.steps;

import java.io.File;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.SmartScriptLine;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.messaging.metadata.SSHConnection;
import org.ixveria.messaging.metadata.ShellObject;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class ParallelSmartScriptActionNode extends ParallelNode 
{
	File file = null;
	int max_console = 100;
	AgentArg arg = null;
	SmartScriptLine smartScriptLine = null;
	
	public ParallelSmartScriptActionNode(BaseStep base_step, String alias_name, String action_data, SmartScriptLine smart_script_line)
	{
		super(base_step, alias_name);
		
		// The parsed arguments are read by key in execute: isSSH, isSQL, script and connection.
		this.arg = new AgentArg(action_data);
		this.smartScriptLine = smart_script_line;
	}
	
	@Override
	public MaestroState execute() 
	{
		JdbcConnection jc = null;
		
		try
		{
			// isSSH is tested first, so an action with both flags set runs as a shell script.
			if(Helper.isTrue(this.arg.getArgValue("isSSH")))
			{
				// Execute SSH Script
				String script_data = this.smartScriptLine.varPackage.getVarData(this.arg.getArgValue("script"));
				// Step variables are applied after the package variables, so a package value may
				// itself hold step variables.
				script_data = this.step.getVarData(script_data);
				
				// These connection names run the script on this machine instead of over SSH; a
				// non-zero exit status throws, and the node reports FAILED.
				if(Helper.match(this.arg.getArgValue("connection"), "MAESTRO_LOCAL") || Helper.match(this.arg.getArgValue("connection"), "LOCAL_MAESTRO") || Helper.match(this.arg.getArgValue("connection"), "LOCAL") || Helper.match(this.arg.getArgValue("connection"), "LOCALHOST") || Helper.match(this.arg.getArgValue("connection"), "SELF") || Helper.match(this.arg.getArgValue("connection"), "LOCAL_SERVER"))
				{
					Helper.executeLocalShellGetOutput(script_data);
					return MaestroState.COMPLETE;
				}
				else
				{
					SSHConnection ssh = Helper.getSSHConnection(this.arg.getArgValue("connection"));
					ShellObject shellObject = ssh.execShell(null, script_data, true);
					
					info(this.arg.getArgValue("connection") + ": " + script_data);
				
					// A remote non-zero exit is reported through the log and FAILED instead of an
					// exception.
					if(shellObject.exitStatus != 0)
					{	
						dbLogError("Error running shell script:\n" + script_data);			
						shellObject.printError();
						return MaestroState.FAILED;
					}
					
					return MaestroState.COMPLETE;
				}
			}
			else if(Helper.isTrue(this.arg.getArgValue("isSQL")))
			{
				// Execute SQL Script
				jc = PG.jdbcConnectionManager.getJdbcConnection(this.arg.getArgValue("connection"));
				
				String script_data = this.smartScriptLine.varPackage.getVarData(this.arg.getArgValue("script"));
				script_data = this.step.getVarData(script_data);
				
				info(this.arg.getArgValue("connection") + ": " + script_data);
				// Any exception from the connection lookup or the statement is caught below and
				// turns into FAILED.
				jc.execute(script_data);
				
				return MaestroState.COMPLETE;
			}
			else
			{
				dbLogError("Unknown action");
				return MaestroState.FAILED;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return MaestroState.FAILED;
		}
		finally
		{
			// Runs on every return path; jc is still null on the SSH and unknown-action paths.
			Helper.unlock(jc);
		}
	}
}
