/*
 * Holds process-wide settings in static fields and wraps one central database, reached through
 * jdbcConnectionManager under the key "ABC", with static helpers for queries, updates, logins,
 * control tests, watermarks and job status. refreshAuditSettings fills the connection and
 * directory fields and must run before code that reads those directories, or they stay null.
 * jdbcConnectionManager must be assigned before any query helper runs, because this class only
 * reads it. Most helpers build SQL text, borrow a connection, read the first row or every row, and
 * release the connection and result set through Helper.unlock in a finally block. Most failures
 * are caught and turned into a sentinel such as "NULL", -1, 0, null or an empty or partial list.
 */
package org.ixveria.share;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.launcher.RunBatch;
import org.ixveria.engine.metadata.ControlTestMeta;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MaestroVariablePackage;
import org.ixveria.engine.metadata.WorkflowStates;
import org.ixveria.messaging.metadata.ControlTestRow;

/**
 * Every member is static and there is no instance state, so all callers share the same settings,
 * cache and counter; the synchronized methods all lock on the PG class object.
 */
public class PG {       
    /**
     * These defaults hold only until refreshAuditSettings runs. That method assigns ABCMASTER,
     * ABCHOST, ABCPORT, ABCUSER, ABCPASSWORD and ABCJDBCDIR straight from
     * Helper.getEnvironmentValue with no fallback, so a setting it does not find replaces the
     * default here.
     */
    public static String ABCHOST = null;
    public static String ABCMASTER = null;
    public static String ABCPORT = "5432";
    public static String ABCUSER = "maestro";
    public static String ABCPASSWORD = "CHANGE_ME";
    public static String ABCJDBCDIR = null;  
    /**
     * The directory fields are filled by refreshAuditSettings, which substitutes a folder under
     * the user.home system property whenever the looked-up value is null or empty.
     */
    public static String MAESTRO_TMP_DIR = null;
    public static String MAESTRO_SOCKET_DIR = null;
    public static String MAESTRO_UTILS_DIR = null;
    public static String MAESTRO_LOAD_LOG_DIR = null;
    public static String MAESTRO_CONSOLE_LOG_DIR = null;
    public static String MAESTRO_DEPLOYED_FILES_DIR = null;
    public static String MAESTRO_JAR_FILE = null;
    /**
     * Kept non-null. refreshAuditSettings resets a missing or empty value to "", so string
     * concatenation with it never produces the text null.
     */
    public static String MAESTRO_ENGINE_OPTS = "";
    public static int BROADCAST_HALT_TIMEOUT = 65;
    public static int MAX_LOG_MSG_SIZE = 8192;    

    /**
     * refreshAuditSettings does not read these two, so they keep the values given here through
     * that call.
     */
    public static String ABCDRIVERCLASS = "org.postgresql.Driver";
    public static String ABCDATABASE = "sqlmaestro";

    /**
     * This class never assigns these fields. Every database helper below calls
     * jdbcConnectionManager.getJdbcConnection("ABC"), so while it is null each call fails with a
     * NullPointerException, which most helpers catch and turn into their error sentinel.
     */
    public static JdbcConnectionManager jdbcConnectionManager = null;
    public static JdbcConnectionTracker connectionTracker = null;

    public static long DEFAULT_NOTIFY_SIZE = 100000;
    public static long DEFAULT_LOAD_SIZE = 1000000;
    /**
     * 104857600 is 100 × 1024 × 1024 bytes.
     */
    public static long DEFAULT_LOAD_BYTE_SIZE = 104857600; // 100MB is default
    /**
     * Lazy cache owned by getRunTimeControlTestMetaList. A null value means either "not loaded
     * yet" or "the last load failed", and in both cases the next call to that method queries
     * again.
     */
    public static List<ControlTestMeta> runTimeControlTestMetaList = null;


    // Config Variables
    public static long CONFIG_ABC_VACCUM_SECONDS = 900;
    /**
     * The values are in seconds. 43200000 seconds is 500 days (43200000 / 86400), and the rollup
     * interval of 1200 seconds is 20 minutes.
     */
    public static long CONFIG_JOB_MAX_ALIVE_SECONDS = 43200000;
    public static long CONFIG_ONSTAGE_BUFFER = 1000;
    public static long CONFIG_ABC_ROLLUP_SECONDS = 1200;
    public static long CONFIG_JOB_LOG_HIST_SECONDS = 43200000;
    public static long CONFIG_CONTROL_TEST_LOG_HIST_SECONDS = 43200000;


    /**
     * This is the shared sequence behind getCounter. The value changes only through that
     * synchronized method, so reading the field directly may see a value another thread is about
     * to replace.
     */
    public static long counter = 0;

    public static long syncCounter = 0;

    /**
     * Holds the PG class lock, so the read, increment and return cannot interleave between
     * threads, and each caller gets a distinct value. Starting from 0, the first call returns 1
     * and the second returns 2. The long would wrap to a negative value only after 2^63 − 1 calls.
     */
    public static synchronized long getCounter(){
        counter += 1;
        return counter;
    }  

