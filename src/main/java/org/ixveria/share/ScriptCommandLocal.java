/*
 * Holds a named script's text, lets callers substitute variables into it, then runs it locally and
 * collects the combined output lines with EXIT_CODE markers. initVar and replace rewrite
 * commandContents, and runLocalShellSilentScript executes it. info or error hand the collected
 * lines to a step, and cleanup empties them. outputLines accumulates across runs until cleanup is
 * called, so an earlier failure marker still makes later runs report failure.
 */
package org.ixveria.share;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.meta.connection.GeneralConnection;

/* 
    Loads a script from $MAESTRO_ENGINE_HOME/server/pgsql/metadata/integrators/script.cmd/<command_name>
    and runs it locally with bash, collecting its output lines.
*/


public class ScriptCommandLocal
{
  public boolean isError=false;
  String cmdFileName="$MAESTRO_ENGINE_HOME/server/pgsql/metadata/integrators/script.cmd";
  File cmdFile=null;
  List<String> outputLines=new ArrayList<String>();
  String commandContents="";
  int MAX_SCAN=200;
  
  
  public ScriptCommandLocal(String command_name,int max_scan)
  {
    try
    {
      MAX_SCAN=max_scan;
      // The placeholder is replaced by the environment value, then the command name is appended as
      // a path segment.
      cmdFileName=cmdFileName.replace("$MAESTRO_ENGINE_HOME", Helper.getEnvironmentValue("MAESTRO_ENGINE_HOME"))+"/"+command_name;
      cmdFile=new File(cmdFileName);
      // On a missing file commandContents stays as initialised and an EXIT_CODE:1 marker is
      // recorded, so a later run reports failure.
      if(!cmdFile.exists())
      {
        addError("Command not found: "+cmdFileName);
        addOutput("EXIT_CODE:1");
        isError=true;
        return;
      }
      commandContents=FileUtils.readFileToString(cmdFile,Charset.defaultCharset());
    }
    catch(Exception e)
    {
      e.printStackTrace();
      addError("Command exception, please see stack trace from log file");
      addOutput("EXIT_CODE:1");
      isError=true;
    }
   
  }
  
  public void initVar(BaseStep step)
  {
    commandContents=step.getVarData(commandContents);
  }
  
  public void initVar(GeneralConnection step)
  {
    commandContents=step.getVarData(commandContents);
  }
  
  public void replace(String key, String value)
  {
    commandContents=commandContents.replace(key, value);
  }
  
  public boolean runLocalShellSilentScript() throws Exception
  {
    File f=Helper.getGUIDFileWithExtension("sh");
    try
    {
      FileUtils.write(f,commandContents, Charset.defaultCharset());
      // dos2unix runs first to convert line endings. Its own exit marker also counts, so if it
      // fails the whole script run reports failure.
      runLocalShellSilent("dos2unix "+f.getAbsolutePath());
      runLocalShellSilent("bash "+f.getAbsolutePath());
      if(f.exists())
         f.delete(); 
    }
    catch(Exception e)
    {
      throw e;
    }
    finally
    {
      try
      {
         if(f.exists())
           f.delete(); 
      }
      catch(Exception e)
      {
      }
    }
    return !isFailed();
  }
  
  void runLocalShellSilent(String command) throws Exception
  { 
    ProcessBuilder processBuilder = new ProcessBuilder();
    String inline=null;
    // stderr is merged into stdout so one reader collects both streams into outputLines.
    processBuilder.redirectErrorStream(true);
    processBuilder.command("bash","-c",command);
    try 
    {
      Process process = processBuilder.start();
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      while ((inline = reader.readLine()) != null) 
      {
         addOutput(inline);
      }
      int exitVal = process.waitFor();
      // Any nonzero exit status is recorded as EXIT_CODE:1.
      if (exitVal == 0)
         addOutput("EXIT_CODE:0");
      else
         addOutput("EXIT_CODE:1");
     }
     catch(Exception e)
     { throw e; }
  }
  
  boolean isFailed()
  {
    for(String line:outputLines)
    {
      // A line counts as failure when it holds EXIT_CODE: but not EXIT_CODE:0, so script output
      // printing such text affects the result too.
      if(line.contains("EXIT_CODE:") && !line.trim().contains("EXIT_CODE:0"))
         return true; 
    }
    return false;
  }
  
  /**
   * Same cap as addOutput, with an Error: prefix on stored lines.
   */
  void addError(String line)
  {
    if(line.contains("EXIT_CODE"))
       outputLines.add("Error: "+line);
    else
       if(outputLines.size()<=MAX_SCAN)
         outputLines.add("Error: "+line);
       else
         if(outputLines.size()==MAX_SCAN+1)
            outputLines.add("Error: "+"Max output length exceeded..");
  }
  
  /**
   * Ordinary lines are kept while the list holds at most MAX_SCAN entries. With MAX_SCAN 200,
   * sizes 0 to 200 accept 201 lines, the next becomes one overflow notice, and later ones are
   * dropped. EXIT_CODE lines bypass the cap so isFailed always sees them.
   */
  void addOutput(String line)
  {
    if(line.contains("EXIT_CODE"))
       outputLines.add(line);
    else
      if(outputLines.size()<=MAX_SCAN)
         outputLines.add(line);
      else
        if(outputLines.size()==MAX_SCAN+1)
           outputLines.add("Error: "+"Max output length exceeded..");
  }
  
  public void info(BaseStep step)
  {
    step.info(Helper.list2String(outputLines).toString());
  }
  
  public void error(BaseStep step)
  {
    step.dbLogError(Helper.list2String(outputLines).toString());
  }
  
  public void cleanup()
  {
    outputLines.clear();
  }
}
