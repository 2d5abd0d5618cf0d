/*
 * Runs one shell command over a named SSH connection and turns the result into a step state.
 * initializeDerivative reads the command, the connection name and the scan settings.
 * executeDerivative expands job variables in the command, gets the connection and passes it to
 * runDirectConnection, which runs the command, logs its output and judges the result. Only one
 * check is applied, in a fixed order: exit status first, then the normal string, then the abnormal
 * string.
 */
package org.ixveria.engine.steps.common.global;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.SSHConnection;
import org.ixveria.messaging.metadata.ShellObject;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;

public class SSH extends BaseStep {

  public SSH(String step_type,
             int step_id,
             String step_name,
             Element step_element,
             Job job_input) {

    super(step_type, step_id, step_name, step_element, job_input);

  }

  private String sshCommand = "";
  private String scanString = "";
  private boolean scanNormal = false;
  private boolean scanAbNormal = false;
  /**
   * When set, this check wins and both string scans are ignored, whatever their flags say.
   */
  private boolean scanExitStatus = true;
  private String connectionName = "";

  public boolean initializeDerivative() {

    sshCommand = getValue("sshCommand", stepDetailElement);
    scanString = getValue("scanString", stepDetailElement);
    scanNormal = Helper.isTrue(getValue("scanNormal", stepDetailElement));
    scanAbNormal = Helper.isTrue(getValue("scanAbNormal", stepDetailElement));
    scanExitStatus = Helper.isTrue(getValue("scanExitStatus", stepDetailElement));
    connectionName = getValue("sshConnectionName", stepDetailElement);

    return true;
  }

  @Override
  public MaestroState executeDerivative() {

    // The expanded text overwrites the field, so a later execution starts from text that is
    // already expanded.
    sshCommand = getVarData(sshCommand);

    try {

      SSHConnection ssh = Helper.getSSHConnection(connectionName);
      return runDirectConnection(ssh);

    } catch (Exception e) {

      e.printStackTrace();
      dbLogError(e);
      return MaestroState.FAILED;

    }

  }

  public boolean runCleanup() {

    return true;

  }

  public MaestroState runDirectConnection(SSHConnection ssh) {

    try {

      ShellObject shell = ssh.execShell(this, sshCommand, false);
      // Output and error are each read with a limit of 65000. Error text is logged only if it is
      // non-blank after trimming, and on its own it never fails the step.
      info("Standard Output:\n" + shell.getConsoleOutputAsString(65000));

      String strErr = shell.getConsoleErrorAsString(65000).trim();

      if (strErr.length() > 0)
        dbLogError("Standard Error:\n" + strErr);

      if (scanExitStatus) {

        dbLogInfo("Scanning For Exit Status");

        if (shell.exitStatus == 0) {

          dbLogInfo("Exit Status is ZERO");
          return MaestroState.COMPLETE;

        } else {

          dbLogError("Exit Status is: " + shell.exitStatus);
          return MaestroState.FAILED;

        }

      } else if (scanNormal) {

        dbLogInfo("Scanning For Normal Status String: " + scanString);

        if (shell.isNormal(scanString)) {

          dbLogInfo("Normal Status String Found");
          return MaestroState.COMPLETE;

        } else {

          dbLogError("Normal Status String NOT Found");
          return MaestroState.FAILED;

        }

      } else if (scanAbNormal) {

        // This check is inverted: finding the string fails the step, and not finding it completes
        // the step.
        dbLogInfo("Scanning For AbNormal Status String: " + scanString);

        if (shell.isAbNormal(scanString)) {

          dbLogInfo("AbNormal Status String Found");
          return MaestroState.FAILED;

        } else {

          dbLogError("AbNormal Status String NOT Found");
          return MaestroState.COMPLETE;

        }

      } else {

        // With no check enabled, the step fails instead of assuming success.
        dbLogError("Unknown State");
        return MaestroState.FAILED;

      }

    } catch (Exception ex) {

      dbLogError(ex.getMessage().toString());
      return MaestroState.FAILED;

    }

  }

}
