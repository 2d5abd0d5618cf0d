/*
 * Pulls rows from a source table over JDBC into pipe-separated temp files and, for Snowflake jobs,
 * hands each file to a loader thread that feeds the downstream file loader. initializeDerivative
 * reads the connection, table, encloser, thread limit and optional where conditions.
 * executeDerivative then uses either one watermark-based delta condition or the configured
 * conditions, downloads one file per condition in turn, and starts a loader per file while keeping
 * the active-loader count below maxThreads. The loaderThreads list is shared by the polling
 * helpers that wait on it and by runCleanup, which must run after execution.
 */
package org.ixveria.engine.steps.general.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.OnstageWatermarkColumn;
import org.ixveria.engine.steps.onstageloaders.GeneralOnstageLoader;
import org.ixveria.engine.steps.onstageloaders.SnowOnstageLoader;
import org.ixveria.engine.steps.snowflake.core.SnowFileLoader;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;
import org.ixveria.util.JdbcDataOutputConverter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GeneralOnstage extends BaseStep {
	public String connectionName = "";
	public String catalogName = "";
	public String schemaName = "";
	public String tableName = "";
	String queryTemplate;
	/**
	 * Holds one entry per query pass; each entry becomes its own download file and loader.
	 */
	List<String> whereCondition = null;
	int threadSize = 1;
	int maxThreads;
	String encloser = "\"";

	public List<JdbcDataOutputConverter> converterList = null;
	public boolean isEncodedData = false;
	public AgentArg agentArg = null;
	public List<GeneralOnstageLoader> loaderThreads = null;

	String firstGuid = null;
	boolean skipIfNoRows = false;
	boolean isDelta = false;
	
	public GeneralSQLTable tableStep = null;
	
	public GeneralOnstage(String step_type, int step_id, String step_name, Element step_element, Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative() {
		try {
			converterList = new ArrayList<JdbcDataOutputConverter>();
			whereCondition = new ArrayList<String>();
			loaderThreads = new ArrayList<>();

			connectionName = getValue("connectionName", stepDetailElement);
			catalogName = getValue("catalogName", stepDetailElement);
			schemaName = getValue("schemaName", stepDetailElement);
			tableName = getValue("tableName", stepDetailElement);
			queryTemplate = getValue("queryTemplate", stepDetailElement);
			encloser = getValue("encloser", stepDetailElement);

			// A missing or non-numeric maxThreads throws here, and the catch turns that into a
			// failed initialization.
			maxThreads = Integer.parseInt(getValue("maxThreads", stepDetailElement));
			NodeList whereConditionNodes = stepDetailElement.getElementsByTagName("whereCondition");
			for (int i = 0; i < whereConditionNodes.getLength(); i++) {
				Node whereNode = whereConditionNodes.item(i);
				whereCondition.add(getValue("condition", whereNode));
			}

			// Zero or one condition still yields one pass; an empty list runs one unfiltered query.
			if (whereCondition.size() <= 1) {
				if (whereCondition.isEmpty()) {
					whereCondition.add("");
				}
				threadSize = 1;
			} else {
				threadSize = whereCondition.size();
			}

			
			agentArg = new AgentArg(getValue("agentArg", stepDetailElement));

			skipIfNoRows = Helper.isTrue(getValue("skipIfNoRows", stepDetailElement));
			
		} catch (Exception e) {
			e.printStackTrace();
			dbLogError(e);
			return false;
		}
		return true;
	}

	@Override
	public MaestroState executeDerivative() {
		// find the target table step (onstage -> transformer -> fileloader -> table)
		tableStep = null;
		try {
			// The chain must be exactly onstage, transformer, file loader, transformer, table; any
			// other shape fails the cast or a null target and ends in FAILED.
			tableStep = (GeneralSQLTable) getTargetStep().getTargetStep().getTargetStep().getTargetStep();
			dbLogInfo("Target Found: " + tableStep.table);
		} catch (Exception e) {
			dbLogError("Cannot find target table that uses onstage data, please check mapping..");
			dbLogError("Mapping should be onstage -> fileloader -> table without any additional branches from onstage and fileloader");
			return MaestroState.FAILED;
		}

		try {

			// check data encoding
			if (Helper.match("$B64EXPRESSION", getVarData("$B64EXPRESSION"))) {
				isEncodedData = false;
			} else {
				isEncodedData = true;
			}

			dbLogInfo("ELTMaestro Internal Encoding Support: " + isEncodedData);

			// Taken once so that every loader started below receives the same guid.
			firstGuid = getGuidName();

			int threadCounter = 0;
			// When any watermark condition exists it replaces all configured conditions, so a
			// delta run makes exactly one pass.
			String conditionStr = getWatermarkWhereCondition();
			if (conditionStr != null) {
				dbLogInfo("Running delta load with condition: " + conditionStr);
				whereCondition.clear();
				whereCondition.add(conditionStr);
			} else {
				dbLogInfo("Running full refresh");
			}

			for (String condition : whereCondition) {
				// Example: batch 7, job 3, step 12 and guid counter 40 on the first pass give
				// tmp_7_3_12_40_<schema>_<table>_part0.psv in the temp directory; the part index
				// keeps the files of one run apart.
				String fileName = PG.MAESTRO_TMP_DIR + "/tmp_" + job.batchRunNumber + "_" + job.jobId + "_" + stepID
						+ "_" + Helper.getGuidCounter() + "_" + Helper.getProperName(schemaName).toLowerCase().trim()
						+ "_" + Helper.getProperName(tableName).toLowerCase().trim() + "_part" + threadCounter + ".psv";

				File f = new File(fileName);

				JdbcDataOutputConverter converter = new JdbcDataOutputConverter(this, f, connectionName, catalogName,
						getQuery(condition), isEncodedData);

				converterList.add(converter);
				// The download runs on this thread, so conditions are fetched one after another
				// and only the loading runs in parallel.
				if (converter.downloadData(this) == false) {
					return MaestroState.FAILED;
				}

				// skip empty delta loads and remove the downloaded file
				if (converter.rowCount == 0 && isDelta && skipIfNoRows) {
					dbLogInfo("Row count is zero for watermark based delta load. Skipping..");
					if (f.exists()) {
						f.delete();
					}
					return MaestroState.SKIPPED;
				}

				int active_threads = getActiveThreadCount();
				if (active_threads >= maxThreads) {
					dbLogInfo("Thread-Waiting, MaxThreads: " + maxThreads + ", ActiveThreads: " + active_threads);
				}

				// wait thread bucket
				waitForThreadBuckets();

				GeneralSQLTransformer trans = (GeneralSQLTransformer) getTargetStep();
				// Loaders are started only for Snowflake jobs; for other job types loaderThreads
				// stays empty and the waits below return at once.
				if (job.jobType == JobTypes.SNOWFLAKE) {
					SnowFileLoader fileLoader = (SnowFileLoader) trans.getTargetStep();
					SnowOnstageLoader loaderThread = null;
					// Only the first part, with threadCounter 0, is created with the true flag,
					// while all parts share firstGuid.
					if (threadCounter == 0) {
						loaderThread = new SnowOnstageLoader(this, fileLoader, f, true, f.getName(), firstGuid);
					} else {
						loaderThread = new SnowOnstageLoader(this, fileLoader, f, false, f.getName(), firstGuid);
					}

					loaderThreads.add(loaderThread);
					loaderThread.start();

				}

				threadCounter++;
			}

			// wait for threads
			waitForThreads();

			// Read only after every loader has left RUNNING and INITIALIZED.
			MaestroState retState = getThreadState();
			dbLogInfo("LoaderThreadState: " + retState.toString());
			return retState;

		} catch (Exception e) {
			e.printStackTrace();
			try {
				dbLogError(e);
			} catch (Exception e1) {
			}
		}

		return MaestroState.FAILED;
	}

	@Override
	public boolean runCleanup() {
		try {
			// Loaders are cleaned up only after a COMPLETE step; any exception is dropped and the
			// method still returns true.
			if (stepState == MaestroState.COMPLETE) {
				for (GeneralOnstageLoader th : loaderThreads) {
					th.cleanup();
				}
			}
		} catch (Exception e) {
		}

		return true;
	}

	/**
	 * Example: schema sales, table orders, encloser " and condition id > 5 give select <columns>
	 * from "sales"."orders" WHERE id > 5; a null or empty condition leaves the WHERE out.
	 */
	String getQuery(String condition) {
		String where = "";
		if (Helper.isNullOrEmptyStr(condition)) {
			where = "";
		} else {
			where = " WHERE " + condition;
		}

		return "select " + transitMeta.getSelectQueryColumnsCSV_With_Alias_Expression() + " from "
				+ quote(schemaName) + "." + quote(tableName) + where;
	}

	String quote(String value) {
		return encloser + value + encloser;
	}

	void waitForThreads() {
		while (true) {
			if (areAllThreadsDoneState()) {
				break;
			} else {
				Helper.sleepSeconds(1);
			}
		}
	}

	/**
	 * A loader counts as done in any state other than RUNNING or INITIALIZED, failed states
	 * included.
	 */
	boolean areAllThreadsDoneState() {
		// return true if all threads done their job
		for (GeneralOnstageLoader th : loaderThreads) {
			if (th.state == MaestroState.RUNNING) {
				return false;
			}
			if (th.state == MaestroState.INITIALIZED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * An empty loader list yields COMPLETE, and a single loader in any state but COMPLETE yields
	 * FAILED.
	 */
	MaestroState getThreadState() {
		for (GeneralOnstageLoader th : loaderThreads) {
			if (th.state != MaestroState.COMPLETE) {
				return MaestroState.FAILED;
			}
		}
		return MaestroState.COMPLETE;
	}

	int getActiveThreadCount() {
		// return active thread count
		int active_count = 0;
		for (GeneralOnstageLoader th : loaderThreads) {
			if (th.state != MaestroState.RUNNING && th.state != MaestroState.INITIALIZED) {
				continue;
			}
			active_count++;
		}
		return active_count;
	}

	void waitForThreadBuckets() {
		while (true) {
			if (getActiveThreadCount() < maxThreads) {
				break;
			} else {
				Helper.sleepSeconds(1);
			}
		}
	}

	/**
	 * Each pseudo column becomes a watermark, and those whose value fails to initialize are
	 * dropped. The remaining conditions are joined with " or ", so two columns give "<cond1> or
	 * <cond2>". No conditions gives null, meaning a full refresh, and only a non-null result sets
	 * isDelta.
	 */
	public String getWatermarkWhereCondition() {
		String condition = null;

		List<OnstageWatermarkColumn> watermarks = new ArrayList<OnstageWatermarkColumn>();
		for (String col : transitMeta.getPseudoColumnsList()) {
			OnstageWatermarkColumn c = new OnstageWatermarkColumn(this, col);
			if (c.initializeWatermarkValue()) {
				watermarks.add(c);
			}
		}

		if (watermarks.size() == 0) {
			return null;
		}

		for (int i = 0; i < watermarks.size(); i++) {
			if (i == 0) {
				condition = watermarks.get(i).getSourceCondition();
			} else {
				condition = condition + " or " + watermarks.get(i).getSourceCondition();
			}
		}

		isDelta = true;
		return condition;
	}

}
