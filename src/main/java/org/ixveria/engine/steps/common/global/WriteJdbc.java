/*
 * Copies every row of the step's input table from the MPP connection into a table on a named JDBC
 * connection. Execution can first truncate the target, then reads the target's columns through an
 * empty query. It keeps the target columns that JdbcWriterColumn can map to a source column and
 * builds one insert for them. Source rows are then streamed into JDBC batches that are committed
 * every batchSize rows, with ticker and metrics reporting the count. The finally block disposes
 * statements, restores auto-commit and unlocks both connections.
 */
package org.ixveria.engine.steps.common.global;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.engine.steps.jdbc_writer.JdbcWriterColumn;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

public class WriteJdbc extends BaseStep {
    JdbcConnection jdbcConnectionSource = null;
    JdbcConnection jdbcConnectionTarget = null;
    /**
     * Rows per executeBatch and commit, and also the fetch size asked of the source.
     */
    public int batchSize = 100;
    /**
     * The ticker is updated every verboseCount times batchSize rows, e.g. 100 times 100 gives
     * every 10000 rows.
     */
    public int verboseCount = 100;
    public String connection = "";
    public String catalog = "";
    public String schema = "";
    public String table = "";
    public boolean isTruncate = false;
    /**
     * Wraps schema, table and column names, and is stripped from the path used in ticker and
     * metrics names.
     */
    String quoteChar = "\"";

