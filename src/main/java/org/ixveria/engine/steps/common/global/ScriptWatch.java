/*
 * Polls a local shell script until its output contains one of a set of match values, or until a
 * timeout passes. executeDerivative expands variables in every setting, builds the trimmed match
 * list, writes the script to a generated .sh file and loops. On each tick it runs scan, stops on a
 * match, and otherwise checks the elapsed minutes and sleeps for the interval. scan and the loop
 * share the valueFound and timeOutOccured flags, which are reset at the start of each execution.
 * runCleanup deletes the script file.
 */
package org.ixveria.engine.steps.common.global;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;

public class ScriptWatch extends BaseStep { 

  public ScriptWatch(String step_type,
                     int step_id,
                     String step_name,
                     Element step_element,
                     Job job_input) {

    super(step_type, step_id, step_name, step_element, job_input);

  }

  /**
   * These defaults are replaced by the configured values in initializeDerivative.
   */
  public String shellScript = "echo SUCCESS AWESOME";
  public String matchValues = "SUCCESS, TRUE, 1, GOOD TO GO, AWESOME";
  public String timeoutMinutes = "30";
  public String intervalMinutes = "5";
  public String timeoutState = "FAILED"; 

  long startMinute = 0L;
  long currentMinute = 0L;
  boolean timeOutOccured = false;
  boolean valueFound = false; 
  /**
   * Used only to label the per-tick log lines.
   */
  long watchTickCounter = 1;
  long maxWaitMinutes = 30;
  List<String> matchPatterns = new ArrayList<String>(); 
  File scriptFile = null; 

  public boolean initializeDerivative() {

      shellScript = getValue("shellScript", stepDetailElement); 
      matchValues = getValue("matchValues", stepDetailElement);   
      timeoutMinutes = getValue("timeoutMinutes", stepDetailElement); 
      intervalMinutes = getValue("intervalMinutes", stepDetailElement); 
      timeoutState = getValue("timeoutState", stepDetailElement); 

      return true;

  }

  public MaestroState executeDerivative() {

    // Resetting the shared state lets a rerun start with no patterns and no earlier match or
    // timeout.
    matchPatterns.clear(); 
    timeOutOccured = false;
    valueFound = false;

    try {

        shellScript = getVarData(shellScript);
        matchValues = getVarData(matchValues);        
        timeoutMinutes = getVarData(timeoutMinutes);
        intervalMinutes = getVarData(intervalMinutes);
        timeoutState = getVarData(timeoutState); 

        // timeoutMinutes must be a whole number; otherwise this throws and the step fails before
        // the script is written.
        maxWaitMinutes = Long.parseLong(timeoutMinutes); 

        startMinute = Helper.getEpochMinutes();
        dbLogInfo("Initializing match patterns"); 

        String[] arr = matchValues.split(","); 

        for(String str : arr) {

            // Blank pieces are skipped, so "A, ,B" registers A and B.
            if(str.trim().length() >= 1) {

                dbLogInfo("Registering watch value: [" + str.trim() + "]"); 
                matchPatterns.add(str.trim()); 

            }

        } 

        scriptFile = Helper.getGUIDFileWithExtension(this, ".sh"); 
        dbLogInfo("Initializing script file: " + scriptFile.getAbsolutePath()); 
        // The script is written in the platform default charset and later run with bash by scan.
        FileUtils.writeStringToFile(scriptFile, shellScript, Charset.defaultCharset()); 

        dbLogInfo("Watch Event Started"); 

        while(!timeOutOccured) {

            info("Watch Event Check: " + watchTickCounter); 

            // A halt is checked only at the start of a tick, so a halt during the sleep takes
            // effect only after the sleep ends.
            if (haltRequested)
                return MaestroState.TERMINATED;             

            scan(); 
            
            if(valueFound)
                break; 

            currentMinute = Helper.getEpochMinutes();

            // The comparison is strict. With a start at minute 100, a timeout of 30 and an
            // interval of 5, the check at minute 130 gives 30 and the loop continues. At minute
            // 135 the scan runs once more and then the timeout is set.
            if((currentMinute - startMinute) > maxWaitMinutes) {

                timeOutOccured = true;
                break; 

            }

            // intervalMinutes is parsed on every tick, so a non-number throws after the first scan
            // and the step fails.
            Helper.sleepMinutes(Integer.parseInt(intervalMinutes));
            watchTickCounter++; 
            
        }

        if(timeOutOccured) {

            dbLogInfo("Timeout occured, setting state [" + timeoutState + "]");

            // Only SKIPPED and FAILED are recognised; any other timeoutState value makes a timeout
            // count as COMPLETE.
            if(Helper.match(timeoutState, "SKIPPED"))
                return MaestroState.SKIPPED;
            else if(Helper.match(timeoutState, "FAILED"))
                return MaestroState.FAILED;
            else
                return MaestroState.COMPLETE; 

        }

        if(valueFound)
            return MaestroState.COMPLETE; 

      } catch (Exception e) {

            e.printStackTrace();
            dbLogError(e);
            return MaestroState.FAILED;

      }

      dbLogInfo("Unknown State..FAILING");  
      return MaestroState.FAILED; 

  }

  boolean scan() {

    try {

        // Any exception from running the script or matching its output is swallowed and counts as
        // no match, so a script that keeps failing is polled until the timeout.
        List<String> results = Helper.runLocalShellSilent("bash " + scriptFile.getAbsolutePath()); 

        for(String str : matchPatterns) {

            // Patterns are tried in list order, and the first match ends the scan.
            if(Helper.listContainsPattern(results, str)) {
            
                dbLogInfo("Value found: " + str); 
                valueFound = true; 
                return true; 

            }

        }

        return false; 

    } catch(Exception e) {

        return false; 

    }

  }

  public boolean runCleanup() {

    try {

        // If execution stopped before the file was created, scriptFile is null; the exception is
        // caught and cleanup returns false.
        if(scriptFile.exists())
            scriptFile.delete(); 

        return true;

    } catch (Exception e) {

        e.printStackTrace();
        return false;

    }

  }

}