    public static MaestroVariablePackage globalVariable = null;


    
    /**
     * Reloads every connection and directory setting and returns false when any of the five
     * connection settings is null, after printing the names that must be set. Directory defaults
     * are applied and passed to Helper.assertDir before that null check, so the directory work
     * happens even when the method then returns false. The method is synchronized, so two reloads
     * cannot interleave their field writes.
     */
    public static synchronized boolean refreshAuditSettings(){
        //Check environment settings
        ABCMASTER = Helper.getEnvironmentValue("ABCMASTER");
        ABCHOST = Helper.getEnvironmentValue("ABCHOST");
        ABCPORT = Helper.getEnvironmentValue("ABCPORT");
        ABCUSER = Helper.getEnvironmentValue("ABCUSER");
        ABCPASSWORD = Helper.getEnvironmentValue("ABCPASSWORD");
        ABCJDBCDIR = Helper.getEnvironmentValue("ABCJDBCDIR");
        MAESTRO_TMP_DIR = Helper.getEnvironmentValue("MAESTRO_TMP_DIR");
        MAESTRO_SOCKET_DIR = Helper.getEnvironmentValue("MAESTRO_SOCKET_DIR");
        MAESTRO_UTILS_DIR = Helper.getEnvironmentValue("MAESTRO_UTILS_DIR");
        MAESTRO_LOAD_LOG_DIR = Helper.getEnvironmentValue("MAESTRO_LOAD_LOG_DIR");
        MAESTRO_CONSOLE_LOG_DIR = Helper.getEnvironmentValue("MAESTRO_CONSOLE_LOG_DIR");
        MAESTRO_DEPLOYED_FILES_DIR = Helper.getEnvironmentValue("MAESTRO_DEPLOYED_FILES_DIR");
        MAESTRO_JAR_FILE = Helper.getEnvironmentValue("MAESTRO_JAR_FILE");
        MAESTRO_ENGINE_OPTS = Helper.getEnvironmentValue("MAESTRO_ENGINE_OPTS");  

        // An empty value is treated the same as a missing one, and both become the empty string.
        if(Helper.isNullOrEmptyStr(MAESTRO_ENGINE_OPTS)){
            MAESTRO_ENGINE_OPTS = "";
        } 

        if(Helper.isNullOrEmptyStr(MAESTRO_TMP_DIR)){
            // Example: if user.home is /home/app and Helper.getSystemPathSeparator returns "/",
            // the default becomes /home/app/MAESTRO_TMP. The five blocks that follow build their
            // defaults the same way.
            MAESTRO_TMP_DIR = System.getProperty("user.home") + Helper.getSystemPathSeparator() + "MAESTRO_TMP";
        }

        if(Helper.isNullOrEmptyStr(MAESTRO_SOCKET_DIR)){
            MAESTRO_SOCKET_DIR = System.getProperty("user.home") + Helper.getSystemPathSeparator() + "MAESTRO_SOCKET";
        } 

        if(Helper.isNullOrEmptyStr(MAESTRO_UTILS_DIR)){
            MAESTRO_UTILS_DIR = System.getProperty("user.home") + Helper.getSystemPathSeparator() + "MAESTRO_UTILS";
        }  

        if(Helper.isNullOrEmptyStr(MAESTRO_LOAD_LOG_DIR)){
            MAESTRO_LOAD_LOG_DIR = System.getProperty("user.home") + Helper.getSystemPathSeparator() + "MAESTRO_LOAD_LOG";
        }  

        if(Helper.isNullOrEmptyStr(MAESTRO_CONSOLE_LOG_DIR)){
            MAESTRO_CONSOLE_LOG_DIR = System.getProperty("user.home") + Helper.getSystemPathSeparator() + "MAESTRO_CONSOLE_LOG";
        }  

        if(Helper.isNullOrEmptyStr(MAESTRO_DEPLOYED_FILES_DIR)){
            MAESTRO_DEPLOYED_FILES_DIR = System.getProperty("user.home") + Helper.getSystemPathSeparator() + "MAESTRO_DEPLOYED_FILES";
        }   

        if(Helper.isNullOrEmptyStr(MAESTRO_JAR_FILE)){
            // Unlike the folder defaults, this one names a file, sqlm.jar, inside a
            // MAESTRO_JAR_FILE folder. MAESTRO_JAR_FILE is not among the values passed to
            // Helper.assertDir below.
            MAESTRO_JAR_FILE = System.getProperty("user.home") + Helper.getSystemPathSeparator() + "MAESTRO_JAR_FILE" + Helper.getSystemPathSeparator() + "sqlm.jar";
        }    

        //Assert Variables 
        Helper.assertDir(MAESTRO_TMP_DIR);
        Helper.assertDir(MAESTRO_SOCKET_DIR);
        Helper.assertDir(MAESTRO_UTILS_DIR);
        Helper.assertDir(MAESTRO_LOAD_LOG_DIR);
        Helper.assertDir(MAESTRO_CONSOLE_LOG_DIR);
        Helper.assertDir(MAESTRO_DEPLOYED_FILES_DIR);

        //Print Values Used
        Printer.println("Using Following Environment Variables For Initialization...");
        // Only the connection settings are echoed, and the password is printed as <Hidden>.
        // ABCMASTER and the directory settings are not printed.
        Printer.println("ABCHOST: " + ABCHOST);
        Printer.println("ABCPORT: " + ABCPORT);
        Printer.println("ABCUSER: " + ABCUSER);
        Printer.println("ABCPASSWORD: <Hidden>");
        Printer.println("ABCJDBCDIR: " + ABCJDBCDIR);

        //Check For NULLs 
        if(ABCHOST==null || ABCPORT==null || ABCUSER==null || ABCPASSWORD==null || ABCJDBCDIR==null){
                // Only null fails this check, so an empty string read for any of the five settings
                // passes. The full list of names is printed no matter which one was missing.
                Printer.println("Environment Settings Not Found: Please Ensure Following Variables Have Been Set");
                Printer.println("ABCHOST");
                Printer.println("ABCPORT");
                Printer.println("ABCUSER");
                Printer.println("ABCPASSWORD");
                Printer.println("ABCJDBCDIR");
            return false;
        } 

        return true;

    }    

    /**
     * Closes the connection and discards any exception. That makes it callable from catch and
     * finally blocks with a null argument, where the NullPointerException is caught, or with an
     * object that is already closed.
     */
    public static void dispose(Connection object){
        try{
            object.close();
            object = null;
        }
        catch(Exception e){

        }
    }

    /**
     * getQueryResultDataGrid and getLogRows call this more than once on the same result set. Any
     * failure from a repeated close is absorbed by the empty catch.
     */
    public static void dispose(ResultSet object){
        try{
            object.close();
            object = null;
        }
        catch(Exception e){

        }
    }

    /**
     * Same close-and-ignore pattern as the other dispose overloads, here for a plain Statement.
     */
    public static void dispose(Statement object){
        try{
            object.close();
            object = null;
        }
        catch(Exception e){

        }
    }
    
    /**
     * Java picks this overload over the Statement one whenever the argument's static type is
     * PreparedStatement. It closes and ignores failures the same way.
     */
    public static void dispose(PreparedStatement object){
        try{
            object.close();
        }
        catch(Exception e){

        }
    }

    /**
     * Doubles each single quote so the value can sit inside a single-quoted SQL literal; for
     * example, it's becomes it''s. String.valueOf turns a null argument into the four-letter text
     * null instead of throwing.
     */
    private static String escapeSql(Object value){
        return(String.valueOf(value).replace("'","''"));
    }
    
    
    /**
     * Renders a result set as text. The first line holds the column names, then each row follows
     * on its own line, with every value passed through Crypt.encodeStr and the values joined by
     * commas. A limit of 0 means no limit. Any other limit is checked after a row is appended, so
     * limit + 1 rows come back: a limit of 2 yields three data rows. The result set is closed on
     * every exit path, and failures are rethrown to the caller.
     */
    public static String getQueryResultDataGrid(ResultSet rs, long limit) throws Exception{
        String retval = "";
        long counter = 0;

        try{

            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();

            // Column indexes are 0-based in the loop but 1-based in JDBC, hence i+1.
            for(int i = 0;i < columnCount;i++){         
                if(i == 0){
                    retval = Crypt.encodeStr(rsmd.getColumnName(i+1));
                }else{
                    retval = retval + "," + Crypt.encodeStr(rsmd.getColumnName(i+1));
                }               
            }

            // A newline goes before each row rather than after it, so the text has no trailing
            // newline, and an empty result set yields only the header line.
            while(rs.next()){
                retval = retval + "\n";

                for(int i = 0;i < columnCount;i++){     
                    String tVal = rs.getString(i+1);
                    // wasNull reports on the value read last, so it must directly follow the
                    // getString call for the same column. A SQL NULL is written as the text NULL
                    // before encoding.
                    if(rs.wasNull())
                        tVal = "NULL"; //Nuke out null's
                    if(i == 0){

                        retval = retval + Crypt.encodeStr(tVal);
                    }else{
                        retval = retval + "," + Crypt.encodeStr(tVal);  
                    }               
                }
                counter ++;
                // The check only runs for a nonzero limit and only after the current row is
                // already in retval. The return inside try still passes through finally, which
                // closes the result set.
                if(limit != 0)
                    if(counter > limit)
                        return retval;

            }
        }
        catch(Exception e){ 
            dispose(rs);
            throw e;
        }finally{
            dispose(rs);
        }
        return retval;
    }