    public WriteJdbc(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    @Override
    public boolean initializeDerivative() {
        // A non-numeric value throws NumberFormatException here, with no fallback.
        batchSize = Integer.parseInt(getValue("batchSize", stepDetailElement));
        verboseCount = Integer.parseInt(getValue("verboseCount", stepDetailElement));
        connection = getValue("connection", stepDetailElement);
        catalog = getValue("catalog", stepDetailElement);
        schema = getValue("schema", stepDetailElement);
        table = getValue("table", stepDetailElement);
        isTruncate = Helper.isTrue(getValue("isTruncate", stepDetailElement));
        try {
            quoteChar = getValue("quoteChar", stepDetailElement);
        } catch (Exception x) {
            quoteChar = "\"";
        }
        return true;
    }

    @Override
    public MaestroState executeDerivative() {
        ResultSet rsSource = null;
        ResultSet rsTarget = null;
        ResultSetMetaData rsmd_source = null;
        ResultSetMetaData rsmd_target = null;
        PreparedStatement preparedStatement = null;
        try {
            jdbcConnectionTarget = PG.jdbcConnectionManager.getJdbcConnection(this.connection);
            // A failed switch is ignored and the connection stays on its current database.
            try {
                jdbcConnectionTarget.switchDB(this.catalog);
            } catch (Exception e) {
                //eat
            }
            // E.g. schema sales and table orders give "sales"."orders" with the default quote.
            String targetTablePath = quote(schema) + "." + quote(table);
            // Truncation runs before the source is checked, so an empty source still leaves the
            // target truncated.
            if (isTruncate) {
                jdbcConnectionTarget.execute("truncate table " + targetTablePath);
            }
            jdbcConnectionSource = getMppConnection();
            // Output metadata points at the MPP catalog and schema under a generated name.
            outputMeta.catalogName = jdbcConnectionSource.mppCatalog;
            outputMeta.schemaName = jdbcConnectionSource.mppSchema;
            outputMeta.tableOrViewName = getGuidName();
            jdbcConnectionSource.connect(this, srcMeta1.catalogName);

            srcMeta1 = getInputMeta1();
            if (srcMeta1 == null) {
                dbLogError("Source inputs are empty..");
                return MaestroState.FAILED;
            }
            if (srcMeta1.isEmpty()) {
                dbLogError("Source inputs are empty..");
                return MaestroState.FAILED;
            }
            String selectSQLSource = "select " + srcMeta1.getColumns_CSV_QUOTED() + " from " + srcMeta1.getTablePath();
            rsSource = jdbcConnectionSource.getResultSet(getVarData(selectSQLSource));
            rsmd_source = rsSource.getMetaData();
            // "where 1=0" returns no rows, only the target's column metadata.
            String selectSQLTarget = "select * from " + targetTablePath + " where 1=0";
            rsTarget = jdbcConnectionTarget.getResultSet(getVarData(selectSQLTarget));
            rsmd_target = rsTarget.getMetaData();
            List<JdbcWriterColumn> columns = new ArrayList<>();
            for (int i = 1; i <= rsmd_target.getColumnCount(); i++) { //map columns
                JdbcWriterColumn jrc = new JdbcWriterColumn(rsmd_target.getColumnName(i), rsmd_target.getColumnType(i));
                jrc.targetType = rsmd_target.getColumnType(i);
                // Target columns with no source match are left out of the insert, so the database
                // fills them with their defaults.
                if (jrc.setMappingColumn(rsmd_source)) {
                    columns.add(jrc);
                }

            }
            String targetColumns = "";
            String values = "";
            for (JdbcWriterColumn col : columns) {
                if (targetColumns.length() == 0) {
                    targetColumns = quote(col.columnName);
                } else {
                    targetColumns = targetColumns + "," + quote(col.columnName);
                }
                if (values.length() == 0) {
                    values = "?";
                } else {
                    values = values + ",?";
                }
            }

            // E.g. mapped columns id and name give insert into "s"."t"("id","name") values(?,?).
            String insertSQL = "insert into " + targetTablePath + "(" + targetColumns + ") values(" + values + ")";
            dbLogInfo("CompiledSQL: " + insertSQL);
            if (rsTarget != null) {
                Helper.dispose(rsTarget);
            }
            //prepared statement
            preparedStatement = jdbcConnectionTarget.getConnectionObject(this).prepareStatement(insertSQL);
            // With auto-commit off, commits happen once per batch; if the driver refuses,
            // auto-commit is set on instead.
            try {
                jdbcConnectionTarget.getConnectionObject(this).setAutoCommit(false);
            } catch (Exception e) {
                try {
                    jdbcConnectionTarget.getConnectionObject(this).setAutoCommit(true);
                } catch (Exception x) {

                }
            }
            // JDBC parameters start at 1 and colIndex is reset after each row. It follows the
            // order of columns, the same order used to build the insert.
            int colIndex = 1;
            long rowCount = 0;
            long batchCount = 0;
            long loadedRowCount = 0;
            addTicker(targetTablePath.replace(quoteChar, ""), "" + rowCount, this.table);
            try {
                rsSource.setFetchSize(batchSize);
            } catch (Exception e) {
                //eat
            }
            int total_columns = columns.size();
            int col_index_counter = 1;
            while (rsSource.next()) {
                for (col_index_counter = 0; col_index_counter < total_columns; col_index_counter++) {
                    columns.get(col_index_counter).setTupleData(rsSource, preparedStatement, colIndex);
                    colIndex++;
                }
                preparedStatement.addBatch();
                colIndex = 1;
                rowCount++;
                // E.g. with batchSize 100 the batch runs and commits at rows 100, 200 and so on,
                // and the statement is prepared again each time.
                if (rowCount >= batchSize && rowCount % batchSize == 0) {
                    preparedStatement.executeBatch();
                    jdbcConnectionTarget.getConnectionObject(this).commit();
                    loadedRowCount = rowCount;
                    batchCount++;
                    preparedStatement.clearBatch();
                    Helper.dispose(preparedStatement);
                    preparedStatement = jdbcConnectionTarget.getConnectionObject(this).prepareStatement(insertSQL);
                }
                if (rowCount >= (verboseCount * batchSize) && rowCount % (verboseCount * batchSize) == 0) {
                    updateTicker(targetTablePath.replace(quoteChar, ""), "" + rowCount, this.table);
                }
            }
            //check remaining
            if (rowCount != loadedRowCount) {
                preparedStatement.executeBatch();
                jdbcConnectionTarget.getConnectionObject(this).commit();
                loadedRowCount = rowCount;
                batchCount++;
                updateTicker(targetTablePath.replace(quoteChar, ""), "" + rowCount, this.table);
            }
            // Downloaded and inserted are both reported as the number of rows read from the
            // source.
            addMetrics(targetTablePath.replace(quoteChar, ""), MetricsType.Rows_Downloaded, "" + rowCount, this.schema + "." + this.table);
            addMetrics(targetTablePath.replace(quoteChar, ""), MetricsType.Rows_Inserted, "" + rowCount, this.schema + "." + this.table);
            try {
                jdbcConnectionTarget.getConnectionObject(this).setAutoCommit(true);
            } catch (Exception e) {

            }
            try {
                jdbcConnectionTarget.getConnectionObject(this).commit();
            } catch (Exception e) {
                //eat
            }
            return MaestroState.COMPLETE;

        } catch (Exception e) {
            e.printStackTrace();
            dbLogError(e);
            return MaestroState.FAILED;
        } finally {
            if (preparedStatement != null) {
                Helper.dispose(preparedStatement);
            }
            if (rsTarget != null) {
                Helper.dispose(rsTarget);
            }
            if (rsSource != null) {
                Helper.dispose(rsSource);
            }

            // Auto-commit is set back on before the target connection is unlocked, on both success
            // and failure.
            try {
                jdbcConnectionTarget.getConnectionObject(this).setAutoCommit(true);
            } catch (Exception e) {
            }
            if (jdbcConnectionSource != null) {
                Helper.unlock(jdbcConnectionSource);
            }
            if (jdbcConnectionTarget != null) {
                Helper.unlock(jdbcConnectionTarget);
            }
        }
    }

    @Override
    public boolean runCleanup() {
        return true;
    }

    /**
     * Puts quoteChar on both sides of the input, e.g. orders becomes "orders" with the default
     * quote.
     */
    String quote(String input) {
        return quoteChar + input + quoteChar;
    }
}
