package org.ixveria.engine.metadata;

import org.ixveria.share.Helper;

/**
 * One named variable. The name is the literal placeholder text (for example "$JOB_NAME") that
 * getVarData replaces with the value; the value may be null.
 */
public class MaestroVariable {
    public String variableName = "";
    public String variableValue = null;

    public MaestroVariable(String variable_name, String variable_value) {
        variableName = variable_name;
        variableValue = variable_value;
    }

    /**
     * Names are compared with Helper.match, like VarData's lookups.
     */
    public boolean isVariable(String name) {
        // The name asked for is passed first and the stored name second.
        return Helper.match(name, variableName);
    }

    public String getVariableValue() {
        // Null comes back as is; no default is substituted.
        return variableValue;
    }
}
