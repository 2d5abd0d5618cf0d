/*
 * Downloads the files found by an upstream RemoteFileScanner into a local destination directory,
 * then offers that directory's contents as this step's output files. executeDerivative walks two
 * steps upstream to reach the scanner, opens the scanner's connection and pulls the files the
 * scanner listed. getOutputFiles lists the local directory afresh on each call. When is_autoclean
 * is set, runCleanup deletes that directory after the run.
 */
package org.ixveria.engine.steps.common.global;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.meta.connection.MaestroDataObject;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;

public class PullFile extends BaseStep
{

    //INPUT(s):
    public String destination_path = "";
    public Boolean is_autoclean = false;

    BaseStep providerStep = null;

    GeneralConnection gc = null;
    RemoteFileScanner scanner = null;

    public PullFile(String step_type, int step_id, String step_name, Element step_element, Job job_input)
    {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    @Override
    public boolean initializeDerivative()
    {

        //---Get and parse config info----

        destination_path = getValue("destination_path", stepDetailElement);
        is_autoclean = Helper.isTrue(getValue("is_autoclean", stepDetailElement));

        return true;
    }

    @Override
    public MaestroState executeDerivative()
    {

        try
        {
            // The scanner must sit two steps upstream: this step's source is an intermediate step,
            // and that step's own source is the scanner.
            BaseStep trans = getSourceStep1();

            if(trans == null) { dbLogError("Incorrect mapping, please check UI for this step"); return MaestroState.FAILED; }

            BaseStep providerStep = trans.getSourceStep1();

            if(providerStep == null) { dbLogError("Incorrect mapping, please check UI for this step"); return MaestroState.FAILED; }

            //---Validate provider---

            if(providerStep instanceof RemoteFileScanner)
            {

                //---Cast---

                scanner = (RemoteFileScanner)providerStep;

                //---Get connection---

                gc = GeneralConnectionProvider.getGeneralConnection(scanner.connection_name);

                //---Try to connect---

                gc.connect();

                //---Try to download files---

                if(gc.pullFiles(this, scanner.getOutputFiles(), getVarData(destination_path)))
                {
                    // COMPLETE is returned only when pullFiles reports success; a false result
                    // falls through to FAILED.
                    return MaestroState.COMPLETE;
                }

            }
            else
            {
                dbLogError("Input was not provided by remote file scanner step");
            }

            return MaestroState.FAILED;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            dbLogError(e);
            return MaestroState.FAILED;
        }
        finally
        {
            // The connection is disposed on every exit from the try block, including the early
            // mapping failures and exceptions.
            Helper.dispose(gc);
        }
    }

    @Override
    public boolean runCleanup()
    {
        if(is_autoclean)
        {
            try
            {
                dbLogInfo("Starting cleanup..");

                // The path goes through getVarData again here, so cleanup removes the download
                // directory only if the variables still resolve to the same value.
                File dir = new File(getVarData(destination_path));

                Helper.deleteFolder(dir);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

        return true;
    }


    @Override
    public List<MaestroDataObject> getOutputFiles ()
    {

        String NAME;
        String DISPLAY_NAME;
        String TYPE;
        String PATH;
        String PARENT_PATH;
        Long SIZE;
        Long LAST_MODIFIED_DATE;

        List<MaestroDataObject> output = new ArrayList<MaestroDataObject>();

        try
        {
            File dir = new File(getVarData(destination_path));

            // Every entry in the directory is reported with type File, including subdirectories
            // and files that this run did not pull; if the directory is missing, listFiles returns
            // null, the resulting exception is caught, and an empty list is returned.
            for(File f : dir.listFiles())
            {
                NAME = f.getName();
                DISPLAY_NAME = f.getName();
                TYPE = "File";
                PATH = f.getAbsolutePath();
                PARENT_PATH = f.getParentFile().getAbsolutePath();
                SIZE = f.length();
                LAST_MODIFIED_DATE = f.lastModified();

                MaestroDataObject mdo = new MaestroDataObject(
                        NAME,
                        DISPLAY_NAME,
                        TYPE,
                        PATH,
                        PARENT_PATH,
                        SIZE,
                        LAST_MODIFIED_DATE);

                output.add(mdo);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return output;
    }


}
