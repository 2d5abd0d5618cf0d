/*
 * Turns rows of the step's input table into incident records. Execution reads the newest
 * created_ts for the incident type from iapp.incidents on the "ABC" connection. It selects input
 * rows whose delta column is at or after that time and stages each one in iapp._incidents_tmp,
 * tagged with the batch run number. It then copies into iapp.incidents the staged rows that have
 * no match on type, key and data. jc, keyColumnsList, incidentTypeId and incidentInsert are set in
 * executeDerivative and used by insertRecord, so that method must run first.
 */
package org.ixveria.engine.steps.common.global;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

public class WriteIncident extends BaseStep {
    JdbcConnection jc = null;
    JdbcConnection mppConnection = null;
    /**
     * Raw setting; only the text before the first ":" is parsed as the id, while the whole string
     * is written into each incident's data.
     */
    public String incidentType = "0";
    public String iKeyColumns = "";
    public String iDeltaColumn = "";
    int incidentTypeId = 0;

    public WriteIncident(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    @Override
    public boolean initializeDerivative() {
        incidentType = getValue("incidentTypeId", stepDetailElement);
        iKeyColumns = getValue("iKeyColumns", stepDetailElement);
        iDeltaColumn = getValue("iDeltaColumn", stepDetailElement);
        return true;
    }

    BaseMeta srcMeta = null;
    String[] keyColumnsList = null;

    @Override
    public MaestroState executeDerivative() {
        int recordCount = 0;
        try {
            // E.g. "7:Late load" gives 7; a non-numeric id throws and the step returns FAILED.
            incidentTypeId = Integer.parseInt(incidentType.split(":")[0]);
            // Split on commas without trimming, so "a, b" matches columns "a" and " b".
            keyColumnsList = iKeyColumns.split(",");
            srcMeta = getInputMeta1();
            if (srcMeta == null) {
                dbLogError("Source inputs are empty..");
                return MaestroState.FAILED;
            }
            if (srcMeta.isEmpty()) {
                dbLogError("Source inputs are empty..");
                return MaestroState.FAILED;
            }
            // When no incident of this type exists, coalesce supplies a fixed early timestamp, so
            // every input row is selected.
            String tsQuery = "select coalesce(max(created_ts),'1970-01-01 01:01:01')::timestamp as tuple from iapp.incidents where itype=" + incidentTypeId;
            jc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
            mppConnection = this.getMppConnection();
            Timestamp WATERMARK = jc.getQueryTupleTimestamp(tsQuery);
            dbLogInfo("Audit Watermark Value: " + WATERMARK.toString());
            // Clears staged rows left for this type and run before staging new ones.
            jc.executeIgnore("delete from iapp._incidents_tmp where itype = " + incidentTypeId + " and eltm_txid = " + job.batchRunNumber);
            // The ">=" re-reads rows stamped exactly at the watermark; the anti-join below keeps
            // those from being inserted twice.
            String MPP_SQL = "select * from " + srcMeta.getTablePath() + " where " + srcMeta.quote(iDeltaColumn) + " >= '" + Helper.TIMESTAMPFORMAT.format(WATERMARK) + "'";
            dbLogInfo("Running: " + MPP_SQL);
            sourceStatement = mppConnection.getConnectionObject(this).prepareStatement(MPP_SQL);
            if (sourceStatement.execute()) {
                sourceRows = sourceStatement.getResultSet();
                sourceMetaData = sourceRows.getMetaData();
                while (sourceRows.next()) {
                    recordCount++;
                    if (recordCount % 1000 == 0) {
                        info("Record(s) Processing: " + recordCount);
                    }
                    insertRecord(sourceRows, sourceMetaData);
                }
            }
            info("Record(s) Processing: " + recordCount);

            if (recordCount > 0) {
                dbLogInfoSQL(recordCount, MPP_SQL);
                // Left join with "b.idata is null" inserts only staged rows with no existing
                // incident of the same itype, ikey and idata.
                jc.executeQuery(this, "default", "insert into iapp.incidents select a.* from iapp._incidents_tmp a left join iapp.incidents b on a.itype = b.itype and a.ikey = b.ikey and a.idata = b.idata where b.idata is null");
                return MaestroState.COMPLETE;
            } else {
                dbLogInfo("Zero Records Processed");
                return MaestroState.COMPLETE;

            }

        } catch (Exception e) {
            e.printStackTrace();
            dbLogError(e);
            return MaestroState.FAILED;
        } finally {
            Helper.dispose(incidentInsert);
            Helper.dispose(sourceStatement);
            Helper.dispose(sourceRows);
            if (jc != null) {
                jc.executeIgnore("delete from iapp._incidents_tmp where itype = " + incidentTypeId + " and eltm_txid = " + job.batchRunNumber);
            }
            Helper.unlock(jc);
            Helper.unlock(mppConnection);
        }
    }

    PreparedStatement incidentInsert = null;
    PreparedStatement sourceStatement = null;
    ResultSet sourceRows = null;
    ResultSetMetaData sourceMetaData = null;

    /**
     * Builds the data text as "column = value" lines joined by CRLF, with SQL NULL shown as
     * "<empty>", and stages one row per call.
     */
    void insertRecord(ResultSet rs, ResultSetMetaData rsmd) throws Exception {
        String columnData = "";
        String tuple = "";
        // A new statement is prepared for every row; the previous one is disposed first and the
        // last one in finally.
        Helper.dispose(incidentInsert);
        incidentInsert = jc.getPreparedStatement("default", "INSERT INTO iapp._incidents_tmp (itype, ikey, idata, idesc, status_id, eltm_txid) values (?,?,?,?,10,?)");
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
            tuple = rs.getString(i);
            if (rs.wasNull()) {
                tuple = "<empty>";
            }
            if (columnData.length() > 0) {
                columnData = columnData + "\r\n" + rsmd.getColumnName(i) + " = " + tuple;
            } else {
                columnData = rsmd.getColumnName(i) + " = " + tuple;
            }
            // The value of a key column goes into ikey; with several key columns the last one in
            // column order wins.
            if (Helper.listContains(keyColumnsList, rsmd.getColumnName(i))) {
                incidentInsert.setString(2, tuple);
            }
        }
        incidentInsert.setInt(1, incidentTypeId);
        // E.g. type "7:Late" and columns id=5, name NULL give "Incident = 7:Late\r\nid = 5\r\nname
        // = <empty>".
        columnData = "Incident = " + incidentType + "\r\n" + columnData;
        incidentInsert.setString(3, columnData);
        incidentInsert.setString(4, "Incident Created Automatically:\r\n" + columnData);
        incidentInsert.setLong(5, job.batchRunNumber);
        incidentInsert.executeUpdate();
    }

    @Override
    public boolean runCleanup() {
        return true;
    }

}