    /**
     * Runs the query on a borrowed connection and returns at most 10001 data rows, because the
     * grid method lets one extra row past its limit. Any failure is rethrown as a new plain
     * Exception that carries the original message but not the original exception as its cause.
     */
    public static String getQueryResultDataGrid(String query) throws Exception{
        JdbcConnection pgJdbcConnection = null;
        ResultSet rs = null;
        try{
            pgJdbcConnection = jdbcConnectionManager.getJdbcConnection("ABC");
            rs = pgJdbcConnection.getResultSet(query);
            return getQueryResultDataGrid(rs, 10000);
        }
        catch(Exception e){ 
            throw new Exception("Error executing query: " + e.getMessage());
        }finally{
            // The grid method has already closed the result set by the time this runs.
            // Helper.unlock still receives it together with the connection.
            Helper.unlock(pgJdbcConnection,rs);
        }
        
        
    }

    /**
     * Reads the named column from the first row only. With an empty result, next() returns false
     * and the read on the unpositioned cursor throws, so the stack trace is printed and null is
     * returned. A null result can therefore mean no row, a SQL NULL or an error.
     */
    public static String getQueryValueString(String query_text,String column_name){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;
        try{
            String retVal = null;

            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            rs = jc.getResultSet(query_text);
            rs.next(); //Return a cursor for returned value(s)
            retVal = rs.getString(column_name);
            return(retVal);
        }
        catch(Exception e){
            e.printStackTrace();
            return(null);
        }
        finally{
            Helper.unlock(jc,rs);
        }


    }  

    /**
     * Loads the control_test rows once and caches those whose ControlTestMeta reports
     * isInitialized. Later calls return the same list object, so a change one caller makes to it
     * is seen by every other caller. On failure the cache is reset to null so the next call tries
     * again, and this call gets a fresh empty list.
     */
    public static synchronized List<ControlTestMeta> getRunTimeControlTestMetaList(){
        if(runTimeControlTestMetaList == null){
            //Setup object for query
            JdbcConnection jc = null;
            ResultSet rs = null;
            // The list is assigned before the query runs. Because the method holds the class lock,
            // no other caller of this method can see it half filled.
            runTimeControlTestMetaList = new ArrayList<ControlTestMeta>();

            try{
                jc = jdbcConnectionManager.getJdbcConnection("ABC");

                // The rows are ordered by type code and then by upper-cased name, so the cached
                // order is case-insensitive within each type.
                rs = jc.getResultSet("default","select * from control_test order by control_test_type_cd,upper(control_test_nm)");

                while(rs.next()){
                    ControlTestMeta meta = new ControlTestMeta(rs);

                    if(meta.isInitialized){
                        runTimeControlTestMetaList.add(meta);
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
                runTimeControlTestMetaList = null;
                return(new ArrayList<ControlTestMeta>());
            }
            finally{
                Helper.unlock(jc,rs);
            }
        }
        
        return(runTimeControlTestMetaList);

    }    

    /**
     * Uses the same query and isInitialized filter as the cached loader but builds a new list on
     * every call, so it reflects the table as it is now. On failure it returns the rows gathered
     * before the error rather than an empty list.
     */
    public static List<ControlTestMeta> getControlTestMeta(){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;
        List<ControlTestMeta> controlTests = new ArrayList<ControlTestMeta>();

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            String query = "select * from control_test order by control_test_type_cd,upper(control_test_nm)";
            rs = jc.getResultSet("default",query);


            while(rs.next()){
                ControlTestMeta meta = new ControlTestMeta(rs);

                if(meta.isInitialized){
                    controlTests.add(meta);    
                }
                
            }
        }
        catch(Exception e){
            e.printStackTrace();
            return(controlTests);
        }
        finally{
            Helper.unlock(jc,rs);
        }

        return(controlTests);
    } 

    /**
     * Builds a ControlTestMeta from the first row matching the id, without the isInitialized
     * filter that the list loaders apply. The loop ends after one row because controlTestMeta is
     * no longer null. With no match, or on an error, the result is null.
     */
    public static ControlTestMeta getControlTestMeta(String controlTestId){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;
        ControlTestMeta controlTestMeta = null;

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            rs = jc.getResultSet("default","select * from control_test where control_test_id='" + escapeSql(controlTestId) + "'");

            while(rs.next() && controlTestMeta==null){
                controlTestMeta = new ControlTestMeta(rs);     
            }
        }
        catch(Exception e){
            e.printStackTrace();
            return(controlTestMeta);
        }
        finally{
            Helper.unlock(jc,rs);
        }

        return(controlTestMeta);
    }

    public static List<File> getLibraryFiles(){
        List<File> files = new ArrayList<File>();     
        return(files);
    }

    public static String getLibraryFilesSparkCSV(){
        String retval = "";

        for(File f : getLibraryFiles()){
            if(retval.length()==0){
                retval = "file://" + f.getAbsolutePath();
            }else{
                retval = retval + " file://" + f.getAbsolutePath();
            }           
        }

        for(String f : RunBatch.jars){           
            retval = retval + " file://" + f;
        }


        return(retval);
    }
    
    /**
     * Returns the getControlTestData64 text of each initialized control test, in the same order as
     * the list loaders. An error stops the scan without rethrowing, so the array holds only the
     * entries read so far and may be empty.
     */
    public static String[] getControlTestMeta64(){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;
        List<String> controlTests = new ArrayList<String>();

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            rs = jc.getResultSet("default","select * from control_test order by control_test_type_cd,upper(control_test_nm)");


            while(rs.next()){
                ControlTestMeta meta = new ControlTestMeta(rs);

                if(meta.isInitialized){
                controlTests.add(meta.getControlTestData64());}
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            Helper.unlock(jc,rs);
        }

        return(controlTests.toArray(new String[controlTests.size()]));
    }        
    
    //Checks the credentials; records a failed attempt and updates the lock state when invalid
    public static boolean isValidUser(String userName,String password){
        // Counts rows where the user id matches case-insensitively, the stored password_md5 equals
        // Crypt.md5 of the given password ignoring case, and the account is not locked.
        // getJdbcQueryValueInt returns -1 on a query error, and that also lands in the failure
        // branch.
        String query = "select count(*) from t_user where upper(user_id)=upper('"+String.valueOf(userName).replace("'","''")+"') and upper(password_md5)=upper('"+Crypt.md5(password)+"') and is_locked=false";
 
        //Query Service account
        long count = PG.getJdbcQueryValueInt(query);

        // Any count above zero is accepted, so duplicate rows for the same user still count as a
        // valid login.
        if(count > 0){ //Here we test for valid user and not locked
            return(true);
        }else{
            // The audit row is inserted before updateLockState counts failures, so the current
            // failure is included. The eleventh failure within the hour is the one that pushes the
            // count past 10 and locks the account.
            String query_event = "insert into t_service_audit_invalid_auth (user_id) values ('"+userName.toUpperCase().trim().replace("'","''")+"')";
            PG.executeJdbcUpdate(query_event);          

            //This is only an update not a query. Lock account after more than 10 failed attempts if needed
            updateLockState(userName);
        }
        return(false);
    }    

    public static boolean isUserLocked(String userName){
        // One fixed account name is never reported as locked, whatever its row says.
        if(Helper.match(userName, "eltmaestro")){
            return(false);
        }
        // Every other name is looked up case-insensitively. A query error yields -1, which reads
        // as not locked.
        String query = "select count(*) from t_user where upper(user_id)=upper('"+String.valueOf(userName).replace("'","''")+"') and is_locked=true";
        long count =  getJdbcQueryValueInt(query);
        
        if(count > 0){
            return(true);
        }else{
            return(false);
        }  
    }    

