/*
 * Derives named values for one input line by running one shell script per variable definition
 * through bash, with the line passed as the script's first positional argument. The first line
 * each script prints is stored in this line's own variable package. initVariables walks the
 * definitions in order and stops at the first script that fails or prints nothing.
 */
package org.ixveria.engine.metadata;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.messaging.metadata.AgentArg;

public class SmartScriptLine 
{
	public String LINEITEM="";
	public MaestroVariablePackage varPackage=null;
	
	public SmartScriptLine(String line_item)
	{
		LINEITEM=line_item;
		varPackage=new MaestroVariablePackage();
	}
	
	public boolean initVariables(List<String> smart_variable_list, BaseStep step)
	{
		try
		{
			for(String str:smart_variable_list)
			{
				AgentArg agentArg=new AgentArg(str);
				String var_name=agentArg.getArgValue("variableName");
				String var_value_script=agentArg.getArgValue("variableValueScript");
				// With bash -c, the word after the script becomes $0 and LINEITEM becomes $1, so
				// $COLUMN in a script stands for the whole line.
				var_value_script=var_value_script.replace("$COLUMN", "$1");
				ProcessBuilder processBuilder = new ProcessBuilder();
				processBuilder.command("bash", "-c", varPackage.getVarData(step.getVarData(var_value_script)),
						"bash", LINEITEM);
				List<String> output = new ArrayList<String>();
				processBuilder.redirectError(ProcessBuilder.Redirect.INHERIT);
				Process process = processBuilder.start();
				// Stdout is read to end of stream before waitFor so a script that prints a lot
				// cannot stall on a full pipe; stderr goes to this process's own stderr.
				BufferedReader reader =  new BufferedReader(new InputStreamReader(process.getInputStream()));
		        String line;
		        while ((line = reader.readLine()) != null) 
		        {
		            output.add(line);
		        }
		        int exitVal = process.waitFor();
		        if (exitVal != 0) 
		        {
		        	step.error(var_value_script);
		        	step.dbLogError("Value calculation failed for LINEITEM ["+LINEITEM+"] variable ["+var_name+"]");
		        	return(false);
		        }
		        if(output.size()==0)
				{
		        	step.error(var_value_script);
		        	step.dbLogError("Value calculation failed for LINEITEM ["+LINEITEM+"] variable ["+var_name+"]");
		        	return(false);
				}
		        // Only the first output line is kept; values added for earlier variables stay in
		        // the package even if a later variable fails.
		        varPackage.addVariable(var_name, output.get(0), 
		        		true);
			}
			return(true);
		}catch(Exception e){e.printStackTrace();}
		return(false);
	}

}
