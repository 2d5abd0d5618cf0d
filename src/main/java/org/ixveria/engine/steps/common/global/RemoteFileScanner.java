/*
 * Lists remote files under a scan key and publishes them as output for downstream steps. A stored
 * watermark limits the selection to files modified since the last successful run.
 * executeDerivative builds FILES and tracks the newest modification time in MAX_WATERMARK.
 * runCleanup saves that value as the new watermark only when this step completed and the job has
 * no failed or skipped steps.
 */
package org.ixveria.engine.steps.common.global;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.meta.connection.ConnectSftp2;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.meta.connection.MaestroDataObject;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;

public class RemoteFileScanner extends BaseStep
{

    //INPUT(s):
    String scan_key = "";
    String connection_name = "";
    boolean use_watermark = false;
    String watermark_name = "";


    //OUTPUT(s):
    List<MaestroDataObject> FILES = new ArrayList<MaestroDataObject>();

    /**
     * Highest LAST_MODIFIED_DATE seen; it starts at 0 and executeDerivative does not reset it.
     */
    long MAX_WATERMARK = 0l;

    public RemoteFileScanner(String step_type, int step_id, String step_name, Element step_element, Job job_input)
    {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    @Override
    public boolean initializeDerivative()
    {

        //---Get and parse config info----

        scan_key = getValue("scan_key", stepDetailElement);
        connection_name = getValue("connection_name", stepDetailElement);
        use_watermark = Helper.isTrue(getValue("use_watermark", stepDetailElement));
        watermark_name = getValue("watermark_name", stepDetailElement);

        return true;
    }

    @Override
    public MaestroState executeDerivative()
    {

        GeneralConnection gc = null;

        // Clearing matters for the SFTP branch, which appends to FILES; the other branch replaces
        // the list outright.
        FILES.clear();

        try
        {

            //----Resolve scan key---

            scan_key = getVarData(scan_key);

            dbLogInfo("Scanning: " + scan_key);

            //----Read starting watermark---

            long MIN_WATERMARK = Helper.getStepWatermarkLong(watermark_name);

            dbLogInfo("Received watermark name: " + watermark_name + ", value: " + MIN_WATERMARK);

            if(!use_watermark)
            {
                dbLogInfo("Watermark will not be used even if it has been set");
                // With watermarking off, the lower bound passed to getChildren is 0, even if a
                // stored watermark exists.
                MIN_WATERMARK=0;
            }

            dbLogInfo("Using watermark name: " + watermark_name + ", value: " + MIN_WATERMARK);

            gc = GeneralConnectionProvider.getGeneralConnection(connection_name);

            if(gc instanceof ConnectSftp2)
            {
                // For ConnectSftp2 no listing is done: a single entry uses scan_key as name, path
                // and parent, a fixed size of 1024*1024 = 1048576 bytes, and Helper.FILE_WATERMARK
                // as its modification time.
                MaestroDataObject mdo = new MaestroDataObject(
                        scan_key,
                        scan_key,
                        "File",
                        scan_key,
                        scan_key,
                        1024*1024l,
                        Helper.FILE_WATERMARK);

                FILES.add(mdo);
            }
            else
            {
                gc.connect();

                // Asks for children whose dates fall between the starting watermark and
                // Long.MAX_VALUE.
                FILES = gc.getChildren(this, scan_key, MIN_WATERMARK, Long.MAX_VALUE);
            }

            //---Get highest modification date as new watermark---

            for (MaestroDataObject mdo : FILES)
            {
                // Files modified at 1000 and 1500, for example, leave MAX_WATERMARK at 1500.
                if(mdo.LAST_MODIFIED_DATE>MAX_WATERMARK) { MAX_WATERMARK = mdo.LAST_MODIFIED_DATE; }
            }

            if(FILES.size()==0)
            {
                dbLogError("File(s) not found...setting step to skipped..");
                // Finding no files gives SKIPPED rather than FAILED, and the catch below does the
                // same for exceptions.
                return MaestroState.SKIPPED;
            }

            dbLogInfo("File(s) selected: " + FILES.size());

            return MaestroState.COMPLETE;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            dbLogError(e);
            dbLogError("Scanner could not find required elements, SKIPPING");
        }
        finally
        {
            Helper.dispose(gc);
        }

        return MaestroState.SKIPPED;
    }

    @Override
    public boolean runCleanup()
    {

        // The watermark advances only after a completed scan in a job with no failed or skipped
        // steps, so if a later step fails, the same files are selected again on the next run.
        if(MAX_WATERMARK>0 && this.stepState== MaestroState.COMPLETE && job.get_Failed_Skipped_Steps_Count()==0)
        {
            try
            {
                dbLogInfo("Setting watermark name: " + watermark_name + ", value: " + MAX_WATERMARK);

                Helper.setStepWatermarkLong(watermark_name,MAX_WATERMARK);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
        return true;
    }

    @Override
    public List<MaestroDataObject> getOutputFiles()
    {
        // Returns the list itself, which PullFile reads through scanner.getOutputFiles after this
        // step has run.
        return FILES;
    }
}
