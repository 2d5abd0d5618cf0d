/*
 * Uploads files produced by an upstream step to a remote destination over a named connection,
 * optionally followed by empty flag files that signal the upload is done. executeDerivative takes
 * the wholly local files from the provider two steps upstream. It creates flag files in the temp
 * directory's _flags folder, uploads the data and, only if that succeeds, the flags. runCleanup
 * must run afterwards: it deletes the local flags, optionally cleans the remote destination, and
 * disposes the connection that executeDerivative leaves open.
 */
package org.ixveria.engine.steps.common.global;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.meta.connection.MaestroDataObject;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;

public class PushFile extends BaseStep
{

    //INPUT(s):
    public String connection_name = "";
    public String destination_path = "";
    public Boolean is_autoclean = false;

    BaseStep providerStep = null;

    GeneralConnection gc = null;

    /**
     * When sendFlag is set, send1Flag chooses between one flag for the whole batch and, when
     * false, one flag per data file.
     */
    public Boolean sendFlag = false;
    public Boolean send1Flag = true;
    /**
     * Flag name pattern; in per-file mode $file is replaced by each file's NAME, so orders.csv
     * gets orders.csv.flag. initializeDerivative overwrites this default with the configured
     * value.
     */
    public String flagFileName = "$file.flag";

    File flagDir = null;

    /**
     * Local flag files created during execution, kept so that runCleanup can delete them.
     */
    List<File> localFlagFiles = new ArrayList<File>();

    public PushFile(String step_type, int step_id, String step_name, Element step_element, Job job_input)
    {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    @Override
    public boolean initializeDerivative()
    {

        //---Get and parse config info----

        connection_name = getValue("connection_name", stepDetailElement);
        destination_path = getValue("destination_path", stepDetailElement);
        is_autoclean = Helper.isTrue(getValue("is_autoclean", stepDetailElement));
        sendFlag = Helper.isTrue(getValue("sendFlag", stepDetailElement));
        send1Flag = Helper.isTrue(getValue("send1Flag", stepDetailElement));
        flagFileName = getValue("flagFileName", stepDetailElement);

        return true;
    }

    @Override
    public MaestroState executeDerivative()
    {

        try
        {

            //---Build flag location path---

            flagDir = new File(Helper.getTempDir() + "/_flags");

            // mkdir creates only the _flags folder itself, so the temp directory has to exist
            // already.
            if(!flagDir.exists()) { flagDir.mkdir(); }

            //---Find source of data---

            BaseStep trans = getSourceStep1();

            if(trans == null) { dbLogError("Incorrect mapping, please check UI for this step"); return MaestroState.FAILED; }

            // Stored in the field, which getOutputFiles reads to pass the provider's files
            // through.
            providerStep = trans.getSourceStep1();

            if(providerStep == null) { dbLogError("Incorrect mapping, please check UI for this step"); return MaestroState.FAILED; }

            //---Get connection---

            gc = GeneralConnectionProvider.getGeneralConnection(connection_name);

            //---Collect local files and flags to upload---

            List<MaestroDataObject> mdoList = new ArrayList<MaestroDataObject>();

            List<MaestroDataObject> flagList = new ArrayList<MaestroDataObject>();

            for (MaestroDataObject mdo : providerStep.getOutputFiles())
            {
                // Objects that are not wholly local are left out; the kept ones are cloned, and
                // the clones are what gets uploaded and summed for size.
                if(mdo.isWholeFileLocal())
                    mdoList.add(mdo.clone());
            }

            if(sendFlag)
            {

                if(send1Flag)
                {
                    File flagFile = new File(flagDir.getAbsolutePath()+"/"+getVarData(flagFileName));

                    // A flag is an empty file; one left over from an earlier run is reused rather
                    // than recreated.
                    if(!flagFile.exists()) { flagFile.createNewFile(); }

                    localFlagFiles.add(flagFile);

                    MaestroDataObject flagObject = new MaestroDataObject(
                            flagFile.getName(),
                            flagFile.getName(),
                            "FILE",
                            flagFile.getAbsolutePath(),
                            flagFile.getParentFile().getAbsolutePath(),
                            0L,
                            flagFile.lastModified());

                    flagList.add(flagObject);
                }
                else
                {

                    for (MaestroDataObject dataObject : mdoList)
                    {

                        // $file is substituted in the raw pattern first, and getVarData then
                        // resolves any other variables in the resulting name.
                        File flagFile = new File(flagDir.getAbsolutePath()+"/"+getVarData(flagFileName.replace("$file",dataObject.NAME)));

                        if(!flagFile.exists()) { flagFile.createNewFile(); }

                        localFlagFiles.add(flagFile);

                        MaestroDataObject flagObject = new MaestroDataObject(
                                flagFile.getName(),
                                flagFile.getName(),
                                "FILE",
                                flagFile.getAbsolutePath(),
                                flagFile.getParentFile().getAbsolutePath(),
                                0L,
                                flagFile.lastModified());

                        flagList.add(flagObject);
                    }

                }

            }

            // The field is overwritten with the resolved path, so runCleanup's cleanFiles targets
            // the same resolved destination.
            destination_path = getVarData(destination_path);

            if(gc.putFiles(this, mdoList, destination_path))
            {
                //---Add metrics for total file size---

                double size_bytes = 0;

                for (MaestroDataObject f : mdoList)
                {
                    // SIZE values are summed as a double and reported as text, so files of 100 and
                    // 250 bytes give 350.0.
                    size_bytes += f.SIZE;
                }

                addMetrics(destination_path, MetricsType.Size_Bytes,size_bytes+"");

                //---Try to upload flag---

                if(sendFlag)
                {
                    // Flags are uploaded only after the data upload has succeeded, so a flag at
                    // the destination follows its data; a failed flag upload leaves the result
                    // COMPLETE.
                    if(gc.putFiles(this, flagList, destination_path))
                    {
                        info("Flag sent");
                    }
                }

                //---Exit---

                dbLogInfo("Auto Clean ["+is_autoclean+"]");

                return MaestroState.COMPLETE;
            }

            return MaestroState.FAILED;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            dbLogError(e);
            return MaestroState.FAILED;
        }
    }

    @Override
    public boolean runCleanup()
    {

        for(File f : localFlagFiles)
        {
            try
            {
                // Deletion errors are ignored so that one stuck flag does not stop cleanup of the
                // others or disposal of the connection.
                if(f.exists() && f.isFile())
                    f.delete();
            }
            catch (Exception e) {}
        }

        if(is_autoclean)
        {
            try
            {
                dbLogInfo("Starting cleanup..");

                // Remote cleanup uses the same connection that uploaded the files, and the finally
                // block disposes it whether or not the cleaning succeeds.
                gc.cleanFiles(this,destination_path);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                Helper.dispose(gc);
            }
        }
        else
        {
            Helper.dispose(gc);
        }

        return true;
    }

    @Override
    public List<MaestroDataObject> getOutputFiles()
    {
        // Passes the provider's files through unchanged; before executeDerivative has found the
        // provider, this returns null.
        if(providerStep == null) { return null; }
        return providerStep.getOutputFiles();
    }

}
