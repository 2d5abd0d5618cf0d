/*
 * Finds the highest watermark value already present in the target table and turns it into a source
 * predicate that selects only newer rows. initializeWatermarkValue() first resolves the target
 * table four steps downstream of the onstage step and the column matching sourceColumn. It then
 * picks a numeric or a timestamp max query by that column's data type and stores the result.
 * getSourceCondition() compares the source column against the stored value, so it should be used
 * only after initialization succeeds; until then watermarkValue is "0" and the comparison is
 * numeric.
 */
package org.ixveria.engine.metadata;

import java.util.Iterator;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.steps.general.core.GeneralOnstage;
import org.ixveria.engine.steps.general.core.GeneralSQLTable;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;

/**
 * Watermark column of an onstage step.
 * targetTablePath, targetColumn and watermarkValue are resolved
 * during initializeWatermarkValue().
 */
public class OnstageWatermarkColumn {
    GeneralOnstage onstage = null;
    public String sourceColumn = "";
    public String targetTablePath = "";
    public Column targetColumn = null;


    /**
     * This default is kept whenever initialization fails or reads no value.
     */
    public String watermarkValue = "0";
    public boolean isTimestamp = false;
    /**
     * Whole-second default; initializeWatermarkValue() switches it to microseconds when both sides
     * support them.
     */
    String tsFormat = "YYYY-MM-DD HH24:MI:SS";

    public OnstageWatermarkColumn(GeneralOnstage onstage_step, String source_column) {
        this.onstage = onstage_step;
        this.sourceColumn = source_column;
    }

    /**
     * Returns true only when a non-empty max was read. Types are matched by substring, numeric
     * first, so "bigint" and "double precision" take the numeric route and "timestamp without time
     * zone" the timestamp route; anything else, such as varchar, returns false.
     */
    public boolean initializeWatermarkValue() {
        this.targetColumn = getTargetColumn();

        if (this.targetColumn == null) return false;

        String query = "";

        if (this.targetColumn.dataType.toLowerCase().contains("numeric") ||
                this.targetColumn.dataType.toLowerCase().contains("decimal") ||
                this.targetColumn.dataType.toLowerCase().contains("int") ||
                this.targetColumn.dataType.toLowerCase().contains("float") ||
                this.targetColumn.dataType.toLowerCase().contains("real") ||
                this.targetColumn.dataType.toLowerCase().contains("double") ||
                this.targetColumn.dataType.toLowerCase().contains("number")) {
            query = "select max(" + Helper.dQuoteStr(this.targetColumn.columnName) + ") from " + this.targetTablePath;
            this.isTimestamp = false;
        } else if (this.targetColumn.dataType.toLowerCase().contains("timestamp") ||
                this.targetColumn.dataType.toLowerCase().contains("datetime")) {
            // Microseconds only where target and source both know the US element.
            if (knowsMicroseconds(onstage.getVarData("$PLATFORM_ID")) && knowsMicroseconds(onstage.connectionName))
                this.tsFormat = "YYYY-MM-DD HH24:MI:SS.US";
            query = "select to_char(max(" + Helper.dQuoteStr(this.targetColumn.columnName) + "),'" + this.tsFormat + "') from " + this.targetTablePath;
            this.isTimestamp = true;
        } else {
            return false;
        }

        JdbcConnection jc = null;
        try {
            jc = onstage.getMppConnection();
            onstage.dbLogInfo("Running watermark query: " + query);
            String watermark_value = jc.getQueryTuple(query);
            // When the max comes back empty, the default "0" stays and false is returned.
            if (Helper.isNullOrEmptyStr(watermark_value)){
                return false;
            } else {
                watermarkValue = watermark_value;
                return true;
            }
        } catch (Exception e) {
            // Query or connection errors are logged and reported as false.
            onstage.dbLogError("Target could be empty or watermark query is returning NULL");
            return false;
        }finally {
            Helper.unlock(jc);
        }

    }


    // US is a to_char element of the PostgreSQL family, Redshift and Netezza; Oracle, Snowflake
    // and Exasol keep whole seconds.
    static boolean knowsMicroseconds(String connection_name) {
        // Any error while resolving the dialect counts as no microsecond support.
        try {
            DBTypes dialect = Helper.getJdbcDialect(connection_name);
            return dialect == DBTypes.POSTGRES || dialect == DBTypes.GREENPLUM || dialect == DBTypes.YELLOWBRICK
                    || dialect == DBTypes.REDSHIFT || dialect == DBTypes.NETEZZA;
        } catch (Exception e) {
            return false;
        }
    }

    Column getTargetColumn() {
        try {
            GeneralSQLTable tableStep = null;
            // The table step must sit exactly four target links downstream. Any other step type, a
            // temp table, no matching column or any exception yields null.
            BaseStep baseStep =  onstage.getTargetStep().getTargetStep().getTargetStep().getTargetStep();
            if (baseStep instanceof GeneralSQLTable) {
                tableStep = (GeneralSQLTable) baseStep;
            } else {
                return null;
            }

            if (tableStep.isTemp) return null;
            targetTablePath = tableStep.outputMeta.getTablePath(tableStep.database, tableStep.schema, tableStep.table);
            // Resolves job variables in the path, which the max query then uses.
            targetTablePath = onstage.getVarData(targetTablePath);

            Iterator iterator = tableStep.outputMeta.columnsList.iterator();
            while (iterator.hasNext()) {
                Column col = (Column) iterator.next();
                // Returns a clone of the first column whose name matches sourceColumn under
                // Helper.match.
                if (Helper.match(col.columnName, this.sourceColumn)) return col.clone();
            }
            return null;
        }catch (Exception e){return null;}
    }

    /**
     * Returns the source WHERE predicate for this single watermark column.
     */
    public String getSourceCondition(){
        // Timestamps are compared as formatted strings. This matches time order because the format
        // runs from year to second, or microsecond, with fixed-width fields.
        if(isTimestamp)
            return "(to_char(" + Helper.dQuoteStr(this.sourceColumn) + ",'" + tsFormat + "') > '" + watermarkValue + "')";
        else
            return "(" + Helper.dQuoteStr(this.sourceColumn) + " > " + watermarkValue + ")";
    }

}
