/*
 * Loads a group of source tables into the MPP target one after another. Each table is described by
 * an onstageRecord element, which may carry calculatedAlias and calculatedExpression values, and
 * ignoreColumn elements are collected into ignoreColumns. For each record in XML order,
 * executeDerivative initializes it, computes watermarks from the parts and growth arguments, and
 * runs runProgramV2. When argData sets runMetrics, the load is wrapped in source and target metric
 * counts. Only a failed record initialize stops the group with FAILED; load failures and
 * exceptions are logged or printed, the loop continues, and the step otherwise returns COMPLETE.
 */
package org.ixveria.engine.steps.general.core;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.OnstageRecordV2;
import org.ixveria.engine.metadata.WatermarkContainer;
import org.ixveria.engine.parallel.steps.ParallelMetricsCounterNodeV2;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GeneralGroupLoaderV2 extends BaseStep
{
    public String sourceConnection = "", sourceCatalog = "", sourceSchema = "", targetCatalog = "", targetSchema = "";

    //? Calculate the sub records for this Record
    public List<OnstageRecordV2> onstageRecordList = new ArrayList<>();

    /**
     * Column names from ignoreColumn elements, collected during initialize.
     */
    public List<String> ignoreColumns = new ArrayList<>();

    //? Enable this if we have to collect statistics for source and targets
    //TODO add preFilter with transit tables
    boolean runMetrics = false;

    //? Agent Args are passed to executors
    public AgentArg agentArg = null;

    WatermarkContainer wmContainer = null;

    public GeneralGroupLoaderV2(String step_type, int step_id, String step_name, Element step_element, Job job_input)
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
            agentArg = new AgentArg(getValue("argData", stepDetailElement));

            NodeList onstageRecordNodes = stepDetailElement.getElementsByTagName("onstageRecord");
            for (int i = 0; i < onstageRecordNodes.getLength(); i++)
            {
                // The literal text Null is kept when getValue throws for these optional elements,
                // so such a record is still built instead of failing the parse.
                String calculatedAlias = "Null";
                String calculatedExpression = "Null";
                Node onstageRecordNode = onstageRecordNodes.item(i);

                try {
                    calculatedAlias = getValue("calculatedAlias", onstageRecordNode);
                }
                catch (Exception e)
                {

                }
                try {
                    calculatedExpression = getValue("calculatedExpression", onstageRecordNode);
                }
                catch (Exception e)
                {

                }
                OnstageRecordV2 record = new OnstageRecordV2(
                        this,
                        sourceConnection,
                        getValue("sourceObject", onstageRecordNode),
                        getValue("targetObject", onstageRecordNode),
                        getValue("watermarks", onstageRecordNode),
                        getValue("keys", onstageRecordNode),
                        getValue("staticFilter", onstageRecordNode),
                        calculatedAlias,
                        calculatedExpression,
                        agentArg
                );
                onstageRecordList.add(record);
            }
            // The ignoreColumn block has its own catch, so a bad entry stops collecting further
            // columns but leaves the parsed records and the method's true result intact.
            try
            {
                NodeList ignoreColumnsNodes = stepDetailElement.getElementsByTagName("ignoreColumn");
                for (int i = 0; i < ignoreColumnsNodes.getLength(); i++)
                {
                    ignoreColumns.add(getValue("columnName", ignoreColumnsNodes.item(i)));
                    info("Ignoring: " + ignoreColumns.get(ignoreColumns.size() - 1));
                }
            }
            catch (Exception e)
            {

            }

            dbLogInfo("Parsed " + onstageRecordList.size() + " table(s)");
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public MaestroState executeDerivative()
    {
        JdbcConnection sourceConnection = null, targetConnection = null;
        // Use parts to start the intitial wmValue here
        // if wmValue != null do nothing
        dbLogInfo("Using " + agentArg.getArgValue("parts") + " data parts (only if initial load)");

        // Each iteration fetches both connections afresh; the finally block releases them after
        // every record, whether it succeeded, failed or threw.
        for (OnstageRecordV2 record : onstageRecordList)
            try
            {
                //? RunMetrics is enabled
                runMetrics = agentArg.isTrue("runMetrics");
                sourceConnection = PG.jdbcConnectionManager.getJdbcConnection(record.sourceConnectionName);
                targetConnection = getMppConnection();
                if (record.initialize() != MaestroState.COMPLETE)
                {
                    dbLogError("Watermark initialization failed");
                    return MaestroState.FAILED;
                }

                //TODO Add ignored column stuff
                record.init_watermark(sourceConnection, targetConnection, Integer.parseInt(agentArg.getArgValue("parts")), agentArg.getArgValue("growth"));
                record.printWatermarks();

                ParallelMetricsCounterNodeV2 sourceCounter;

                if(runMetrics)
                {
                    // Source counts run before the load and target counts after it; the fourth
                    // argument is false for source and true for target.
                    sourceCounter = new ParallelMetricsCounterNodeV2(this, "SourceMetrics: " + record.targetTable, record, false,  false);
                    sourceCounter.runMetrics();
                }

                // A failed load is only logged, so target metrics still run and the next record is
                // processed.
                if (record.runProgramV2() != MaestroState.COMPLETE)
                {
                    dbLogError("Failed while running load for: " + record.sourceTable);
                }

                ParallelMetricsCounterNodeV2 targetCounter;

                if(runMetrics)
                {
                    targetCounter = new ParallelMetricsCounterNodeV2(this, "TargetMetrics: " + record.targetTable, record, true, false);
                    targetCounter.runMetrics();
                }

                // there should be a call to the function to update the execution data
            }
            catch (Exception e)
            {
                // Exceptions are printed and swallowed per record; the step reaches COMPLETE
                // whenever the loop finishes, whatever the individual load results.
                e.printStackTrace();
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
