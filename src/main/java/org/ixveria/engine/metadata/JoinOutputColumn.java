package org.ixveria.engine.metadata;

/**
 * One output column of a join step, read from a joinOutputColumn element. The column name keeps
 * its source alias prefix (for example "$1.COL1"), which the step later replaces with the source's
 * table or view name.
 */
public class JoinOutputColumn {
    public String columnName = "";
    public String dataType = "";
    public String alias = "";

    public JoinOutputColumn(String column_name, String data_type, String alias) {
        columnName = column_name;
        dataType = data_type;
        this.alias = alias;
    }

    /**
     * Select-list item with the alias in double quotes, for database SQL.
     */
    public String getColumnSQL() {
        // For example, column "$1.COL1" with alias "C1" gives $1.COL1 AS "C1". The $1 prefix is
        // still present at this point.
        return columnName + " AS \"" + alias + "\"";
    }

    /**
     * Select-list item with the alias in backticks, for Spark SQL.
     */
    public String getColumnSparkSQL() {
        // For example, column "$1.COL1" with alias "C1" gives $1.COL1 AS `C1`.
        return columnName + " AS `" + alias + "`";
    }
}
