/*
 * Loads files from a file-system or Azure Blob connection into a temporary table of an MPP
 * database. It stages the data as Parquet in blob storage, exposes it through an external table,
 * and copies that into the output table with a CTAS query. executeDerivative picks its path from
 * the connection type and the "fileFormat" argument. Parquet on a file system is copied straight
 * to the stage, Parquet already in blob storage is read in place, and other formats are first
 * pulled to a local folder and rewritten as Parquet with Spark. runCleanup later removes what the
 * run recorded in fields.
 */
package org.ixveria.engine.steps.synapse.core;

import java.io.File;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SaveMode;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.meta.connection.AzureBlob;
import org.ixveria.meta.connection.ConnectFS;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.meta.connection.MaestroDataObject;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

public class SynapseFileLoader extends BaseStep{

    /**
     * Parsed from the step's "encodedArg" value in initializeDerivative; every later argument
     * lookup reads it, so initialization must precede executeDerivative.
     */
    public AgentArg arg=null;

    public SynapseFileLoader(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    public boolean initializeDerivative() {
        arg = new AgentArg(getValue("encodedArg",stepDetailElement));
        return true;
    }

    /**
     * Kept as fields rather than locals so runCleanup can still reach the stage connection, which
     * executeDerivative leaves open.
     */
    GeneralConnection fileConnection=null;GeneralConnection stageConnection=null;
    JdbcConnection jdbcConnection=null;
    /**
     * Stays empty until executeDerivative names it; runCleanup passes whatever value it holds to
     * dropExternalTable.
     */
    String extTableName="";

    /**
     * Null unless files were staged to blob; runCleanup checks it for null to decide whether to
     * clean staged files.
     */
    String TEMP_BLOB_STAGE_FOLDER_PATH=null;
    File TEMP_LOCAL_FOLDER=null;
    File TEMP_PARQUET_FOLDER=null;

    public MaestroState executeDerivative() {

        try{
            fileConnection= GeneralConnectionProvider.getGeneralConnection(arg.getString("connection_id"));
            stageConnection= GeneralConnectionProvider.getGeneralConnection(arg.getString("stage.blob.connection"));
            jdbcConnection=getMppConnection();

            outputMeta.catalogName=jdbcConnection.mppCatalog;
            outputMeta.schemaName=(jdbcConnection).mppSchema;
            // The external table and the output table both take catalog and schema from the MPP
            // connection; only the table name differs between them, and createExternalTable and
            // createTempTableFromExt depend on these being set here first.
            extTableName=getGuidName();outputMeta.tableOrViewName=getGuidName();outputMeta.objectType= MetaTypes.TEMP_TABLE;

            if(fileConnection instanceof ConnectFS){
                if(Helper.match(arg.getArgValue("fileFormat"),"parquet")){

                    List<MaestroDataObject> mdo=fileConnection.getChildrenDerivative(arg.getArgValue("objectPath"));
                    // Staged files go under the shared temporary root in a folder with a generated
                    // name, which becomes the external table's LOCATION.
                    TEMP_BLOB_STAGE_FOLDER_PATH=Helper.TMP_ROOT_SHARE_NAME+"/"+getGuidName();
                    stageConnection.putFiles(this,mdo,TEMP_BLOB_STAGE_FOLDER_PATH);
                    // The external table must exist before the CTAS can select from it; an early
                    // FAILED return leaves it for runCleanup to drop.
                    if(!createExternalTable(TEMP_BLOB_STAGE_FOLDER_PATH)) return MaestroState.FAILED;
                    if(!createTempTableFromExt()) return MaestroState.FAILED;
                    // Once its rows are copied, the external table is no longer needed.
                    jdbcConnection.dropExternalTable(job,extTableName);
                    return MaestroState.COMPLETE;
                }else{

                    List<MaestroDataObject> mdo=fileConnection.getChildrenDerivative(arg.getArgValue("objectPath"));
                    dbLogInfo("Local Files Scanned: "+mdo.size());
                    TEMP_LOCAL_FOLDER=new File(PG.MAESTRO_TMP_DIR+"/"+getGuidName());
                    TEMP_PARQUET_FOLDER=new File(PG.MAESTRO_TMP_DIR+"/"+getGuidName());
                    if(!TEMP_LOCAL_FOLDER.exists()) TEMP_LOCAL_FOLDER.mkdirs();
                    if(!TEMP_PARQUET_FOLDER.exists()) TEMP_PARQUET_FOLDER.mkdirs();

                    // A false result from pullFiles gives SKIPPED rather than FAILED, so nothing
                    // is loaded and no database objects are created.
                    if(fileConnection.pullFiles(this,mdo,TEMP_LOCAL_FOLDER.getAbsolutePath())){
                        dbLogInfo("LocalStage: "+TEMP_LOCAL_FOLDER.getPath());
                        Dataset<Row> df=job.getSparkEngine().getDataFrameLocal(arg,TEMP_LOCAL_FOLDER.getPath());
                        df.write().mode(SaveMode.Overwrite).parquet("file://"+TEMP_PARQUET_FOLDER.getPath()+"/");
                        Helper.prepareParquetFolder(TEMP_PARQUET_FOLDER);
                        
                        TEMP_BLOB_STAGE_FOLDER_PATH=Helper.TMP_ROOT_SHARE_NAME+"/"+getGuidName();
                        // The staged list is rebuilt from the Parquet output, so the original
                        // non-Parquet files are never uploaded.
                        mdo=Helper.getChildrenDerivativeLocalFS(this,TEMP_PARQUET_FOLDER.getPath());
                        stageConnection.putFiles(this,mdo,TEMP_BLOB_STAGE_FOLDER_PATH);
                        if(!createExternalTable(TEMP_BLOB_STAGE_FOLDER_PATH)) return MaestroState.FAILED;
                        if(!createTempTableFromExt()) return MaestroState.FAILED;
                        jdbcConnection.dropExternalTable(job,extTableName);
                        return MaestroState.COMPLETE;

                    }
                    else return MaestroState.SKIPPED;
                }
            }
            else if(fileConnection instanceof AzureBlob){

                if(Helper.match(arg.getArgValue("fileFormat"),"parquet")){
                    // Parquet already in blob storage is read where it sits: objectPath is the
                    // LOCATION, nothing is staged, and the stage path stays null.
                    if(!createExternalTable(arg.getArgValue("objectPath"))) return MaestroState.FAILED;
                    if(!createTempTableFromExt()) return MaestroState.FAILED;
                    jdbcConnection.dropExternalTable(job,extTableName);
                    return MaestroState.COMPLETE;
                }
                else{
                    
                    List<MaestroDataObject> mdo=fileConnection.getChildrenDerivative(arg.getArgValue("objectPath"));
                    dbLogInfo("Files Scanned: "+mdo.size());
                    TEMP_LOCAL_FOLDER=new File(PG.MAESTRO_TMP_DIR+"/"+getGuidName());
                    TEMP_PARQUET_FOLDER=new File(PG.MAESTRO_TMP_DIR+"/"+getGuidName());
                    if(!TEMP_LOCAL_FOLDER.exists()) TEMP_LOCAL_FOLDER.mkdirs();
                    if(!TEMP_PARQUET_FOLDER.exists()) TEMP_PARQUET_FOLDER.mkdirs();

                    if(fileConnection.pullFiles(this,mdo,TEMP_LOCAL_FOLDER.getAbsolutePath())){
                        dbLogInfo("LocalStage: "+TEMP_LOCAL_FOLDER.getPath());
                        Dataset<Row> df=job.getSparkEngine().getDataFrameLocal(arg,TEMP_LOCAL_FOLDER.getPath());
                        df.write().mode(SaveMode.Overwrite).parquet("file://"+TEMP_PARQUET_FOLDER.getPath()+"/");
                        Helper.prepareParquetFolder(TEMP_PARQUET_FOLDER);
                        
                        TEMP_BLOB_STAGE_FOLDER_PATH=Helper.TMP_ROOT_SHARE_NAME+"/"+getGuidName();
                        mdo=Helper.getChildrenDerivativeLocalFS(this,TEMP_PARQUET_FOLDER.getPath());
                        stageConnection.putFiles(this,mdo,TEMP_BLOB_STAGE_FOLDER_PATH);
                        if(!createExternalTable(TEMP_BLOB_STAGE_FOLDER_PATH)) return MaestroState.FAILED;
                        if(!createTempTableFromExt()) return MaestroState.FAILED;
                        jdbcConnection.dropExternalTable(job,extTableName);
                        return MaestroState.COMPLETE;

                    }
                    else return MaestroState.SKIPPED;

                }

            }
            else{dbLogError("Invalid connection found");return MaestroState.FAILED;}

        }catch(Exception x){
            // Any exception is only printed, then control falls through to the FAILED return
            // below.
            x.printStackTrace();
        }
        finally{
            // Runs on every return path; it releases the MPP connection and disconnects the file
            // connection, but leaves the stage connection for runCleanup.
            if(jdbcConnection!=null) Helper.unlock(jdbcConnection);
            if(fileConnection!=null) fileConnection.disconnect();
        }
        return MaestroState.FAILED;
    }

    public boolean runCleanup() {

        // Drops the external table a second time; errors are swallowed because it may already be
        // gone or never have been created.
        try{jdbcConnection=getMppConnection();jdbcConnection.dropExternalTable(job,extTableName);}catch(Exception e){}
        finally{Helper.unlock(jdbcConnection);}
        if(TEMP_LOCAL_FOLDER!=null) Helper.deleteFolder(TEMP_LOCAL_FOLDER);
        if(TEMP_PARQUET_FOLDER!=null) Helper.deleteFolder(TEMP_PARQUET_FOLDER);
        // Staged blob files are removed only when a branch set the stage path, and the stage
        // connection is closed here.
        if(stageConnection!=null){if(TEMP_BLOB_STAGE_FOLDER_PATH!=null)stageConnection.cleanFiles(this,TEMP_BLOB_STAGE_FOLDER_PATH);stageConnection.disconnect();}
        
        // If cleaning the output objects throws, the error is logged, the .azcopy folder in the
        // user's home directory is deleted, and true is still returned.
        try{return outputMeta.cleanDatabaseObjects(this);}catch(Exception e){dbLogError(e);try{Helper.deleteFolder(new File(System.getProperty("user.home")+"/.azcopy"));}catch(Exception g){}return true;}

    }


    boolean createExternalTable(String blob_path){

        // Each $ placeholder in the template is swapped by plain text replacement, so every
        // occurrence is filled with the same value.
        String sql=arg.getArgValue("stage.external.create.template");
        sql=sql.replace("$TARGET",outputMeta.getTablePath(extTableName))
        .replace("$COLUMN_DEFINITIONS",outputMeta.getColumnsWithDataTypesCSV_QUOTED())
        .replace("$LOCATION",blob_path)
        .replace("$DATA_SOURCE",arg.getArgValue("stage.external.data.source"))
        .replace("$FILE_FORMAT",arg.getArgValue("stage.external.file.format"));

        // Runs against the MPP connection's catalog; false from executeQuery turns into a FAILED
        // step in the caller.
        if(!jdbcConnection.executeQuery(this,jdbcConnection.mppCatalog,sql)) return false;
        return true;
    }


    boolean createTempTableFromExt(){

        // $QUERY_CTAS is a job variable; $TARGET becomes the output table path, and the select
        // reads the same quoted column list from the external table.
        String sql=job.jobVariables.getVariableValue("$QUERY_CTAS")
        .replace("$TARGET",outputMeta.getTablePath())
        .replace("$SELECT_QUERY","SELECT "+outputMeta.getColumns_CSV_QUOTED()+" from "+outputMeta.getTablePath(extTableName));

        if(!jdbcConnection.executeQuery(this,jdbcConnection.mppCatalog,sql)) return false;
        return true;
    }



}
