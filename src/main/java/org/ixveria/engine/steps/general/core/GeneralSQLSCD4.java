package org.ixveria.engine.steps.general.core;

import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;

/**
 * SCD4.
 *
 * <p>The base table is the full type-2 HISTORY built by the parent. A second <b>current table</b>
 * is then built from it — only the currently-open rows (expiry timestamp at the year 9999 marker).</p>
 *
 * <p>On each run the current table is <b>refreshed for the business keys the
 * run touched</b>, not rebuilt whole: only those keys are delete-inserted and every
 * other key is left as it is. A full rebuild runs only when asked
 * (<code>rebuildCurrentFull</code>) or when the current table is empty (bootstrap).
 * A run with no changes leaves the current table as it is.</p>
 *
 * <p>It reuses the parent's columns/detail as-is and adds
 * <i>currentCatalog</i>/<i>currentSchema</i>/<i>currentTable</i> (and <i>rebuildCurrentFull</i>).
 * The current table must already exist with the same tracking columns as the history.</p>
 */
public class GeneralSQLSCD4 extends GeneralSQLSCD2  {

    String currentCatalog = "";
    String currentSchema = "";
    String currentTable = "";
    boolean rebuildCurrentFull = false; // when true: rebuild the current table whole instead of refreshing the touched keys
    ////////
    public GeneralSQLSCD4(String step_type , int step_id , String step_name , Element step_element , Job job_input) {
        super(step_type , step_id , step_name , step_element , job_input) ;
    }//constructor 
///////
    @Override
    public boolean initializeDerivative() {
        // The parent's setup runs first, so catalog, schema and scdTable are already filled in
        // when the defaults and the same-table check below read them.
        if (!super.initializeDerivative()) {
            return false ;
        }
        try {
            currentCatalog = getValue("currentCatalog" , stepDetailElement) ;
            currentSchema  = getValue("currentSchema" , stepDetailElement) ;
            currentTable   = getValue("currentTable" , stepDetailElement) ;
            try {
                // A missing or unreadable rebuildCurrentFull value is treated as false, so the
                // default behaviour is the per-key refresh.
                rebuildCurrentFull = Helper.isTrue(getValue("rebuildCurrentFull" , stepDetailElement)) ;
            } catch (Exception eb) {
                rebuildCurrentFull = false ;
            }

            // The current table has no default name. Only its catalog and schema fall back to the
            // history table's.
            if (Helper.isNullOrEmptyStr(currentTable)) {
                dbLogError("SCD4: <currentTable> is missing") ;
                return false ;
            }
            // the current table defaults to the same catalog/schema as the history table
            if (Helper.isNullOrEmptyStr(currentSchema)) {
                currentSchema = schema ;
            }
            if (Helper.isNullOrEmptyStr(currentCatalog)) {
                currentCatalog = catalog ;
            }
            // the current table is a SEPARATE table from the full history
            if (Helper.match(currentCatalog , catalog) && Helper.match(currentSchema , schema) && Helper.match(currentTable , scdTable)) {
                dbLogError("SCD4: the current table must differ from the history table (" + catalog + "." + schema + "." + scdTable + ")") ;
                return false ;
            }
            return true ;
        } catch (Exception e) {
            dbLogError(e) ;
            return false ;
        }
    }//initializeDerivative
///////
    @Override
    public MaestroState executeDerivative() {
        // The current table is refreshed only after the history step returns COMPLETE. Any other
        // state is passed on unchanged, and the current table is not touched.
        MaestroState history = super.executeDerivative() ; // build / extend the full history table
        if (history != MaestroState.COMPLETE) {
            return history ;
        }
        return materialiseCurrent() ; // then build the current-row table from it
    }//executeDerivative
///
    String currentPath() {
        // The names go through getVarData here, at execution time, rather than at initialization.
        return outputMeta.getTablePath(getVarData(currentCatalog) , getVarData(currentSchema) , getVarData(currentTable)) ;
    }//currentPath
///
    String columnList() {
        // The insert-select below uses this one list for both the target and the source columns,
        // so it must name only columns that exist in both tables, in the same order.
        return quote(dimKey) + ", "
            + quote(BASE_COLUMNS) + ", "
            + quote(effTs) + ", "
            + quote(expTs) + ", "
            + quote(RECORD_KEY_HASH) + ", "
            + quote(RECORD_CHANGE_HASH) + ", "
            + quote(RECORD_DATA_HASH) ;
    }//columnList
///////
    MaestroState materialiseCurrent() {
        try {
            jdbcConnection = getMppConnection() ;
            jdbcConnection.connect(this , outputMeta.catalogName) ;
            String cur = currentPath() ;
            String hist = outputMeta.getTablePath() ;
            // An open row is one whose expiry year is 9999 or later. This compares the year as
            // text, so it relies on a four-digit year.
            String isCurrent = "TO_CHAR(" + quote(expTs) + ",'YYYY') >= '9999'" ;
            // bootstrap: the current table must already exist (same columns as the history)
            long curCount = -1 ;
            try {
                // A failed count, such as from a missing table, stops the step. The table is never
                // created here.
                curCount = Long.parseLong(jdbcConnection.getQueryTuple("select count(*) from " + cur).trim()) ;
            } catch (Exception ec) {
                dbLogError("SCD4: cannot read the current table " + cur + " -- create it with the same columns as the history table (" + hist + ")") ;
                return MaestroState.FAILED ;
            }
            // An empty current table forces a full rebuild, because refreshing only the touched
            // keys would leave every other key missing.
            boolean full = rebuildCurrentFull || (curCount == 0) ;
            // default: only the keys this run touched changed -> refresh just those (delete-insert).
            // A no-change run (rowCount==0) needs no refresh. A full rebuild (table empty, or
            // rebuildCurrentFull) replaces the whole table from the history.
            if (rowCount == 0 && !full) {
                dbLogInfo("SCD4: no changes in this run -> current table " + cur + " left as is (" + curCount + " rows)") ;
                return MaestroState.COMPLETE ;
            }
            // In a refresh, the delete and the insert are limited to the business keys staged in
            // X4 for this run. A full rebuild uses no key filter.
            String scope = full ? "" :
                " and (" + quote(KEY_COLUMNS) + ") in (select distinct " + quote(KEY_COLUMNS) + " from " + tbl(X4) + ")" ;
            String del = full ? "delete from " + cur :
                "delete from " + cur + " where (" + quote(KEY_COLUMNS) + ") in (select distinct " + quote(KEY_COLUMNS) + " from " + tbl(X4) + ")" ;
            String ins = "insert into " + cur + "(" + columnList() + ") "
                + "select " + columnList() + " from " + hist
                + " where " + isCurrent + scope ;
            dbLogInfo("SCD4: " + (full ? (rebuildCurrentFull ? "full rebuild requested" : "current table is empty -> full rebuild") : "refreshing the keys this run touched") + " -> " + cur) ;
            // The delete must run before the insert. If the order were reversed, the touched keys
            // would end up with their old current row plus the new one. A failed insert rolls the
            // delete back.
            if (!jdbcConnection.executeQueriesInTransaction(this , outputMeta.catalogName , del , ins)) {
                return MaestroState.FAILED ;
            }
            // This duplicate check only logs a warning. A key with more than one open version in
            // the history is copied as-is, and any failure of the check itself is ignored.
            try {
                String dup = jdbcConnection.getQueryTuple("select count(*) from (select " + quote(RECORD_KEY_HASH) + " from " + cur + " group by " + quote(RECORD_KEY_HASH) + " having count(*) > 1) d") ;
                if (!Helper.isNullOrEmptyStr(dup) && Long.parseLong(dup.trim()) > 0) {
                    dbLogError("*** WARNING: SCD4 current table " + cur + " holds " + dup.trim() + " key(s) with more than one current row -- the history has more than one open version for them") ;
                }
            } catch (Exception ew) {
            }
            // The count is only logged. A failure here is caught below and marks the step FAILED,
            // even though the delete and insert have already run.
            long after = Long.parseLong(jdbcConnection.getQueryTuple("select count(*) from " + cur).trim()) ;
            dbLogInfo("SCD4: current table " + cur + " now holds " + after + " row(s)") ;
            return MaestroState.COMPLETE ;
        } catch (Exception e) {
            e.printStackTrace();
            dbLogError(e) ;
            return MaestroState.FAILED ;
        } finally {
            // The connection is unlocked on every path, including the early returns.
            Helper.unlock(jdbcConnection) ;
        }
    }//materialiseCurrent
////
}//GeneralSQLSCD4