    /**
     * Counts the user's failed attempts recorded in the last hour and locks the account once the
     * count exceeds 10. The age is computed as seconds divided by 3600: an attempt 45 minutes ago
     * gives 2700 / 3600 = 0.75 and counts, while one 61 minutes ago gives about 1.02 and does not.
     * The method returns true whenever the threshold is passed, even for the exempt account that
     * is left unlocked.
     */
    public static boolean updateLockState(String userName){
        String failed_count_query = "select count(*) from t_service_audit_invalid_auth where upper(user_id)=upper('"+String.valueOf(userName).replace("'","''")+"') and EXTRACT(EPOCH FROM current_timestamp-create_ts)/3600 <=1";
        long failed_count = getJdbcQueryValueInt(failed_count_query);

        //Specifies when account should lock
        if(failed_count > 10){   
            if(!Helper.match(userName, "eltmaestro")){
                PG.executeJdbcUpdate("update t_user set is_locked=true where upper(user_id)=upper('"+String.valueOf(userName).replace("'","''")+"')");   
            }
            return(true);
        }
        return(false);
    }    

    /**
     * A first-row read like getQueryValueString, but through the two-argument getResultSet with
     * "default". On failure it returns the text "NULL" rather than null, while a SQL NULL value
     * still comes back as Java null.
     */
    public static String getJdbcQueryValueString(String query_text,String column_name){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;
        String retVal = "NULL";

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            rs = jc.getResultSet("default",query_text);
            rs.next(); //Return a cursor for returned value(s)
            retVal = rs.getString(column_name);
            return(retVal);
        }
        catch(Exception e){
            e.printStackTrace();
            return(retVal);
        }
        finally{
            Helper.unlock(jc,rs);
        }

    }
    
    /**
     * Reads user_role from the first matching row. An unknown user makes the cursor read fail and
     * yields -1, while a SQL NULL role reads as 0 through getLong.
     */
    public static long getUserRoleInt(String user){
        String query = "select user_role from t_user where upper(user_id)=upper('"+String.valueOf(user).replace("'","''")+"')";
        return(getJdbcQueryValueInt(query));
    }



    /**
     * Reads column 1 of the first row, so the value comes from the query's first select item. An
     * error gives the text "NULL", and a SQL NULL gives Java null.
     */
    public static String getJdbcQueryValueString(String query_text){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;

        try{
            String retVal = null;

            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            rs = jc.getResultSet("default",query_text);
            rs.next(); //Return a cursor for returned value(s)
            retVal = rs.getString(1);
            return(retVal);
        }
        catch(Exception e){
            e.printStackTrace();
            return("NULL");
        }
        finally{
            Helper.unlock(jc,rs);
        }

    }     

    /**
     * Reads a long from the named column of the first row. -1 marks an error or an empty result,
     * and a SQL NULL reads as 0, so a stored value of -1 looks the same as a failure.
     */
    public static long getJdbcQueryValueInt(String query_text,String column_name){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;

        try{
            long retVal = 0;

            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            rs = jc.getResultSet("default",query_text);
            rs.next(); //Return a cursor for returned value(s)
            retVal = rs.getLong(column_name);
            return(retVal);
        }
        catch(Exception e){
            e.printStackTrace();
            return(-1);
        }
        finally{
            Helper.unlock(jc,rs);
        }


    }         

    /**
     * This column-1 version serves the count(*) queries above. A count(*) query always returns one
     * row, so -1 there can only mean the query failed.
     */
    public static long getJdbcQueryValueInt(String query_text){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;

        try{
            long retVal = 0;

            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            rs = jc.getResultSet("default",query_text);     
            rs.next(); //Return a cursor for returned value(s)
            retVal = rs.getLong(1);
            return(retVal);
        }
        catch(Exception e){
            e.printStackTrace();
            return(-1);
        }
        finally{
            Helper.unlock(jc,rs);
        }


    } 

    /**
     * Reads column 1 of the first row on a managed "ABC" connection. It returns the text "NULL" on
     * an error and Java null for a SQL NULL value.
     */
    public static String getQueryValueString(Connection conn,String query_text){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;
        String retVal = "NULL";

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            rs = jc.getResultSet("default",query_text);     
            rs.next(); //Return a cursor for returned value(s)
            retVal = rs.getString(1);

        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            Helper.unlock(jc,rs);
        }

        return(retVal); 

    }

    /**
     * The int counterpart of the named-column reader. An error, an empty result, a SQL NULL and a
     * real zero all come back as 0.
     */
    public static int getQueryValueInt(String query_text,String column_name){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;
        int retVal = 0;

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            rs = jc.getResultSet("default",query_text);
            rs.next(); //Return a cursor for returned value(s)
            retVal = rs.getInt(column_name);

        }
        catch(Exception e){
            e.printStackTrace();
            return(0);
        }
        finally{
            Helper.unlock(jc,rs);
        }

        return(retVal); 

    }    

    /**
     * Returns one entry per requested column from the first row, in the order given. If a read
     * fails partway, the list holds only the values read before it, and an empty result gives an
     * empty list.
     */
    public static List<String> getQueryValueString(String query_text,List<String> column_names){
        //Setup object for query
        List<String> strList = new ArrayList<String>();
        JdbcConnection jc = null;
        ResultSet rs = null;    

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            rs = jc.getResultSet("default",query_text);
            rs.next(); //Return a cursor for returned value(s)

            for(int i=0;i<column_names.size();i++){                
                strList.add(rs.getString(column_names.get(i)));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            Helper.unlock(jc,rs);
        }

        return(strList); 

    } 

    /**
     * Collects the named column from every row in result order, adding null for SQL NULL values.
     * On an error it prints the trace and returns the values read so far.
     */
    public static List<String> getQueryValueStringList(String query_text,String column_name){
        //Setup object for query
        List<String> outList = new ArrayList<String>();
        JdbcConnection jc = null;
        ResultSet rs = null;    

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            rs = jc.getResultSet("default",query_text);


            while(rs.next()){  //Return a cursor for returned value(s)                
                outList.add(rs.getString(column_name));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            Helper.unlock(jc,rs);
        }

        return(outList); 

    }  

    /**
     * Behaves like getQueryValueStringList, but an exception is discarded without printing
     * anything, so an error and a query with no rows both yield an empty list.
     */
    public static List<String> getQueryValueStringListSilent(String query_text,String column_name){
        //Setup object for query
        List<String> outList = new ArrayList<String>();
        JdbcConnection jc = null;
        ResultSet rs = null;    

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            rs = jc.getResultSet("default",query_text);


            while(rs.next()){  //Return a cursor for returned value(s)                
                outList.add(rs.getString(column_name));
            }
        }
        catch(Exception e){
            
        }
        finally{
            Helper.unlock(jc,rs);
        }

        return(outList); 

    }         


    /**
     * Records a job's lifecycle in t_workflow_state_history, keyed by job.RUN_SEQ_NUMBER.
     * INITIALIZED must come first: it sets RUN_SEQ_NUMBER from the epoch seconds and inserts the
     * row that STARTED and FINISHED later match by that number. Any other state value does
     * nothing.
     */
    public static void setWorkflowState(Job job, WorkflowStates state){
        if(state==WorkflowStates.INITIALIZED){
            //Get an epoch timestamp for the run sequence number
            job.RUN_SEQ_NUMBER = Helper.getEpochSeconds();

            //Insert The Initial Record 
            String sql = "insert into public.t_workflow_state_history(run_seq_number, run_number, job_id, job_name, initialized_ts, started_ts, finished_ts, status_code, status_value, record_updated) values" + 
            " (" + job.RUN_SEQ_NUMBER + ", " + job.batchRunNumber + ", " + job.jobId + ", '" + escapeSql(job.jobName) + "', " + "current_timestamp, null, null, 'INITIALIZED', 'INITIALIZED', current_timestamp)";
            // The numeric fields are concatenated as is, and only the job name is quote-escaped.
            executeJdbcUpdate(sql);

        }else if(state==WorkflowStates.STARTED){
            String sql = "update public.t_workflow_state_history set started_ts = current_timestamp, status_code='STARTED', status_value = 'RUNNING', record_updated = current_timestamp where run_seq_number = " + job.RUN_SEQ_NUMBER;
            executeJdbcUpdate(sql);

        }else if(state==WorkflowStates.FINISHED){
            // The final status_value is the text of job.processState, while status_code is always
            // FINISHED.
            String sql = "update public.t_workflow_state_history set finished_ts = current_timestamp, status_code='FINISHED', status_value = '" + job.processState.toString() + "', record_updated = current_timestamp where run_seq_number = " + job.RUN_SEQ_NUMBER;
            executeJdbcUpdate(sql);
        }



    }

    /**
     * Runs one update on a borrowed connection and returns its count. On failure it prints the
     * stack trace and the message to standard error and returns -1. The connection is released in
     * finally on both paths.
     */
    public static long executeJdbcUpdate(String query){
        JdbcConnection jdbcConnection = null;
        long update_count = 0;

        try{
            jdbcConnection = jdbcConnectionManager.getJdbcConnection("ABC");
            update_count = jdbcConnection.executeUpdate(query);
            return(update_count);
            
        }
        catch(Exception e){
            e.printStackTrace();
            Helper.stdErr(e.getMessage().toString()); 
        }
        finally{
            Helper.unlock(jdbcConnection);
        }

        return(-1);

    }

    /**
     * Serializes updates through the PG class lock, which the other static synchronized methods
     * such as getCounter, setJobStatus and deploy_job also use, so a slow update here delays them
     * too.
     */
    public synchronized static long executeJdbcUpdateSync(String query){
        return(executeJdbcUpdate(query));
    }  


    /**
     * The same as executeJdbcUpdate except that nothing is printed on failure; -1 still marks the
     * error.
     */
    public static long executeJdbcUpdateSilent(String query){
        JdbcConnection jdbcConnection = null;
        long update_count = 0;

        try{
            jdbcConnection = jdbcConnectionManager.getJdbcConnection("ABC");
            update_count = jdbcConnection.executeUpdate(query);
            return(update_count);
            
        }
        catch(Exception e){ 
        }
        finally{
            Helper.unlock(jdbcConnection);
        }

        return(-1);

    }


    // START: Control test related methods
    public static boolean hasTestPassed(BaseStep step, String testName){
        // Asks the database function get_control_test_status_by_nm for a result, passing the job's
        // batch run number and the test name, and returns the boolean it gives. A SQL NULL reads
        // as false through getBoolean. Errors are logged on the step and also give false, so false
        // alone does not tell a failed test from a failed lookup.
        JdbcConnection jdbcConnection = null;
        ResultSet rs = null;

        try{
            jdbcConnection = jdbcConnectionManager.getJdbcConnection("ABC");
            String query = "select get_control_test_status_by_nm(" + step.job.batchRunNumber + ",'"+ escapeSql(testName) + "')";
            rs = jdbcConnection.getResultSet(query);
            rs.next();

            boolean retVal = rs.getBoolean(1);
            return(retVal);

        }
        catch(Exception e){
            step.dbLogError(e);
            return(false);
        }
        finally{
            Helper.unlock(jdbcConnection,rs);
        }
    }

    /**
     * Calls set_expected_test_value_by_test_nm once per row on a single borrowed connection,
     * passing the quote-escaped test name and grouping key and the row's value unquoted. It
     * returns true once every row has been sent, including when the list is empty. The first
     * failure stops the loop, logs on the step and returns false, and the rows already sent stay
     * written.
     */
    public static boolean writeExpectedControlTestResult(BaseStep step, List<ControlTestRow> ctRowList, String testName){
        ResultSet rs = null;
        JdbcConnection jdbcConnection = null;

        try{
            jdbcConnection = jdbcConnectionManager.getJdbcConnection("ABC");
            String query = "select set_expected_test_value_by_test_nm(" + step.job.batchRunNumber + ", '"+testName+"','KEY', VALUE)";

            // Parse the control test rows to create the SQL
            for(ControlTestRow ctRow : ctRowList){
                query = "select set_expected_test_value_by_test_nm(" + step.job.batchRunNumber + ", '"+escapeSql(testName)+"','"+escapeSql(ctRow.groupingKey)+"', " +  ctRow.value + ")";
                rs = jdbcConnection.getResultSet(query);
            }

            return(true);
            
        }
        catch(Exception e){
            step.dbLogError(e);
            return(false);
        }
        finally{
            Helper.unlock(jdbcConnection,rs);
        }
    }

    /**
     * Mirrors writeExpectedControlTestResult but calls set_actual_test_value_by_test_nm, with the
     * same per-row behaviour on empty lists and failures.
     */
    public static boolean writeActualControlTestResult(BaseStep step, List<ControlTestRow> ctRowList, String testName){
        ResultSet rs = null;
        JdbcConnection jdbcConnection = null;

        try{
            jdbcConnection = jdbcConnectionManager.getJdbcConnection("ABC");
            String query = "select set_actual_test_value_by_test_nm(" + step.job.batchRunNumber + ", '"+testName+"','KEY', VALUE)";

            // Parse the control test rows to create the SQL
            for(ControlTestRow ctRow : ctRowList){
                query = "select set_actual_test_value_by_test_nm(" + step.job.batchRunNumber + ", '"+escapeSql(testName)+"','"+escapeSql(ctRow.groupingKey)+"', " +  ctRow.value + ")";
                rs = jdbcConnection.getResultSet(query);
            }

            return(true);
            
        }
        catch(Exception e){
            step.dbLogError(e);
            return(false);
        }
        finally{
            Helper.unlock(jdbcConnection,rs);
        }
    }    
    // END: Control test related methods


    // START: Data validity methods
    public static String getDataValidityStartTs(String type_code){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            // Each data-validity helper calls one database function with a quote-escaped argument,
            // aliases the result as result_data and returns it as text. An error gives the text
            // "NULL", while a SQL NULL result gives Java null.
            String query = "select calculate_data_validity_start_ts('"+escapeSql(type_code)+"') as result_data";
            rs = jc.getResultSet("default",query);

            rs.next();
            String retVal = rs.getString("result_data");
            return(retVal);
        }
        catch(Exception e){
            e.printStackTrace();
            return("NULL");
        }
        finally{
            Helper.unlock(jc,rs);
        }
    }

    public static String getDataValidityEndTs(String batch_name){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            // Same pattern as the start helper, but keyed by batch name and calling
            // calc_end_data_validity_ts.
            String query = "select calc_end_data_validity_ts('"+escapeSql(batch_name)+"') as result_data";
            rs = jc.getResultSet("default",query);

            rs.next();
            String retVal = rs.getString("result_data");
            return(retVal);
        }
        catch(Exception e){
            e.printStackTrace();
            return("NULL");
        }
        finally{
            Helper.unlock(jc,rs);
        }
    }

    public static String getDataValidityPeriod(String batch_type_code){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            // Same pattern again, keyed by batch type code and returning the period text from
            // calculate_data_validity_period.
            String query = "select calculate_data_validity_period('"+escapeSql(batch_type_code)+"') as result_data";
            rs = jc.getResultSet("default",query);

            rs.next();
            String retVal = rs.getString("result_data");
            return(retVal);
        }
        catch(Exception e){
            e.printStackTrace();
            return("NULL");
        }
        finally{
            Helper.unlock(jc,rs);
        }
    }    
    // END: Data validity methods

    

    public static String getLatestBatchStatus(String batch_name){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            // coalesce turns a missing status into the text NULL inside the query, so the method
            // returns "NULL" both when the batch has no status and when the query fails.
            String query = "select coalesce(get_latest_batch_status('"+escapeSql(batch_name)+"'),'NULL') as batch_status";
            rs = jc.getResultSet("default",query);

            rs.next();
            String retVal = rs.getString("batch_status");
            return(retVal);
        }
        catch(Exception e){
            e.printStackTrace();
            return("NULL");
        }
        finally{
            Helper.unlock(jc,rs);
        }
    }

    public static boolean isBatchRunning(String batchName) {
        // Returns the negation of Helper.isDoneState, not of the isDoneState defined in this
        // class, so whether the "NULL" fallback counts as running depends on how that method
        // treats the text NULL.
        return(!Helper.isDoneState(getLatestBatchStatus(batchName)));
    }
    
    // WaterMark Methods
    // START: Watermark getters
    public static String getHighWatermarkValueBatch(String batch_name){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            // Returns the function's result as text. The catch and the fall-through path both
            // return "NULL", and nothing is printed on failure, unlike most helpers above.
            String query = "select get_last_batch_highwater_mark_by_nm('"+escapeSql(batch_name)+"') as result_data";
            rs = jc.getResultSet("default",query);

            rs.next();
            
            if(!rs.wasNull()){
                String retVal = rs.getString("result_data");
                return(retVal);
            }
            
        }
        catch(Exception e){
            return("NULL");
        }
        finally{
            Helper.unlock(jc,rs);
        }
        return("NULL");
    }

    public static String getLowWatermarkValueBatch(String batch_name){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            // Same shape as the high-watermark batch getter, calling the lowwater function
            // instead.
            String query = "select get_last_batch_lowwater_mark_by_nm('"+escapeSql(batch_name)+"') as result_data";
            rs = jc.getResultSet("default",query);

            rs.next();
            
            if(!rs.wasNull()){
                String retVal = rs.getString("result_data");
                return(retVal);
            }
            
        }
        catch(Exception e){
            return("NULL");
        }
        finally{
            Helper.unlock(jc,rs);
        }
        return("NULL");
    }

    public static String getHighWatermarkValueJob(String job_name){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            // Takes the job's newest batch run, by highest batch_run_num, that has a high
            // watermark, matching the job name case-insensitively. When no such row exists,
            // reading column 1 throws and the method returns "NULL".
            String sql = "select coalesce(r.job_highwater_mark,'NULL') AS watermark_value from batch_cycle_run_job r join job j on r.job_id=j.job_id where upper(j.job_nm)=upper('"+escapeSql(job_name)+"') and r.job_highwater_mark is not null order by batch_run_num desc limit 1";
            rs = jc.getResultSet("default",sql);

            rs.next();
         
            if(!rs.wasNull()){
                String retVal = rs.getString(1);
                return(retVal);            
            }            
                              
        }
        catch(Exception e){
            
            return("NULL");
        }
        finally{
            Helper.unlock(jc,rs);
        }

        return("NULL");
    }

    public static String getLowWatermarkValueJob(String job_name){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            // Unlike the high-watermark lookup, this filters on job_status_cd COMPLETE instead of
            // on a non-null mark. It takes the newest completed run, and coalesce turns a missing
            // mark in that run into the text NULL.
            String sql = "select coalesce(r.job_lowwater_mark,'NULL') AS watermark_value from batch_cycle_run_job r join job j on r.job_id=j.job_id where upper(j.job_nm)=upper('"+escapeSql(job_name)+"') and job_status_cd='COMPLETE' order by batch_run_num desc limit 1";
            rs = jc.getResultSet("default",sql);

            rs.next();
         
            if(!rs.wasNull()){
                String retVal = rs.getString(1);
                return(retVal);            
            }
                              
            
        }
        catch(Exception e){
            return("NULL");
        }
        finally{
            Helper.unlock(jc,rs);
        }

        return("NULL");
    }

    public static String getLowWatermarkValueJobIgnore(String job_name, Long ignore_run){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            // Same as getLowWatermarkValueJob but skips the run numbered ignore_run, so the
            // current run can read the mark left by an earlier completed run. A null ignore_run is
            // concatenated as the text null; batch_run_num != null is never true in SQL, so no row
            // matches and "NULL" is returned.
            String sql = "select coalesce(r.job_lowwater_mark,'NULL') AS watermark_value from batch_cycle_run_job r join job j on r.job_id=j.job_id where batch_run_num!="+ignore_run+" and upper(j.job_nm)=upper('"+escapeSql(job_name)+"') and job_status_cd='COMPLETE' order by batch_run_num desc limit 1";
            rs = jc.getResultSet("default",sql);

            rs.next();
         
            if(!rs.wasNull()){
                String retVal = rs.getString(1);
                return(retVal);            
            }
                              
            
        }
        catch(Exception e){
            return("NULL");
        }
        finally{
            Helper.unlock(jc,rs);
        }

        return("NULL");
    }
    // END: Watermark getters

    public static String getBatchRunNumber(long batch_id){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            // max() returns one row even when the batch has no runs, so in that case the result is
            // Java null; "0" comes back only on an error.
            String query_old = "select max(batch_run_num) as last_run_num from batch_cycle_run where batch_cycle_id="+batch_id;
            rs = jc.getResultSet("default",query_old);

            rs.next();
            String retVal = rs.getString("last_run_num");
            return(retVal);
        }
        catch(Exception e){
            e.printStackTrace();
            return("0");
        }
        finally{
            Helper.unlock(jc,rs);
        }
    }  

    //Retrieve Batch Run Num
    public static String getBatchRunNumber(String batch_name){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            // The batch name is resolved to its id in a subquery. If more than one batch_cycle
            // matches case-insensitively, the database rejects the subquery and the method returns
            // "0".
            String query_old = "select max(batch_run_num) as last_run_num from batch_cycle_run where batch_cycle_id=(select batch_cycle_id from batch_cycle where upper(batch_cycle_nm)=upper('"+escapeSql(batch_name)+"'))";
            rs = jc.getResultSet("default",query_old);

            rs.next();
            String retVal = rs.getString("last_run_num");
            return(retVal);
        }
        catch(Exception e){
            e.printStackTrace();
            return("0");
        }
        finally{
            Helper.unlock(jc,rs);
        }
    }   

    // START: Watermark setter methods
    public static void setHighWatermarkValueBatch(long batch_run_number, String value){
        // Unlike the job setters, single quotes are removed rather than doubled, and case is kept:
        // the value "a'b " is stored as ab.
        String query = "update batch_cycle_run set batch_cycle_highwater_mark='"+value.replace("'","").trim()+"' where batch_run_num="+batch_run_number;
        executeJdbcUpdate(query);
    }

    public static void setLowWatermarkValueBatch(long batch_run_number, String value){
        // Follows the same quote-removal and trim rules as the high-watermark batch setter.
        String query = "update batch_cycle_run set batch_cycle_lowwater_mark='"+value.replace("'","").trim()+"' where batch_run_num="+batch_run_number;
        executeJdbcUpdate(query);
    }

    public static void setHighWatermarkValueJob(long batch_run_number, long job_id, String watermark_value){
        // Job watermarks are upper-cased, trimmed and quote-doubled. The value " ab'c " appears as
        // 'AB''C' in the SQL and is stored as AB'C.
        String query = "UPDATE batch_cycle_run_job SET job_highwater_mark='"+escapeSql(watermark_value.toUpperCase().trim())+"' WHERE job_id=" + job_id + " AND batch_run_num=" + batch_run_number;
        executeJdbcUpdate(query);
    }

    /**
     * When any step of the job failed or was skipped, this writes the low watermark of the latest
     * earlier completed run, excluding this run, instead of the requested value. The requested
     * value is used when there were no failures or skips, or when Helper.isNullOrEmptyStr accepts
     * that earlier value. Each branch logs the value it wrote on the step.
     */
    public static void setLowWatermarkValueJob(BaseStep step_in, long batch_run_number, long job_id, String watermark_value){

        step_in.dbLogInfo("WM Set Requested: " + watermark_value);

        //Check to see if there were failures or skips on the job
        int skipOrFailCount = step_in.job.get_Failed_Skipped_Steps_Count();

        // The fail/skip count comes from the job held by the step, and any count above zero takes
        // the earlier-mark branch.
        if(skipOrFailCount > 0){
            String last_watermark = getLowWatermarkValueJobIgnore(step_in.job.jobName,batch_run_number);

            step_in.dbLogInfo("WM Previous: " + last_watermark);
            if(!Helper.isNullOrEmptyStr(last_watermark)){
                String query = "UPDATE batch_cycle_run_job SET job_lowwater_mark='"+escapeSql(last_watermark.toUpperCase().trim())+"' WHERE job_id=" + job_id + " AND batch_run_num=" + batch_run_number;
                executeJdbcUpdate(query);

                step_in.dbLogInfo("WM Set To [Previous Value]: " + last_watermark);
            }else{
                String query = "UPDATE batch_cycle_run_job SET job_lowwater_mark='"+escapeSql(watermark_value.toUpperCase().trim())+"' WHERE job_id=" + job_id + " AND batch_run_num=" + batch_run_number;
                executeJdbcUpdate(query);

                step_in.dbLogInfo("WM Set To [Requested Value]: " + watermark_value);
            }
        }else{
            String query = "UPDATE batch_cycle_run_job SET job_lowwater_mark='"+escapeSql(watermark_value.toUpperCase().trim())+"' WHERE job_id=" + job_id + " AND batch_run_num=" + batch_run_number;
            executeJdbcUpdate(query);

            step_in.dbLogInfo("WM Set To [Requested Value]: " + watermark_value);
        }



    }
    // END: Watermark setter methods

    public synchronized static long deploy_job(String job_name,String job_description){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            // The database function deploy_job returns the job id. The method is synchronized on
            // the PG class, so deployments from this process run one at a time, and it returns -1
            // on an error.
            String query = "select deploy_job('"+escapeSql(job_name)+"','"+escapeSql(job_description)+"') as job_id";
            rs = jc.getResultSet("default",query);

            rs.next();
            long retVal = rs.getLong("job_id");
            return(retVal);
        }
        catch(Exception e){
            e.printStackTrace();
            return(-1);
        }
        finally{
            Helper.unlock(jc,rs);
        }
    }

    /**
     * Delegates to JdbcConnection.getQueryTuple and returns null on any error without printing.
     * makeJobInitialize treats that null as "no existing row".
     */
    public static String getTuple(String query){
        //Setup object for query
        JdbcConnection jc = null;

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            return(jc.getQueryTuple(query));
        }
        catch(Exception e){ 
            return(null);
        }
        finally{
            Helper.unlock(jc);
        }
    }


    // START: Job Related Methods
    public static String getLogRows(String query){
        // Builds plain comma-separated text. The first line is the column names, and each row
        // starts with CRLF, with SQL NULL written as lower-case null. Values are written as
        // returned, without quoting or encoding. On an error it returns whatever was built so far,
        // which may be only the header.
        StringBuilder output = new StringBuilder();

        //Setup object for query
        ResultSet rs = null;
        JdbcConnection jc = null;
        
        try{

            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            rs =  jc.getResultSet(query);
            ResultSetMetaData rsmd = rs.getMetaData();

            int colCount = rsmd.getColumnCount();

            for(int c=1;c<=colCount;c++){

                // The header uses the buffer length to spot the first column, while the row loop
                // below uses c==1.
                if(output.length()==0){

                    output.append(rsmd.getColumnName(c));
                }else{
                    output.append("," + rsmd.getColumnName(c));
                }                
               
            }

            while(rs.next()){
                for(int c=1;c<=colCount;c++){
                    String val = rs.getString(c);

                    if(c==1){
                        output.append("\r\n");
                    }

                    if(rs.wasNull()){
                        val = "null";
                    }

                    if(c==1){
                        output.append(val);
                    }else{
                        output.append("," + val);
                    }
                }
            }
            // The result set is closed here on success, again in finally, and in catch on error;
            // the empty catch in dispose absorbs the repeated closes.
            dispose(rs);

        }
        catch(Exception e){
            dispose(rs);
        }
        finally{
            dispose(rs);
            Helper.unlock(jc);
        }

        return(output.toString());
    }    
    
    /**
     * Returns job_status_cd for the job in that batch run, resolving the job by name through
     * get_existing_job_id. It returns null when no row exists or the query fails. Because it is
     * synchronized on the PG class, it waits behind setJobStatus and the other class-locked
     * methods.
     */
    public synchronized static String getJobStatus(long batch_run_num,String job_name){
        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;
        String retval = null;

        try{
            jc = jdbcConnectionManager.getJdbcConnection("ABC");
            String query = "select job_status_cd from batch_cycle_run_job where batch_run_num="+batch_run_num+" and job_id=get_existing_job_id('"+escapeSql(job_name)+"')";
            rs = jc.getResultSet("default",query);

            if(rs.next()){
                retval = rs.getString("job_status_cd");
            }  
        }
        catch(Exception e){
            e.printStackTrace();
            return(null);
        }finally{
            Helper.unlock(jc,rs);
        }

        return(retval); 
    }
    
    /**
     * Maps the status text to MaestroState. CANCELLED is folded into FAILED, and anything that
     * matches none of the listed texts, including a null from a missing row, gives UNKNOWN.
     */
    public static MaestroState getJobState(long batch_run_num,String job_name){
        String job_status = getJobStatus(batch_run_num,job_name);

        if(Helper.match(job_status, "INITIALIZED")) return MaestroState.INITIALIZED;
        if(Helper.match(job_status, "RUNNING")) return MaestroState.RUNNING;
        if(Helper.match(job_status, "COMPLETE")) return MaestroState.COMPLETE;
        if(Helper.match(job_status, "FAILED")) return MaestroState.FAILED;
        if(Helper.match(job_status, "TERMINATED")) return MaestroState.TERMINATED;
        if(Helper.match(job_status, "CANCELLED")) return MaestroState.FAILED;
        if(Helper.match(job_status, "SKIPPED")) return MaestroState.SKIPPED;
        if(Helper.match(job_status, "COMPLETE_OVERRIDE")) return MaestroState.COMPLETE_OVERRIDE;

        return MaestroState.UNKNOWN;
    }
    
    /**
     * First stamps job_run_start_ts for RUNNING, or job_run_end_ts for COMPLETE,
     * COMPLETE_OVERRIDE, FAILED, SKIPPED or TERMINATED. It then calls set_job_run_status and
     * returns the job_id that function yields, or -1 when no row or an error comes back. Any other
     * status text, such as INITIALIZED, skips the stamp and only sets the status.
     */
    public synchronized static long setJobStatus(long batch_run_num,long job_id,String job_status){

        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;

        try{            
            jc = jdbcConnectionManager.getJdbcConnection("ABC");

            //Stamp the start or end time of the job run depending on the new status
            if(Helper.match(job_status, MaestroState.RUNNING.toString())){
                jc.executeUpdate("update batch_cycle_run_job set job_run_start_ts=current_timestamp where batch_run_num="+batch_run_num+" and job_id="+job_id);
            }else if(Helper.match(job_status, MaestroState.COMPLETE.toString())){
                jc.executeUpdate("update batch_cycle_run_job set job_run_end_ts=current_timestamp where batch_run_num="+batch_run_num+" and job_id="+job_id);
            }else if(Helper.match(job_status, MaestroState.COMPLETE_OVERRIDE.toString())){
                jc.executeUpdate("update batch_cycle_run_job set job_run_end_ts=current_timestamp where batch_run_num="+batch_run_num+" and job_id="+job_id);
            }
            else if(Helper.match(job_status, MaestroState.FAILED.toString())){
                jc.executeUpdate("update batch_cycle_run_job set job_run_end_ts=current_timestamp where batch_run_num="+batch_run_num+" and job_id="+job_id);
            }
            else if(Helper.match(job_status, MaestroState.SKIPPED.toString())){
                jc.executeUpdate("update batch_cycle_run_job set job_run_end_ts=current_timestamp where batch_run_num="+batch_run_num+" and job_id="+job_id);
            }else if(Helper.match(job_status, MaestroState.TERMINATED.toString())){
                jc.executeUpdate("update batch_cycle_run_job set job_run_end_ts=current_timestamp where batch_run_num="+batch_run_num+" and job_id="+job_id);
            }

            // The branches above compare job_status with the MaestroState names via toString, so a
            // caller's text must match those names for a timestamp to be written.
            String query = "select set_job_run_status("+batch_run_num+","+job_id+",'"+escapeSql(job_status)+"') as job_id";

            rs = jc.getResultSet("default",query);
            if(rs.next()){
                long retVal = rs.getLong("job_id");
                return(retVal);
            }else{
                return(-1);
            }                    
        }
        catch(Exception e){
            e.printStackTrace();
            return(-1);
        }
        finally{
            Helper.unlock(jc,rs);
        }
    }
    
    public static void makeJobInitialize(long batch_run_num,long job_id,String job_status){
        
        // count(*) always returns one row, so getTuple yields a number here unless the query
        // itself fails.
        String count = getTuple("select count(*) from batch_cycle_run_job where batch_run_num="+batch_run_num+" and job_id="+job_id);
        
        // A null or empty tuple is treated as no existing row and the insert goes ahead; only a
        // count above zero skips it.
        if(!Helper.isNullOrEmptyStr(count) && Integer.parseInt(count) > 0){
            return;            
        }
                
        String query = "INSERT INTO batch_cycle_run_job(batch_run_num, job_id, job_status_cd)" + 
                       " VALUES (" + batch_run_num + "," + job_id + ",'" + escapeSql(job_status) + "')";
                
        executeJdbcUpdate(query);
        
    }
    

    /**
     * Leaves row creation to the database function make_batch_cycle_run_job and returns the id it
     * reports, or -1 on an error. Unlike makeJobInitialize, no existence check happens in Java
     * before the call.
     */
    public static long setJobInitialState(long batch_run_num,long job_id,String job_status){

        //Setup object for query
        JdbcConnection jc = null;
        ResultSet rs = null;

        try{            
            jc = jdbcConnectionManager.getJdbcConnection("ABC");



            String query = "select make_batch_cycle_run_job("+batch_run_num+","+job_id+",'"+escapeSql(job_status)+"') as job_id";

            rs = jc.getResultSet("default",query);
            rs.next();
            long retVal = rs.getLong("job_id");
            return(retVal);
        }
        catch(Exception e){
            e.printStackTrace();
            return(-1);
        }
        finally{
            Helper.unlock(jc,rs);
        }
    }
    // END: Job Related Methods

    // START: Remaining methods
    public static boolean isTickComplete(long last_tick_time_seconds,long wait_time_seconds){

        // True only once the current epoch second is strictly past the last tick plus the wait.
        // With a last tick of 1000 and a wait of 60, the result is false at 1060 and true from
        // 1061.
        if(Helper.getEpochSeconds() > (last_tick_time_seconds + wait_time_seconds)){
            return(true);
        }else{
            return(false);
        }

    }

    public static File getAppTempDirLocal(String app_name){
        // Joins with "/" rather than Helper.getSystemPathSeparator, and lower-cases the name after
        // Helper.getProperAttributeName has processed it.
        File dir = new File(MAESTRO_TMP_DIR + "/" + Helper.getProperAttributeName(app_name).toLowerCase());

        if(dir.exists()){
            // A plain file with the folder's name is deleted and replaced by a folder. An existing
            // folder is returned as is.
            if(!dir.isDirectory()){
                dir.delete();
                dir.mkdirs();
            }
        }else{
            dir.mkdirs();
        }

        return(dir);
    }
    
    /**
     * Treats both spellings of terminal states as done, such as COMPLETE and COMPLETED or FAIL and
     * FAILED, plus TERMINATED, SKIPPED and CANCELLED. Any text not listed here, such as RUNNING,
     * INITIALIZED or NULL, returns false.
     */
    public static boolean isDoneState(String state){
        if(Helper.match(state, "COMPLETE")) return true;
        if(Helper.match(state, "COMPLETED")) return true;
        if(Helper.match(state, "FAILED")) return true;
        if(Helper.match(state, "FAIL")) return true;
        if(Helper.match(state, "TERMINATED")) return true;
        if(Helper.match(state, "COMPLETE_OVERRIDE")) return true;
        if(Helper.match(state, "COMPLETED_OVERRIDE")) return true;
        if(Helper.match(state, "SKIPPED")) return true;
        if(Helper.match(state, "CANCELLED")) return true;
        
        return false;
    }
    // END: Remaining methods

}
