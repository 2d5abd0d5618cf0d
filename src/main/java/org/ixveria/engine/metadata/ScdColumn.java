/*
 * Holds one column's name and type text with three independent boolean flags: match, change and
 * ignore. All five values are set by the single constructor, though the fields stay public and
 * writable.
 */
package org.ixveria.engine.metadata;

public class ScdColumn {

    public String columnName = null;
    public String dataType = null;
    public boolean isMatch = false;
    public boolean isChange = false;
    public boolean isIgnore = false;


    public ScdColumn(String column_name, String data_type, boolean is_match, boolean is_change, boolean is_ignore) {
        this.columnName = column_name;
        this.dataType = data_type;
        this.isMatch = is_match;
        this.isChange = is_change;
        this.isIgnore = is_ignore;
    }
}
