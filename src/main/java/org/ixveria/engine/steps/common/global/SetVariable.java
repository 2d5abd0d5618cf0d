/*
 * Sets one job variable from a fixed value, from a single SQL query result, or from the first word
 * of a remote shell command's output. initializeDerivative reads all the settings.
 * executeDerivative picks the source in the order SQL, shell, fixed. Before reading, reScanValue
 * substitutes the result of a SetVariable two steps upstream into the query, the script and the
 * fixed value. The value is expanded with getVarData, stored in the job variables and kept in
 * OUTPUT_VALUE, so that a later SetVariable can use it the same way.
 */
package org.ixveria.engine.steps.common.global;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.messaging.metadata.SSHConnection;
import org.ixveria.messaging.metadata.ShellObject;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

public class SetVariable extends BaseStep {

    public SetVariable(String step_type,
            int step_id,
            String step_name,
            Element step_element,
            Job job_input) {

        super(step_type, step_id, step_name, step_element, job_input);

    }

    private String variableName = "";
    private boolean isStatic = false;
    private boolean isFixed = false;
    private boolean isSQL = false;
    private boolean isShell = false;
    private String staticValue = "";
    private String sqlConnection = "";
    private String sqlQuery = "";
    private String connectionName = "";
    private String sshScript = "";

    /**
     * Public so that a downstream SetVariable can read it in reScanValue; it stays empty until
     * this step executes.
     */
    public String OUTPUT_VALUE = "";

    public boolean initializeDerivative() {

        try {

            variableName = getValue("variableName", stepDetailElement);
            isStatic = Helper.isTrue(getValue("isStatic", stepDetailElement));
            isFixed = Helper.isTrue(getValue("isFixed", stepDetailElement));
            isSQL = Helper.isTrue(getValue("isSQL", stepDetailElement));
            isShell = Helper.isTrue(getValue("isShell", stepDetailElement));
            staticValue = getValue("staticValue", stepDetailElement);
            sqlConnection = getValue("sqlConnection", stepDetailElement);
            sqlQuery = getValue("sqlQuery", stepDetailElement);
            connectionName = getValue("sshConnectionName", stepDetailElement);
            sshScript = getValue("sshScript", stepDetailElement);

            return true;

        } catch (Exception e) {

            e.printStackTrace();
            return false;

        }

    }

    public MaestroState executeDerivative() {

        // When several flags are set, SQL wins over shell and shell wins over fixed. With none
        // set, the step fails and the variable is left untouched.
        if (isSQL) {

            Helper.stdInfo("Analyzing: " + sqlQuery);
            reScanValue();
            String val = getSQLValue();

            if (val != null) {

                // getVarData also runs on the fetched value, so a result that contains a variable
                // reference is expanded again.
                OUTPUT_VALUE = getVarData(val); 
                job.jobVariables.setVariableValue(variableName, OUTPUT_VALUE);
                dbLogInfo("Variable: " + variableName + ", Value: " + OUTPUT_VALUE);
                return MaestroState.COMPLETE;

            } else {

                // A missing value does not fail the step: the literal text NULL is stored and
                // COMPLETE_OVERRIDE marks the substitution.
                OUTPUT_VALUE = "NULL";
                job.jobVariables.setVariableValue(variableName, "NULL");
                dbLogError("Variable Value Is Null, Using Value 'NULL'");
                return MaestroState.COMPLETE_OVERRIDE;

            }

        } else if (isShell) {

            Helper.stdInfo("Analyzing: " + sshScript);
            reScanValue();
            String val = getShellValue();

            if (val != null) {

                OUTPUT_VALUE = getVarData(val); 
                job.jobVariables.setVariableValue(variableName, OUTPUT_VALUE);
                dbLogInfo("Variable: " + variableName + ", Value: " + OUTPUT_VALUE);
                return MaestroState.COMPLETE;

            } else {

                OUTPUT_VALUE = "NULL";
                job.jobVariables.setVariableValue(variableName, OUTPUT_VALUE);
                dbLogError("Variable Value Is Null, Using Value 'NULL'");
                return MaestroState.COMPLETE_OVERRIDE;

            }

        } else if (isFixed) {

            Helper.stdInfo("Analyzing: " + staticValue);
            reScanValue();
            OUTPUT_VALUE = getVarData(staticValue);
            job.jobVariables.setVariableValue(variableName, OUTPUT_VALUE);
            dbLogInfo("Variable: " + variableName + ", Value: " + OUTPUT_VALUE);

        } else
            return MaestroState.FAILED;

        return MaestroState.COMPLETE;

    }

    public boolean runCleanup() {

        return true;

    }

    String session_id = "";
    String agent_id = null;

    String getShellValue() {

        try {

            SSHConnection ssh = Helper.getSSHConnection(connectionName);

            // Only direct connections are used; any other kind returns null, so the variable
            // becomes NULL with COMPLETE_OVERRIDE.
            if (!Helper.isDirectConnection(ssh))
                return null;

            info("Running: " + getVarData(sshScript));

            ShellObject shellObject = ssh.execShell(this, getVarData(sshScript), false);
            // Only the first word of the output is kept, so the output "42 rows" yields 42.
            return shellObject.getFirstWord();

        } catch (Exception e) {

            dbLogError(e);
            return null;

        }

    }

    String getSQLValue() {

        JdbcConnection con = null;
        info("Variable value from connection (" + sqlConnection + "): "
                + getVarData(sqlQuery));
        String agent_id = null;
        String session_id = null;

        try {

            con = PG.jdbcConnectionManager.getJdbcConnection(sqlConnection);

            // The text "NULL" is returned here, not null, so executeDerivative treats it as a real
            // value and returns COMPLETE.
            if (con == null)
                return "NULL";

            return con.getQueryTuple(getVarData(sqlQuery));

        } catch (Exception e) {

            e.printStackTrace();
            dbLogError(e.getMessage().toString());
            // An exception gives null, which executeDerivative turns into the stored text NULL
            // with COMPLETE_OVERRIDE.
            return null;

        } finally {

            Helper.unlock(con);

        }

    }

    /**
     * The replacements overwrite the fields, so they also apply to later executions of this step.
     */
    void reScanValue() {

        // ARE WE COMING FROM ANOTHER SET VARIABLE STEP
        try {

            // Looks two steps upstream. Any exception, such as a missing upstream step, is
            // swallowed and leaves the values unchanged.
            if (getSourceStep1().getSourceStep1() instanceof SetVariable) {

                SetVariable setVariable = (SetVariable) getSourceStep1().getSourceStep1();

                // DOES THE OTHER SET VARIABLE STEP HAVE A VALUE YET 
                if (!Helper.isNullOrEmptyStr(setVariable.OUTPUT_VALUE)) {

                    // This is plain text replacement of the other step's variable name. If that
                    // name is ID and its value is 42, every ID becomes 42, including the ID inside
                    // a longer word such as GRID.
                    sqlQuery = sqlQuery.replace(setVariable.variableName, setVariable.OUTPUT_VALUE);
                    sshScript = sshScript.replace(setVariable.variableName, setVariable.OUTPUT_VALUE);
                    staticValue = staticValue.replace(setVariable.variableName, setVariable.OUTPUT_VALUE);

                }

            }

        } catch (Exception e) {
        }

    }

}
