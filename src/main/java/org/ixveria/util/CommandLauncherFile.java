/*
 * Runs a command string as a bash script. run writes it to a step-specific temporary file,
 * executes that file through Helper.executeLocalShellGetOutput, and deletes the file in finally.
 * Output is discarded. False comes only from an exception, after logging the command to the step.
 */
package org.ixveria.util;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.share.Helper;

public class CommandLauncherFile
{
  String cmd = "";
  BaseStep step;

  public CommandLauncherFile(String command,BaseStep step_in)
  {
    cmd=command;
    step=step_in;
  }
  
  public boolean run()
  {
    File f=Helper.getGUIDFile(step);
    try
    {
       FileUtils.writeStringToFile(f, cmd, Charset.defaultCharset());
       Helper.executeLocalShellGetOutput("bash "+f.getAbsolutePath());
    }
    catch(Exception e)
    {
      step.dbLogError(cmd);
      e.printStackTrace();
      return false;
    }
    finally
    {
      if(f.exists())
         f.delete();
    }
    return true;
  }
}
