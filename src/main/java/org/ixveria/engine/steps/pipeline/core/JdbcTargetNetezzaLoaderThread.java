/*
 * Loads one staged file into the step's transient table as a parallel node. If the plain file is
 * missing, its .gz copy is unzipped first. The step's load query then runs with $LOGDIR pointing
 * at a per-node log folder. On success the file and its logs are removed. On failure the step is
 * flagged to halt, and the log files are copied into the error log. silentAction gzips a file that
 * the group did not start.
 */
package org.ixveria.engine.steps.pipeline.core;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.parallel.steps.ParallelNode;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class JdbcTargetNetezzaLoaderThread extends ParallelNode
{

    File file = null;
    int max_console = 100;
    /**
     * When isSilent is set, the load still runs but rowCount is not recorded.
     */
    public boolean isSilent = false;

    JdbcTargetNetezza step = null;
    public long rowCount = 0l;
    File loadFile = null;

    public JdbcTargetNetezzaLoaderThread(JdbcTargetNetezza base_step, String alias_name, File load_file)
    {
        super(base_step, alias_name);
        this.step = base_step;
        this.loadFile = load_file;
    }
    
    /**
     * Set only when the file was restored from its .gz copy; it changes only the success log text.
     */
    boolean isCompressed = false;

    @Override
    public MaestroState execute()
    {
        JdbcConnection jc = null;
        File logDir = new File(PG.MAESTRO_LOAD_LOG_DIR + "/" + Helper.getProperName(this.alias));
        if (!logDir.exists()) logDir.mkdir();
        // The query is built before the try block so that the failure logging below can print it.
        String query = step.getLoadQuery(loadFile).replace("$LOGDIR", logDir.getAbsolutePath());
        try
        {
            info("NZLoad Stage [running] --> " + loadFile.getName());
            
            // A missing plain file is expected to exist as a .gz, such as one produced by
            // silentAction; gunzip restores it at the original path.
            if(!loadFile.exists())
            {
                File gzipFile = new File(loadFile.getAbsolutePath()+".gz");
                if(!gzipFile.exists())
                {
                    step.dbLogError("Compressed file does not exist: "+gzipFile.getName());
                    return MaestroState.FAILED;
                }
                Helper.runLocalShellSilent("gunzip "+gzipFile.getAbsolutePath());
                isCompressed = true;
            }
            
            jc = PG.jdbcConnectionManager.getJdbcConnection(step.connection);
            if (!isSilent)
            {
                rowCount = jc.execute(step.tmpDatabase, query);
                if(isCompressed) info("NZLoad [De-Queued] successful with rows: " + rowCount);
                else info("NZLoad [Immediate] successful with rows: " + rowCount);
                
                if(loadFile.exists()) loadFile.delete(); // Clean the complete file
                if(logDir.exists()) Helper.deleteFolder(logDir); // Remove the load logs
                
                return MaestroState.COMPLETE;
            }
            jc.execute(step.tmpDatabase, query);
            
            if(loadFile.exists()) loadFile.delete(); // Clean the complete file
            if(logDir.exists()) Helper.deleteFolder(logDir); // Remove the load logs
            
            return MaestroState.COMPLETE;
        } catch (Exception e)
        {
            // The exception is only logged here; control continues after finally into the failure
            // handling.
            try
            {
                step.dbLogErrorSQL(query, e.toString());
            } catch (Exception e1)
            {}
        } finally
        {
            if (jc != null)
                Helper.unlock(jc);
            clean();
        }
        // This point is reached only after an exception; the two flags make parallelLoadStart
        // refuse further files and make executeDerivative halt the other nodes.
        dbLogError("SQL Query Failed: " + query);
        step.hasParallelLoadIssues = true;
        step.haltRequested = true;
        
        // Trace log-files in case of failure
        try
        {
            // The log files are copied into the error log before their folder is deleted.
            if (logDir.exists())
            {
                File[] files = logDir.listFiles();
                for (File f : files)
                    step.dbLogError("Trace: loadFileDiscover ["+f.getName()+"]\n"+FileUtils.readFileToString(f,Charset.defaultCharset()));
                Helper.deleteFolder(logDir);
            }    
        } catch (Exception e2)
        {
        } 
        
        return MaestroState.FAILED;
    }

    void clean()
    {
        // Do nothing
    }

    @Override
    public boolean silentAction()
    {
        try
        {
            if (loadFile.exists())
            {
                // A name already ending in .gz is not compressed again.
                if(!loadFile.getName().endsWith(".gz"))
                {
                   Helper.runLocalShellSilent("gzip "+loadFile.getAbsolutePath());
                }
            }
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
