package org.ixveria.engine.metadata;

import java.sql.ResultSet;

import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;

/**
 * One row of the control_test table. The two queries are stored Base64-encoded and are decoded
 * by the step that runs them.
 */
public class ControlTestMeta {
    public String control_test_id = null;
    String control_test_nm = null;
    String control_test_type_cd = null;
    public String expected_query_connection = null;
    public String expected_value_query = null;
    public String actual_query_connection = null;
    public String actual_value_query = null;
    /**
     * False when the row could not be read or has no id.
     */
    public boolean isInitialized = false;

    public ControlTestMeta(ResultSet rs) {
        try {
            control_test_id = rs.getString("control_test_id");
            control_test_nm = rs.getString("control_test_nm");
            control_test_type_cd = rs.getString("control_test_type_cd");
            expected_query_connection = rs.getString("expected_query_connection");
            expected_value_query = rs.getString("expected_value_query");
            actual_query_connection = rs.getString("actual_query_connection");
            actual_value_query = rs.getString("actual_value_query");
            // A row read without error but with a null id still counts as not initialized.
            isInitialized = control_test_id != null;
        } catch (Exception e) {
            // Columns read before the failing one keep their values.
            Helper.stdErr("Cannot read control test: " + e.getMessage());
            isInitialized = false;
        }
    }

    /**
     * The row as one line: every column Base64-encoded on its own, in table order, joined with
     * commas (the row form of FunctionData.getRow64); a null column is sent as "NULL".
     */
    public String getControlTestData64() {
        // Commas are safe as separators because Base64 output never contains a comma.
        return encode(control_test_id) + "," + encode(control_test_nm) + "," + encode(control_test_type_cd) + ","
                + encode(expected_query_connection) + "," + encode(expected_value_query) + ","
                + encode(actual_query_connection) + "," + encode(actual_value_query);
    }

    static String encode(String value) {
        // A column that really holds the text "NULL" encodes the same as a null column, so the
        // receiver cannot tell the two apart.
        return Crypt.encodeStr(value == null ? "NULL" : value);
    }
}
