package org.ixveria.engine.steps.spark.core;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.OnstageRecordSpark;
import org.ixveria.engine.parallel.steps.ParallelMetricsCounterNodeSpark;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.meta.connection.AzureBlob;
import org.ixveria.meta.connection.ConnectS3;
import org.ixveria.meta.connection.GeneralConnection;
import org.ixveria.meta.connection.GeneralConnectionProvider;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Group loader that lands each source table as parquet through Spark. Each onstageRecord element
 * becomes one OnstageRecordSpark. Without export the data goes to the record's target folder under
 * fs.prefix; with export it goes to a local folder per profile and is pushed to S3 or Azure blob
 * by the export command, using the cliConnection credentials. A failed load is logged and does
 * not stop the group.
 */
public class GeneralGroupLoaderSpark extends BaseStep {

	String sourceConnection = "";

	List<OnstageRecordSpark> onstageRecordList = new ArrayList<OnstageRecordSpark>();

	//? Agent Args are passed to the records
	public AgentArg agentArg = null;

	public boolean isExport = false;
	public boolean isS3 = false;
	public boolean isBlob = false;
	public String cliConnection = "";
	public String exportCommand = "";
	public GeneralConnection gc = null;

	public GeneralGroupLoaderSpark(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative() {
		try {
			sourceConnection = getValue("sourceConnection", stepDetailElement);
			agentArg = new AgentArg(getValue("argData", stepDetailElement));
			isExport = Helper.isTrue(getValue("isExport", stepDetailElement));
			cliConnection = getValue("cliConnection", stepDetailElement);
			exportCommand = getValue("exportCommand", stepDetailElement);

			// Matches descendants in document order, which is the load order. With no
			// onstageRecord elements the execute loop does nothing and the step completes.
			NodeList onstageRecordNodes = stepDetailElement.getElementsByTagName("onstageRecord");
			for (int i = 0; i < onstageRecordNodes.getLength(); i++) {
				Node onstageRecordNode = onstageRecordNodes.item(i);
				OnstageRecordSpark record = new OnstageRecordSpark(
						this,
						sourceConnection,
						getValue("sourceObject", onstageRecordNode),
						getValue("targetObject", onstageRecordNode),
						getValue("watermarks", onstageRecordNode),
						getValue("keys", onstageRecordNode),
						getValue("staticFilter", onstageRecordNode),
						getValue("profileName", onstageRecordNode),
						agentArg);
				onstageRecordList.add(record);
			}

			dbLogInfo("Parsed " + onstageRecordList.size() + " table(s)");
			return true;
		}
		catch (Exception e) {
			// Any parse error makes initialization fail before a partial record list is used.
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public MaestroState executeDerivative() {
		// Shadows the String field of the same name; this one holds the JDBC connection of the
		// current record.
		JdbcConnection sourceConnection = null;

		try {
			// The export target and its credentials come from the CLI connection.
			if (isExport) {
				gc = GeneralConnectionProvider.getGeneralConnection(cliConnection);
				isS3 = gc instanceof ConnectS3;
				isBlob = gc instanceof AzureBlob;
			}
		}
		catch (Exception e) {
			// The CLI connection could not be resolved, so no record is loaded.
			dbLogError(e);
			return MaestroState.FAILED;
		}

		// "parts" is parsed per record below, so a non-integer value fails each record separately
		// rather than the step.
		dbLogInfo("Using " + agentArg.getArgValue("parts") + " data parts (only if initial load)");

		for (OnstageRecordSpark record : onstageRecordList) {
			try {
				boolean runMetrics = agentArg.isTrue("runMetrics");
				// The connection is taken before initialize(), so the finally block releases it on
				// every path, including the early return below.
				sourceConnection = PG.jdbcConnectionManager.getJdbcConnection(record.sourceConnectionName);
				// Unlike a failed load, a failed watermark initialization stops the whole group
				// and skips the remaining records.
				if (record.initialize() != MaestroState.COMPLETE) {
					dbLogError("Watermark initialization failed");
					return MaestroState.FAILED;
				}

				record.init_watermark(sourceConnection, job.getSparkEngine(), Integer.parseInt(agentArg.getArgValue("parts")), agentArg.getArgValue("growth"));
				record.printWatermarks();

				// Source metrics before the load and target metrics after it bracket the load.
				if (runMetrics) {
					new ParallelMetricsCounterNodeSpark(this, "SourceMetrics: " + record.targetObject, record, false, false).runMetrics();
				}

				// A failed load is only logged. Target metrics still run, and the loop moves to
				// the next record.
				if (record.runProgramV2() != MaestroState.COMPLETE) {
					dbLogError("Failed while running load for: " + record.sourceTable);
				}

				if (runMetrics) {
					new ParallelMetricsCounterNodeSpark(this, "TargetMetrics: " + record.targetObject, record, true, false).runMetrics();
				}
			}
			catch (Exception e) {
				// Exceptions, including a non-integer "parts" value, are logged and the loop
				// continues with the next record.
				dbLogError(e);
			}
			finally {
				Helper.unlock(sourceConnection);
				// Reset so the next record never unlocks this record's connection a second time.
				sourceConnection = null;
			}
		}
		// Returned even when every record failed to load.
		return MaestroState.COMPLETE;
	}

	@Override
	public boolean runCleanup() {
		return true;
	}
}
