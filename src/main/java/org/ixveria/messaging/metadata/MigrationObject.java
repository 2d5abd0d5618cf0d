/*
 * Migrates one named object into the current environment and returns a text report of what it
 * found and did. The constructor stores the type, name and content and starts the report with the
 * bracketed name. migrate then branches on the type: a JOB is written as a file into the deployed
 * files directory, SSH, JDBC and GENERAL connections are inserted into their tables only when no
 * row with that name exists, and CONTROLTEST only reports. Connection content is pipe-separated
 * with each field passed through Crypt.decodeStr, while job content is decoded whole. Debug mode
 * reports the plan without writing, and exceptions end up as ERROR lines in the report rather than
 * leaving the method.
 */
package org.ixveria.messaging.metadata;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.commons.io.FileUtils;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class MigrationObject
{
    /**
     * Overwritten by the constructor. migrate compares it through Helper.match, and a type
     * matching none of the branches adds nothing to the report.
     */
    public String objectType="JOB";
    public String objectName="";
    public String objectContent="";
    /**
     * Accumulated report. migrate never clears it, so a second call appends to the first call's
     * lines.
     */
    public String output="";

    public MigrationObject(String object_type, String object_name, String object_content)
    {
        objectType = object_type;
        objectName = object_name;
        objectContent = object_content;

        output="["+object_name+"]";
    }

    public String migrate(boolean debug) throws Exception
    {
        try
        {
            boolean exists=false;
            if (Helper.match(objectType,"JOB"))
            {
                // If the directory cannot be listed, listFiles returns null and the loop below
                // throws, which the outer catch turns into a Migration Failed line.
                File f = new File(PG.MAESTRO_DEPLOYED_FILES_DIR);
                File[] files = f.listFiles();
                for (File w:files)
                {
                    // Existence is decided by comparing each file name with objectName. An
                    // existing file is overwritten below, hence mode replace.
                    if (Helper.match(w.getName(),objectName)) { exists=true; }
                }

                if (exists) { info("exists"); info("migration mode : replace"); info("post migration action : none"); } else {info("does not exist"); info("migration mode : migrate"); info("post migration action : none"); }

                if (debug)
                {
                    info("-");
                }
                else
                {
                    File target = new File(f.getAbsolutePath()+Helper.getSystemPathSeparator()+objectName);
                    // Canonical paths resolve .. segments and links, so a name such as ../other is
                    // rejected before anything is written.
                    if (!target.getCanonicalFile().toPath().startsWith(f.getCanonicalFile().toPath()))
                    {
                        throw new Exception("Object name resolves outside the deployed files directory: "+objectName);
                    }
                    // The whole content is decoded and written with the platform default charset,
                    // replacing any file of the same name.
                    FileUtils.writeStringToFile(target, Crypt.decodeStr(objectContent), Charset.defaultCharset());
                    info("Migration SUCCESSFUL");
                }
            }
            else if (Helper.match(objectType,"SSH"))
            {
                // The name is embedded in the count query after sqlLiteral. An existing connection
                // is skipped, never updated.
                exists = Helper.isTrue(PG.getJdbcQueryValueString("select count(*) from connection2 where connection_type_cd='H' and connection_nm='"+sqlLiteral(objectName)+"'"));
                if (exists) { info("exists"); info("migration mode : skip"); info("post migration action : none"); } else {info("does not exist"); info("migration mode : migrate"); info("post migration action : verify environment specific ssh connection property for this item");}

                if (debug)
                {
                    info("-");
                }
                else if (!exists)
                {
                    // Fields in order are name, port, host, login, password and an optional
                    // database instance. secondary_distinguished_nm is always stored empty and
                    // connection_type_cd always H.
                    String query="insert into connection2(connection_nm,port_num,host_distinguished_nm,secondary_distinguished_nm,login_nm,password_encrypted_txt,connection_type_cd,database_instance_nm) "+
                            "values(?,?,?,'',?,?,'H',?)";

                    JdbcConnection jdbcConnection=null;
                    PreparedStatement ps=null;
                    try
                    {
                        // split drops trailing empty strings, so an empty last field lowers the
                        // count. Fewer than five fields throws an index error that the catch below
                        // reports as Migration FAILED.
                        String[] tuples = objectContent.split("\\|");
                        // without a sixth field the database instance name is stored empty
                        if (tuples.length==5) { query="insert into connection2(connection_nm,port_num,host_distinguished_nm,secondary_distinguished_nm,login_nm,password_encrypted_txt,connection_type_cd,database_instance_nm) values(?,?,?,'',?,?,'H','')"; }

                        // The connection comes from the manager under ABC, with this object and
                        // default passed to connect. Helper.unlock in the finally block is reached
                        // whether the insert succeeds or fails.
                        jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
                        Connection c= jdbcConnection.connect(this,"default");
                        ps = c.prepareStatement(query);

                        ps.setString(1, Crypt.decodeStr(tuples[0]));

                        // The port field must decode to a whole number, or parseLong throws and
                        // the insert is reported as failed.
                        ps.setLong(2,Long.parseLong(Crypt.decodeStr(tuples[1])));

                        ps.setString(3, Crypt.decodeStr(tuples[2]));

                        ps.setString(4, Crypt.decodeStr(tuples[3]));

                        ps.setString(5, Crypt.decodeStr(tuples[4]));

                        // Only a six-field row binds the sixth placeholder; with five fields the
                        // query above has no sixth placeholder.
                        if (tuples.length==6) { ps.setString(6,Crypt.decodeStr(tuples[5])); }

                        ps.executeUpdate();
                        info("Migration SUCCESSFUL");

                    }
                    catch(Exception e)
                    {
                        // Failures stay inside this branch: the message and a FAILED line go to
                        // the report, the stack trace to standard error, and the outer catch is
                        // not reached.
                        error(e.getMessage());
                        e.printStackTrace();
                        error("Migration FAILED");
                    }
                    finally
                    {
                        Helper.unlock(jdbcConnection,ps);
                    }
                }
            }
            else if (Helper.match(objectType,"JDBC"))
            {
                exists = Helper.isTrue(PG.getJdbcQueryValueString("select count(*) from t_jdbc where connection_name='"+sqlLiteral(objectName)+"'"));
                if (exists) { info("exists"); info("migration mode : skip"); info("post migration action : none"); } else {info("does not exist"); info("migration mode : migrate"); info("post migration action : verify environment specific jdbc connection property for this item");}

                if (debug)
                {
                    info("-");
                }
                else if (!exists)
                {
                    // create_ts is filled by the database. The seven placeholders take the seven
                    // decoded fields in order: id, name, connection string, driver name, user,
                    // password64 and driver jar.
                    String query="insert into t_jdbc(connection_id,connection_name,connection_string,jdbc_driver_name,user_name,password64,jdbc_driver_jar,create_ts) "+
                            "values(?,?,?,?,?,?,?,current_timestamp)";

                    JdbcConnection jdbcConnection=null;
                    PreparedStatement ps=null;
                    try
                    {
                        // Fewer than seven fields, including trailing empty ones dropped by split,
                        // throws an index error reported as Migration FAILED.
                        String[] tuples = objectContent.split("\\|");

                        jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
                        Connection c= jdbcConnection.connect(this,"default");
                        ps = c.prepareStatement(query);

                        ps.setString(1, Crypt.decodeStr(tuples[0]));
                        ps.setString(2, Crypt.decodeStr(tuples[1]));
                        ps.setString(3, Crypt.decodeStr(tuples[2]));
                        ps.setString(4, Crypt.decodeStr(tuples[3]));
                        ps.setString(5, Crypt.decodeStr(tuples[4]));
                        ps.setString(6, Crypt.decodeStr(tuples[5]));
                        ps.setString(7, Crypt.decodeStr(tuples[6]));

                        ps.executeUpdate();
                        info("Migration SUCCESSFUL");

                    }
                    catch(Exception e)
                    {
                        error(e.getMessage());
                        e.printStackTrace();
                        error("Migration FAILED");
                    }
                    finally
                    {
                        Helper.unlock(jdbcConnection,ps);
                    }
                }
            }
            else if (Helper.match(objectType,"GENERAL"))
            {
                // Existence is checked by objectName, but the inserted connection_name comes from
                // the second content field, so the two match only when the content carries the
                // same name.
                exists = Helper.isTrue(PG.getJdbcQueryValueString("select count(*) from t_connection_general where connection_name='"+sqlLiteral(objectName)+"'"));
                if (exists) { info("exists"); info("migration mode : skip"); info("post migration action : none"); } else {info("does not exist"); info("migration mode : migrate"); info("post migration action : verify environment specific general/cloud connection property for this item");}

                if (debug)
                {
                    info("-");
                }
                else if (!exists)
                {
                    String query="insert into t_connection_general(connection_type_name, connection_name, connection_parameters) "+
                            "values(?,?,?)";

                    JdbcConnection jdbcConnection=null;
                    PreparedStatement ps=null;
                    try
                    {
                        // Three fields: connection type name, connection name and parameters.
                        String[] tuples = objectContent.split("\\|");

                        jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
                        Connection c= jdbcConnection.connect(this,"default");
                        ps = c.prepareStatement(query);

                        ps.setString(1, Crypt.decodeStr(tuples[0]));
                        ps.setString(2, Crypt.decodeStr(tuples[1]));
                        ps.setString(3, Crypt.decodeStr(tuples[2]));

                        ps.executeUpdate();
                        info("Migration SUCCESSFUL");

                    }
                    catch(Exception e)
                    {
                        error(e.getMessage());
                        e.printStackTrace();
                        error("Migration FAILED");
                    }
                    finally
                    {
                        Helper.unlock(jdbcConnection,ps);
                    }
                }
            }
            else if (Helper.match(objectType,"CONTROLTEST"))
            {
                exists = Helper.isTrue(PG.getJdbcQueryValueString("select count(*) from control_test where control_test_nm='"+sqlLiteral(objectName)+"'"));
                if (exists) { info("exists"); info("migration mode : replace"); info("post migration action : none"); } else {info("does not exist"); info("migration mode : migrate"); info("post migration action : none"); }

                if (debug)
                {
                    info("-");
                }
                else
                {
                    info("<Migrating Placeholder>");
                }
            }
            exists = false;
        }
        catch(Exception e) { error("Migration Failed: " + e.getMessage()); }

        // Returned even after a failure, so callers learn of errors only from ERROR lines in the
        // text.
        return output;
    }

    // escapes single quotes so the value can be embedded in a quoted SQL literal
    private static String sqlLiteral(String value) { return value == null ? null : value.replace("'", "''"); }

    /**
     * Each message starts a new line, with info lines marked by a dash and error lines by ERROR:,
     * after the bracketed name from the constructor.
     */
    void info(String message) {output=output+"\n-"+message;}
    void error(String message) {output=output+"\n ERROR: "+message;}
}
