/*
 * Loads a group of source tables into the MPP target one after another, driven by onstageRecord
 * elements in the step XML. initializeDerivative builds one OnstageRecord per element; all records
 * share the step's source connection name and the AgentArg parsed from argData. executeDerivative
 * then runs each record in XML order through initialize, init_watermark, printWatermarks and
 * runProgram. The first record that fails stops the group with FAILED, and the records loaded
 * before it stay loaded.
 */
package org.ixveria.engine.steps.general.core;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.OnstageRecord;
import org.ixveria.engine.metadata.WatermarkContainer;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GeneralGroupLoader extends BaseStep
{
    public String sourceConnection = "", sourceCatalog = "", sourceSchema = "", targetCatalog = "", targetSchema = "";
    /**
     * Records in XML element order, which is also the load order.
     */
    public List<OnstageRecord> onstageRecordList = new ArrayList<>();
    AgentArg agentArg = null;
    WatermarkContainer wmContainer = null;

    public GeneralGroupLoader(String step_type, int step_id, String step_name, Element step_element, Job job_input)
    {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    @Override
    public boolean initializeDerivative()
    {
        try
        {
            sourceConnection = getValue("sourceConnection", stepDetailElement);
            sourceCatalog = getValue("sourceCatalog", stepDetailElement);
            sourceSchema = getValue("sourceSchema", stepDetailElement);
            targetCatalog = getValue("targetCatalog", stepDetailElement);
            targetSchema = getValue("targetSchema", stepDetailElement);
            // argData carries the run options read later, such as parts and growth; the same
            // AgentArg object is handed to every record.
            agentArg = new AgentArg(getValue("argData", stepDetailElement));

            NodeList onstageRecordNodes = stepDetailElement.getElementsByTagName("onstageRecord");
            // getElementsByTagName searches all descendants, so onstageRecord elements nested at
            // any depth under the step detail element are picked up.
            for (int i = 0; i < onstageRecordNodes.getLength(); i++)
            {
                Node onstageRecordNode = onstageRecordNodes.item(i);
                OnstageRecord record = new OnstageRecord(
                        this,
                        sourceConnection,
                        getValue("sourceObject", onstageRecordNode),
                        getValue("targetObject", onstageRecordNode),
                        getValue("watermarks", onstageRecordNode),
                        getValue("keys", onstageRecordNode),
                        getValue("staticFilter", onstageRecordNode),
                        agentArg
                );
                onstageRecordList.add(record);
            }
            dbLogInfo("Parsed " + onstageRecordList.size() + " table(s)");
            return true;
        }
        catch (Exception e)
        {
            // A parse failure returns false with only a stack trace; no database log entry is
            // written.
            e.printStackTrace();
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public MaestroState executeDerivative()
    {
        // These locals share the name of the sourceConnection field but hold the live connections
        // of the current record.
        JdbcConnection sourceConnection = null, targetConnection = null;
        // Use parts to start the intitial wmValue here
        // if wmValue != null do nothing
        dbLogInfo("Using " + agentArg.getArgValue("parts") + " data parts (only if initial load)");

        // Each iteration fetches both connections afresh, and the finally block releases them
        // before the next record, including on the early FAILED returns.
        for (OnstageRecord record : onstageRecordList)
            try
            {
                sourceConnection = PG.jdbcConnectionManager.getJdbcConnection(record.sourceConnectionName);
                targetConnection = getMppConnection();
                // initialize must report COMPLETE before watermarks are computed; anything else
                // ends the whole group.
                if (record.initialize() != MaestroState.COMPLETE)
                {
                    dbLogError("Watermark initialization failed");
                    return MaestroState.FAILED;
                }
                // "parts" must parse as an integer. If it does not, the exception is caught below
                // and the group stops with FAILED.
                record.init_watermark(sourceConnection, targetConnection, Integer.parseInt(agentArg.getArgValue("parts")), agentArg.getArgValue("growth"));
                record.printWatermarks();

                // A load that does not report COMPLETE ends the group at once; later records are
                // not attempted.
                if (record.runProgram() != MaestroState.COMPLETE)
                {
                    dbLogError("Failed while running load for: " + record.sourceTable);
                    return MaestroState.FAILED;
                }
                // there should be a call to the function to update the execution data
            }
            catch (Exception e)
            {
                // Exceptions are printed and the whole group stops with FAILED. Records after it
                // are not processed.
                e.printStackTrace();
                dbLogError("Failed while loading: " + record.sourceTable);
                return MaestroState.FAILED;
            }
            finally
            {
                Helper.unlock(sourceConnection);
                Helper.unlock(targetConnection);
            }
        return MaestroState.COMPLETE;
    }

    @Override
    public boolean runCleanup()
    {
        return true;
    }
}
