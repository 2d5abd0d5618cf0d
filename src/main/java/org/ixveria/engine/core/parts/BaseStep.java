/*
 * Runs one step of a job as its own thread: the constructor and initializeBase turn the step's XML
 * element into input, transit and output column metadata, and initialize() must succeed before
 * start(), because run() marks any step that is not INITIALIZED as SKIPPED. run() waits until the
 * job manager reports the upstream steps finished, then execute() calls the subclass hook
 * executeDerivative(), retrying it when auto-rerun is on, and afterwards writes optional spy
 * statistics. Every state change goes through setStepState, which informs the job manager, keeps
 * one row per step in t_step_status current and logs the change. The dbLog* helpers append rows to
 * t_step_run_detail. Further helpers resolve variables, walk the step graph through the job
 * manager, and persist a numeric watermark in public.t_step_watermark between runs.
 */
package org.ixveria.engine.core.parts;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLWarning;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.engine.interfaces.MaestroThreadInterface;
import org.ixveria.engine.metadata.BaseMeta;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.ColumnLinkMapper;
import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.metadata.MetaTypes;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.engine.metadata.TransformerLinker;
import org.ixveria.engine.steps.general.core.GeneralOnstage;
import org.ixveria.engine.steps.general.core.GeneralSQLAggregate;
import org.ixveria.engine.steps.general.core.GeneralSQLDeDupe;
import org.ixveria.engine.steps.general.core.GeneralSQLFilter;
import org.ixveria.engine.steps.general.core.GeneralSQLFunction;
import org.ixveria.engine.steps.general.core.GeneralSQLJoin;
import org.ixveria.engine.steps.general.core.GeneralSQLMinus;
import org.ixveria.engine.steps.general.core.GeneralSQLSCD2;
import org.ixveria.engine.steps.general.core.GeneralSQLTable;
import org.ixveria.engine.steps.general.core.GeneralSQLUnion;
import org.ixveria.engine.steps.spark.core.SparkDataFrame;
import org.ixveria.meta.connection.MaestroDataObject;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclasses supply behaviour by overriding the hooks initializeDerivative, preExecute,
 * executeDerivative, runSpyChild, runCleanup and the getters that return null, false, "" or "|"
 * here; the run, state and logging logic stays in this class.
 */
public class BaseStep extends Thread implements MaestroThreadInterface
{	
	/**
	 * stepType is matched against "Transformer" (XML layout choice), "SWITCH" (execution path) and
	 * "FILELOADER" (metrics naming), and is written upper-cased and trimmed into every log row.
	 */
	public String stepType;
	public int stepID;
	public String stepName = "";
	
	/**
	 * The constructor creates all three metas for the job's type and tags each one with this
	 * step's id and a back-reference, so none of them is null after construction.
	 */
	public  BaseMeta inputMeta = null;
	public  BaseMeta transitMeta = null;
	public  BaseMeta outputMeta = null;
	
	/**
	 * stepElement is the XML that initializeBase parses; stepDetailElement is left null when the
	 * element has no stepDetail child, so subclasses reading it must allow for that.
	 */
	Element stepElement = null;
	protected Element stepDetailElement = null;
	
	/**
	 * Change stepState only through setStepState; a direct assignment would skip the job manager
	 * registration and the t_step_status update.
	 */
	public MaestroState stepState = MaestroState.WAITING;
	/**
	 * haltRequested is set by terminate() or when an upstream step was interrupted; it is polled
	 * while waiting for sources and between re-run attempts.
	 */
	public boolean haltRequested = false;
	
	public boolean isTransformer = false;
	/**
	 * These ids are read from the XML only for transformer steps; when greater than zero they take
	 * precedence over the job manager's graph in getSourceStep1, getTargetStep1 and getTargetStep.
	 */
	public int sourceStepId = 0;
	public int targetStepId = 0;
	
	/**
	 * Filled only for transformer steps, one entry per linker element; isDirectMapping compares
	 * its size with the column counts.
	 */
	public List<TransformerLinker> linkerList = null;
	
	public Job job;
	/**
	 * inProgress is set to true at the start of run() and is not cleared anywhere in this class.
	 */
	public boolean inProgress = false;
	public boolean isStateIgnored = false;
	
	protected String cleanQuery = "";
	
	/**
	 * Snapshots of the first and second source's output metadata, taken in execute() just before
	 * executeDerivative() runs.
	 */
	public BaseMeta srcMeta1 = null;
	public BaseMeta srcMeta2 = null;
	
	public boolean hasParallelLoadIssues = false;
	
	public boolean isSpyEnabled = false;
	public boolean isWatermarkEnabled = false;
	
	/**
	 * CURRENT_WATERMARK is reloaded at the start of every execute(); NEXT_WATERMARK only grows
	 * through updateNextWatermark and is stored by setStepWatermarkLong.
	 */
	private Long CURRENT_WATERMARK = 0L;
	private Long NEXT_WATERMARK = 0L;
	/**
	 * spyRecordLimit caps both the rows written to the data cache and the rows of query-plan
	 * output sampled in runSpyBase.
	 */
	public int spyRecordLimit = 1000;
	public boolean spyCollectCountStatistics = false;
	public boolean spyCollectAllColumnStatistics = false;
	public boolean spyCollectQueryPlan = false;
	
	/**
	 * Its links are cleared and rebuilt from the mapper element each time initializeBase handles a
	 * non-transformer step.
	 */
	public ColumnLinkMapper columnLinkMapper = new ColumnLinkMapper(this);
	
	/**
	 * With auto-rerun on and these defaults, a step that keeps failing is attempted 10 times with
	 * 60-second sleeps between attempts, so about nine minutes of waiting are added on top of the
	 * attempts themselves.
	 */
	protected boolean isAutoRerun = false;
	protected int rMaxRunCount = 10;
	protected int rInterval = 60; //In seconds
	
	/**
	 * When set, assertStagedRowCount compares against this step's counter; when null it uses this
	 * step's own recordCounterOnstage.
	 */
	protected BaseStep sourceStep = null; 
	
	public long recordCounterOnstage = 0;
	
	public BaseStep(String step_type, int step_id, String step_name, Element step_element, Job job_input)
	{
		this.job = job_input;
		
		this.stepType = step_type;
		this.stepID = step_id;
		this.stepName = step_name;
		
		this.stepElement = step_element;
		
		// Each meta is built for the job's platform type, so job_input must be non-null and carry
		// its jobType before any step is constructed.
		this.inputMeta = new BaseMeta(job_input.jobType);
		this.transitMeta = new BaseMeta(job_input.jobType);
		this.outputMeta = new BaseMeta(job_input.jobType);
		
		inputMeta.stepID = stepID;
		transitMeta.stepID = stepID;
		outputMeta.stepID = stepID;
		
		this.linkerList = new ArrayList<TransformerLinker>();
		// The result chooses which of the two XML layouts initializeBase will parse.
		if(Helper.match("Transformer", stepType))
		{
			isTransformer = true;
		}
		else
		{
			isTransformer = false;
		}
		
		// stepState already starts as WAITING, so this first call only inserts the t_step_status
		// row (via createStateLog) with status WAITING; no update or state message follows because
		// the state does not change.
		setStepState(MaestroState.WAITING);
				
		inputMeta.setStep(this);
		transitMeta.setStep(this);
		outputMeta.setStep(this);
	}
	
	/*
	 * Load valuable items in metdata
	 */
	public boolean initializeBase()
	{
		try
		{
			if(isTransformer)
			{	
				// Both ids are mandatory for transformers: a missing tag yields null, parseInt
				// throws and initialization fails.
				sourceStepId = Integer.parseInt(getValue("sourceStep", stepElement));
				targetStepId = Integer.parseInt(getValue("targetStep", stepElement));
				
				// getElementsByTagName searches all descendants, so matching elements nested
				// anywhere under the step element are included.
				NodeList inputColumnNodes = stepElement.getElementsByTagName("inputColumn");
				NodeList outputColumnNodes = stepElement.getElementsByTagName("outputColumn");
				NodeList linkerNodes = stepElement.getElementsByTagName("linker");
				
				// Transformer columns carry only a name and a data type; no flags, sizes or
				// expressions are read for them.
				for(int i = 0; i < inputColumnNodes.getLength(); i++)
				{
					inputMeta.addColum(getValue("columnName", inputColumnNodes.item(i)), getValue("dataType", inputColumnNodes.item(i)));
				}
				
				for(int i = 0; i < outputColumnNodes.getLength(); i++)
				{
					outputMeta.addColum(getValue("columnName", outputColumnNodes.item(i)), getValue("dataType", outputColumnNodes.item(i)));
				}
				
				for(int i = 0; i < linkerNodes.getLength(); i++)
				{
					linkerList.add(new TransformerLinker(getValue("source", linkerNodes.item(i)), getValue("target", linkerNodes.item(i))));
				}
			}
			else
			{
				// Each container is parsed only when exactly one element of that name exists; zero
				// or several leave that meta without columns rather than failing.
				NodeList inputColumnsNodes = stepElement.getElementsByTagName("inputColumns");
				NodeList transitColumnsNodes = stepElement.getElementsByTagName("transitColumns");
				NodeList outputColumnsNodes = stepElement.getElementsByTagName("outputColumns");
				
				// Keeps the first stepDetail element for subclasses; with none present item(0)
				// returns null and so does this field.
				stepDetailElement = (Element)stepElement.getElementsByTagName("stepDetail").item(0);
				
				Element inputColumnNode;
				Element transitColumnNode;
				Element outputColumnNode;
								
				if(inputColumnsNodes != null)
				{
					if(inputColumnsNodes.getLength() == 1)
					{
						inputColumnNode = (Element)inputColumnsNodes.item(0);
						NodeList columnNodes = inputColumnNode.getElementsByTagName("column");
						for(int i = 0; i < columnNodes.getLength(); i++)
						{
							Column col = new Column(getValue("columnName", columnNodes.item(i)), getValue("dataType", columnNodes.item(i)));
							
							// A non-expression column uses its own name as its expression; for
							// example a plain column "amount" gets columnExpression "amount".
							col.isExpression = Helper.isTrue(getValue("isExpression", columnNodes.item(i)));
							if(col.isExpression) col.columnExpression = getValue("columnExpression", columnNodes.item(i));
							else col.columnExpression = col.columnName;

							col.isDistribute = Helper.isTrue(getValue("isDistribute", columnNodes.item(i)));
							col.isOrganize = Helper.isTrue(getValue("isOrganize", columnNodes.item(i)));
							col.isKey = Helper.isTrue(getValue("isKey", columnNodes.item(i)));
							col.isIdentity = Helper.isTrue(getValue("isIdentity", columnNodes.item(i)));
							col.isSecure = Helper.isTrue(getValue("isSecure", columnNodes.item(i)));
							col.isPseudo = Helper.isTrue(getValue("isPseudo", columnNodes.item(i)));
							
							// sqlType, length and scale must all be present integers; a missing or
							// non-numeric value fails the whole initialization.
							col.sqlType = Integer.parseInt(getValue("sqlType", columnNodes.item(i)));

							col.length = Integer.parseInt(getValue("length", columnNodes.item(i)));
							col.scale = Integer.parseInt(getValue("scale", columnNodes.item(i)));
							
							// requireNonNullElse keeps the Column's existing cTags when the tag is
							// absent; any error here is ignored so tags can never fail
							// initialization.
							try{col.cTags = java.util.Objects.requireNonNullElse(getValue("cTags", columnNodes.item(i)), col.cTags);} catch (Exception e) {}
							
							inputMeta.addColumn(col);
						}
					}
				}
				
				if(transitColumnsNodes != null)
				{
					if(transitColumnsNodes.getLength() == 1)
					{
						transitColumnNode = (Element)transitColumnsNodes.item(0);
						NodeList columnNodes = transitColumnNode.getElementsByTagName("column");
						for(int i = 0; i < columnNodes.getLength(); i++)
						{
							Column col = new Column(getValue("columnName", columnNodes.item(i)), getValue("dataType", columnNodes.item(i)));

							// Same per-column parsing as for input columns, applied to the transit
							// container.
							col.isExpression = Helper.isTrue(getValue("isExpression", columnNodes.item(i)));
							if(col.isExpression) col.columnExpression = getValue("columnExpression", columnNodes.item(i));
							else col.columnExpression = col.columnName;

							col.isDistribute = Helper.isTrue(getValue("isDistribute", columnNodes.item(i)));
							col.isOrganize = Helper.isTrue(getValue("isOrganize", columnNodes.item(i)));
							col.isKey = Helper.isTrue(getValue("isKey", columnNodes.item(i)));
							col.isIdentity = Helper.isTrue(getValue("isIdentity", columnNodes.item(i)));
							col.isSecure = Helper.isTrue(getValue("isSecure", columnNodes.item(i)));
							col.isPseudo = Helper.isTrue(getValue("isPseudo", columnNodes.item(i)));
							
							col.sqlType = Integer.parseInt(getValue("sqlType", columnNodes.item(i)));

							col.length = Integer.parseInt(getValue("length", columnNodes.item(i)));
							col.scale = Integer.parseInt(getValue("scale", columnNodes.item(i)));
							
							try{col.cTags = java.util.Objects.requireNonNullElse(getValue("cTags", columnNodes.item(i)), col.cTags);} catch (Exception e) {}

							transitMeta.addColumn(col);
						}
					}
				}
				
				if(outputColumnsNodes != null)
				{
					if(outputColumnsNodes.getLength() == 1)
					{
						outputColumnNode = (Element)outputColumnsNodes.item(0);
						NodeList columnNodes = outputColumnNode.getElementsByTagName("column");
						for(int i = 0; i < columnNodes.getLength(); i++)
						{
							Column col = new Column(getValue("columnName", columnNodes.item(i)), getValue("dataType", columnNodes.item(i)));

							// Same per-column parsing again, applied to the output container.
							col.isExpression = Helper.isTrue(getValue("isExpression", columnNodes.item(i)));
							if(col.isExpression) col.columnExpression = getValue("columnExpression", columnNodes.item(i));
							else col.columnExpression = col.columnName;

							col.isDistribute = Helper.isTrue(getValue("isDistribute", columnNodes.item(i)));
							col.isOrganize = Helper.isTrue(getValue("isOrganize", columnNodes.item(i)));
							col.isKey = Helper.isTrue(getValue("isKey", columnNodes.item(i)));
							col.isIdentity = Helper.isTrue(getValue("isIdentity", columnNodes.item(i)));
							col.isSecure = Helper.isTrue(getValue("isSecure", columnNodes.item(i)));
							col.isPseudo = Helper.isTrue(getValue("isPseudo", columnNodes.item(i)));
							
							col.sqlType = Integer.parseInt(getValue("sqlType", columnNodes.item(i)));

							col.length = Integer.parseInt(getValue("length", columnNodes.item(i)));
							col.scale = Integer.parseInt(getValue("scale", columnNodes.item(i)));
							
							
							try{col.cTags = java.util.Objects.requireNonNullElse(getValue("cTags", columnNodes.item(i)), col.cTags);} catch (Exception e) {}
							
							outputMeta.addColumn(col);
						}
					}
				}
				
				// Clearing first keeps a repeated initialization from adding the same links twice.
				this.columnLinkMapper.links.clear();
				try
				{
					NodeList mapperNodeList = stepElement.getElementsByTagName("mapper");
					// Only the first mapper element is read, and any error while reading its links
					// is swallowed so the mapping never blocks initialization.
					if(mapperNodeList.getLength() >= 1)
					{
						Element mapperNode = (Element)stepElement.getElementsByTagName("mapper").item(0);
					
						NodeList linkNodes = mapperNode.getElementsByTagName("link");
						for(int i = 0; i < linkNodes.getLength(); i++)
						{
							this.columnLinkMapper.addLink(getValue("source", linkNodes.item(i)), getValue("target", linkNodes.item(i)));
						}
					}	
				}
				catch (Exception e) 
				{
					
				}
			}
			
			return true;
		}
		catch (Exception e) 
		{
			// The failure goes both to t_step_run_detail and to the process's standard error
			// before false is returned.
			dbLogError(e);
			e.printStackTrace();
			return false;
		}
		
	}
	
	/**
	 * Either initializeBase() or initializeDerivative() can veto
	 * initialization. Cache and statistics files are removed after the step reaches INITIALIZED,
	 * so spy output from earlier runs never carries over.
	 */
	public boolean initialize()
	{
		try
		{
			if(!initializeBase()) return false;
			
			if(!initializeDerivative()) return false;
			
			setStepState(MaestroState.INITIALIZED);
			initCache();
			
			return true;
		}
		catch (Exception e)
		{
			dbLogError(e);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Hook for subclasses to do their own setup after the base XML is parsed; returning false
	 * keeps the step out of INITIALIZED.
	 */
	public boolean initializeDerivative()
	{
		return true;
	}
	
	/**
	 * Entry point of the thread. Only an INITIALIZED step runs: preExecute() is called first, then
	 * the thread polls the job manager every Helper.SLEEP_LONG ms until all source steps are done.
	 * Any other state is turned into SKIPPED. An exception anywhere marks the step FAILED and logs
	 * it.
	 */
	public void run()
	{
		inProgress = true;
		
		try
		{
			if(stepState == MaestroState.INITIALIZED)
			{			
				// preExecute runs before upstream steps have finished, so it must not depend on
				// their output.
				preExecute();
				
				while(!job.jobManager.sourceStepsDone(stepID)) 
				{
					try {Thread.sleep(Helper.SLEEP_LONG);} catch (Exception e) {}
					// A halt only ends the wait; the state is still set to RUNNING, and execute()
					// then sees haltRequested and switches to TERMINATED.
					if(haltRequested) break;
				}
				
				setStepState(MaestroState.RUNNING);
				execute();	
			}
			else
			{
				setStepState(MaestroState.SKIPPED);
			}
		}
		catch (Exception e) 
		{
			setStepState(MaestroState.FAILED);
			dbLogError(e);
		}
	}
	
	public void preExecute()
	{
		
	}
	
	/**
	 * Order matters: the watermark is loaded first (failures ignored), then a pending halt or an
	 * interrupted upstream step ends the step as TERMINATED. SWITCH steps then run whatever the
	 * outcome of their sources; every other type runs only if all sources finished successfully.
	 * After executeDerivative the spy output is written, and the return value is isDoneSuccess()
	 * for the final state.
	 */
	public boolean execute()
	{
		try {loadStepWatermark();}catch(Exception e1) {}
		
		if(haltRequested)
		{
			setStepState(MaestroState.TERMINATED);
			return false;
		}
		
		if(job.jobManager.sourceStepsInterrupted(stepID))
		{
			// The halt is propagated so that this step's own downstream steps see it as
			// interrupted too.
			haltRequested = true;
			setStepState(MaestroState.TERMINATED);
			return false;
		}
		
		// SWITCH steps skip the success check on their sources, so their derivative also runs
		// after an upstream failure.
		if(Helper.match(this.stepType, "SWITCH"))
		{
			srcMeta1 = getInputMeta1();
			srcMeta2 = getInputMeta2();
			setStepState(executeDerivative());
			runSpyBase();
			
			return isDoneSuccess();
		}
		else
		{
			if(!job.jobManager.sourceStepsDoneSuccessfully(stepID))
			{
				// The step ends as SKIPPED and this returns false, although isDoneSuccess() counts
				// SKIPPED as a success state.
				setStepState(MaestroState.SKIPPED);
				return false;
			}

			srcMeta1 = getInputMeta1();
			srcMeta2 = getInputMeta2();
			setStepState(executeDerivateSafe());
			
			runSpyBase();
			
			return isDoneSuccess();
		}
	}
	
	/**
	 * Without auto-rerun the derivative runs once. With it, up to rMaxRunCount attempts are made,
	 * sleeping rInterval seconds before every attempt except the first; TERMINATED, COMPLETE,
	 * COMPLETE_OVERRIDE and SKIPPED end the loop, any other state is retried, and a halt noticed
	 * after an attempt returns TERMINATED. Intermediate results never reach stepState; only the
	 * returned state is set by execute(). With rMaxRunCount of 0 no attempt is made and the
	 * current state (normally RUNNING) is returned.
	 */
	MaestroState executeDerivateSafe()
	{
		MaestroState returnState = stepState;
		
		if(!isAutoRerun)
		{
			returnState = executeDerivative();
			return returnState;
		}
		else
		{
			dbLogInfo("Re-Running max " + rMaxRunCount + " times with delay of " + rInterval + " seconds until non failure");
			
			for(int i = 0; i < rMaxRunCount ; i++)
			{
				if(i > 0)
				{
					Helper.sleepSeconds(rInterval);
				}
				
				dbLogInfo("Re-running: " + (i+1) + " of " + rMaxRunCount);
				
				returnState = executeDerivative();
				
				dbLogInfo("Re-run status: " + returnState.toString() + " on  attempt " + (i+1));
				
				if(returnState == MaestroState.TERMINATED)
					return returnState;
				
				if(returnState == MaestroState.COMPLETE)
					return returnState;
				
				if(returnState == MaestroState.COMPLETE_OVERRIDE)
					return returnState;
				
				if(returnState == MaestroState.SKIPPED)
					return returnState;
				
				if(haltRequested)
					return MaestroState.TERMINATED;
			}
			
			return returnState;
		}
	}
	
	/**
	 * Deletes this step's spy data and statistics files; both deletions are attempted
	 * independently and errors are ignored.
	 */
	void initCache()
	{
		try
		{
			File f = getCacheFile();
			if(f.exists()) f.delete();
		}
		catch (Exception e)
		{
			
		}
		
		try
		{
			File f = getStatsFile();
			if(f.exists()) f.delete();
		}
		catch (Exception e)
		{
			
		}
	}
	
	/**
	 * The data and statistics files share one base name from Helper.getCacheNameGUID, upper-cased
	 * and trimmed, under PG.MAESTRO_TMP_DIR, differing only in the .data and .statistics
	 * extensions.
	 */
	File getCacheFile()
	{
		return new File(PG.MAESTRO_TMP_DIR + "/" + Helper.getCacheNameGUID(this).toUpperCase().trim() + ".data");
	}
	
	File getStatsFile()
	{
		return new File(PG.MAESTRO_TMP_DIR + "/" + Helper.getCacheNameGUID(this).toUpperCase().trim() + ".statistics");
	}
	
	/**
	 * Builds the platform's plan statement: Snowflake gets "EXPLAIN USING TEXT", the other listed
	 * platforms a plain "EXPLAIN" prefix, so "SELECT * FROM db.s.t" on Netezza becomes "EXPLAIN
	 * SELECT * FROM db.s.t". Any other job type returns null.
	 */
	public String getQueryPlanStatement(String sql)
	{
		if(job.jobType == JobTypes.SNOWFLAKE) return "EXPLAIN USING TEXT " + sql;
		else if(job.jobType == JobTypes.NETEZZA) return "EXPLAIN " + sql;
		else if(job.jobType == JobTypes.REDSHIFT) return "EXPLAIN " + sql;
		else if(job.jobType == JobTypes.GREENPLUM) return "EXPLAIN " + sql;
		else if(job.jobType == JobTypes.YELLOWBRICK) return "EXPLAIN " + sql;
		else if(job.jobType == JobTypes.FIREBOLT) return "EXPLAIN " + sql;
		else if(job.jobType == JobTypes.CLICKHOUSE) return "EXPLAIN " + sql;
		
		return null;
	}
	
	/**
	 * Writes spy output only for non-Spark jobs with spy enabled and a state of exactly COMPLETE,
	 * so COMPLETE_OVERRIDE produces none. Every write appends, which is why initCache deletes the
	 * files during initialization. Any failure is swallowed; the statement is disposed and the
	 * connection unlocked in the finally block.
	 */
	public void runSpyBase()
	{
		if(job.jobType == JobTypes.SPARKSQL) return;
		
		File f = getStatsFile();
		File f_data = getCacheFile();
		
		if(!isSpyEnabled) return;
		
		if(stepState != MaestroState.COMPLETE) return;
		
		
		JdbcConnection jc = null;
		PreparedStatement ps = null;
		
		try
		{
			if(!f.exists()) f.createNewFile();
			
			// The subclass section is written before any connection is opened, so it appears first
			// in the statistics file.
			runSpyChild(f);
			
			jc = getMppConnection();
			
			// The sampled data cache is built only when the output has more than one column; a
			// single-column output gets no data file.
			if(outputMeta.columnsList.size() > 1)
			{
				jc.buildJdbcCache(outputMeta, spyRecordLimit, f_data);
			}
			
			if(spyCollectCountStatistics)
			{
				// Each statistics query connects to the output's catalog before it runs.
				jc.connect(this, outputMeta.catalogName);
				String sql = "SELECT COUNT(*) FROM " + outputMeta.getTablePath();
				String data = jc.getQueryTupleIgnore(sql);
				
				FileUtils.write(f, "-----------------------------spyCollectCountStatistics\n", Charset.defaultCharset(), true);
				FileUtils.write(f, "*SQL: " + sql + "\n", Charset.defaultCharset(), true);
				FileUtils.write(f, "*Output: " + data + "\n\n", Charset.defaultCharset(), true);
			}
			
			if(spyCollectQueryPlan)
			{
				jc.connect(this, outputMeta.catalogName);
				
				String selectQuery = "SELECT * FROM " + outputMeta.getTablePath();
				// The plan statement replaces the plain select; for platforms without plan support
				// it is null and the else branch logs an error.
				selectQuery = getQueryPlanStatement("SELECT * FROM " + outputMeta.getTablePath());
				
				if(selectQuery != null)
				{
					ps = jc.getPreparedStatement(outputMeta.catalogName, selectQuery);
					
					boolean isResultAvailable = ps.execute();
						
					FileUtils.write(f, "-----------------------------spyCollectQueryPlan\n", Charset.defaultCharset(), true);
					FileUtils.write(f, "*SQL: " + selectQuery + "\n", Charset.defaultCharset(), true);
					
					// When execute() reports no result set, the plan text is read from the
					// statement's warning chain, each warning written as a separate Notice block.
					if (!isResultAvailable) 
					{
						SQLWarning warningToLog = ps.getWarnings();
						
						while (warningToLog != null) 
						{
							FileUtils.write(f, "*Notice:\n" + warningToLog.getMessage() + "\n\n", Charset.defaultCharset(), true);
							warningToLog = warningToLog.getNextWarning();
						}
					}
					else
					{
						FileUtils.write(f, "*Result: \n", Charset.defaultCharset(), true);
						// Result-set plans are sampled up to spyRecordLimit rows.
						String queryResult = jc.getQueryResultSampleIgnore(ps.getResultSet(), spyRecordLimit, true);
						FileUtils.write(f, queryResult, Charset.defaultCharset(), true);
					}
				}
				else
				{
					dbLogError("Query planner is not implemented for this platform");
				}
			}
		} 
		catch (Exception e)
		{

		} 
		finally
		{
			if(ps != null) Helper.dispose(ps);
			
			if(jc != null) Helper.unlock(jc);
		}
	}
	
	/**
	 * Hook for subclasses to add their own statistics; the default appends one marker line and
	 * ignores write errors.
	 */
	public void runSpyChild(File f)
	{
		try 
		{
			FileUtils.write(f, "*runSpyChild\n", Charset.defaultCharset(), true);
			
		} 
		catch (Exception e)
		{

		} 
	}
	
	/**
	 * Default for step types that do not override it, so such a step always ends FAILED.
	 */
	public MaestroState executeDerivative()
	{
		return MaestroState.FAILED;
	}
	
	/**
	 * Terminal states. isCleanable uses the same set minus SKIPPED, and isDoneSuccess accepts
	 * COMPLETE, COMPLETE_OVERRIDE and SKIPPED but not FAILED or TERMINATED.
	 */
	public boolean isDone()
	{
		if(stepState == MaestroState.COMPLETE ||
			stepState == MaestroState.COMPLETE_OVERRIDE ||
			stepState == MaestroState.FAILED ||
			stepState == MaestroState.SKIPPED ||
			stepState == MaestroState.TERMINATED) return true;
		
		return false;
	}
	
	public boolean isCleanable()
	{
		if(stepState == MaestroState.COMPLETE ||
			stepState == MaestroState.COMPLETE_OVERRIDE || 
			stepState == MaestroState.FAILED ||
			stepState == MaestroState.TERMINATED) return true;
			
		return false;
	}
	
	public boolean isDoneSuccess()
	{
		if(stepState == MaestroState.COMPLETE ||
			stepState == MaestroState.COMPLETE_OVERRIDE ||
			stepState == MaestroState.SKIPPED) return true;
		
		return false;
	}
	
	/**
	 * Blocks the caller, polling every Helper.SLEEP_LONG ms, with no timeout: it returns only once
	 * the step reaches a terminal state.
	 */
	public MaestroState getFinalStatus()
	{
		while(!isDone())
		{
			try {Thread.sleep(Helper.SLEEP_LONG);} catch (Exception e) {}
		}
		
		return stepState;
	}
	
	public boolean runCleanup()
	{
		return true;
	}
	
	/**
	 * Marks the step TERMINATED at once, even while executeDerivative may still be running; the
	 * running code only sees the halt when it checks haltRequested.
	 */
	public boolean terminate()
	{
		haltRequested = true;
		setStepState(MaestroState.TERMINATED);
		return false;
	}
	
	/**
	 * Reads the tag's text and resolves variables in it; a missing tag gives null from getValue
	 * and therefore an empty string here.
	 */
	public String getValueVar(String tag, Element element)
	{
		return getVarData(getValue(tag, element));
	}
	
	public String getValueVar(String tag, Node element)
	{
		return getVarData(getValue(tag, element));
	}
	
	/**
	 * The cast happens before the guarded lookup, so passing a node that is not an Element throws
	 * ClassCastException instead of returning null.
	 */
	public String getValue(String tag, Node node_input)
	{
		return getValue(tag, (Element)node_input);
	}
	
	/**
	 * Returns the trimmed text of the first descendant with this tag; a missing tag makes item(0)
	 * null, and the resulting exception is turned into a null result.
	 */
	public String getValue(String tag, Element element)
	{
		try
		{
			NodeList nodes = element.getElementsByTagName(tag);
			return nodes.item(0).getTextContent().trim();
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Collects every matching descendant in document order, resolving variables in each without
	 * trimming; no match gives an empty list, and a null element throws.
	 */
	public List<String> getValueList(String tag, Element element)
	{
		List<String> nodeValues = new ArrayList<String>();
		NodeList nodes = element.getElementsByTagName(tag);
		for(int i = 0; i < nodes.getLength(); i++)
		{
			nodeValues.add(getVarData(nodes.item(i).getTextContent()));
		}
		
		return nodeValues;
	}
	
	/**
	 * logEntered makes sure the t_step_status row is inserted exactly once, before the first
	 * update can run.
	 */
	boolean logEntered = false;
	String logUpdateQuery = "";
	
	/**
	 * The first call inserts the status row with the state held before this call. After that, only
	 * a real change does work: the field is set, the job manager is told, the new state is logged
	 * as error or info, and the t_step_status row is updated. For WAITING, INITIALIZED, RUNNING,
	 * COMPLETE the row is inserted as WAITING, updated to INITIALIZED, then RUNNING with start_ts,
	 * then COMPLETE with end_ts. Setting the current state again does nothing.
	 */
	public void setStepState(MaestroState state)
	{
		if(!logEntered)
		{
			logEntered = true;
			createStateLog();
		}
		
		if(stepState != state)
		{
			stepState = state;
			// The job manager is informed before the database writes, so steps waiting on
			// sourceStepsDone see the new state without waiting for the logging.
			job.jobManager.registerState(this);
			
			if(Helper.isFailureState(stepState))
			{
				dbLogError(stepState.toString());
			}
			else
			{
				dbLogInfo(stepState.toString());
			}
			
			// Terminal states also set end_ts, RUNNING sets start_ts, and every other state
			// updates only the status and update_ts.
			if(isDone())
			{
				logUpdateQuery = "UPDATE t_step_status set update_ts=current_timestamp, step_status='" + stepState.toString() + "', end_ts=current_timestamp where batch_run_num=" + job.batchRunNumber + " and job_id=" + job.jobId + " and step_id=" + stepID;
			}
			else if(state == MaestroState.RUNNING) logUpdateQuery = "UPDATE t_step_status set update_ts=current_timestamp, step_status='" + stepState.toString() + "', start_ts=current_timestamp where batch_run_num=" + job.batchRunNumber + " and job_id=" + job.jobId + " and step_id=" + stepID;
			else logUpdateQuery = "UPDATE t_step_status set update_ts=current_timestamp, step_status='" + stepState.toString() + "' where batch_run_num=" + job.batchRunNumber + " and job_id=" + job.jobId + " and step_id=" + stepID;
			alterStateLog(logUpdateQuery);
			Helper.sendStepStatusMessage(this, stepState.toString());
		}
	}
	
	/**
	 * Inserts the step's status row with bound parameters. Errors are silently ignored, and the
	 * status message is sent from the finally block, so it goes out even when the insert fails.
	 */
	void createStateLog()
	{
		String logCreateQuery = "INSERT INTO t_step_status(batch_run_num, job_id, step_id, step_name, step_type, step_status, update_ts) VALUES (?, ?, ?, ?, ?, ?, current_timestamp)";

	    JdbcConnection jdbcConnection = null;
	    PreparedStatement ps = null;
	    
		try 
		{	    
			jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			
			Connection c = jdbcConnection.connect(this, "default");
			ps = c.prepareStatement(logCreateQuery);
			ps.setLong(1, job.batchRunNumber);
			ps.setLong(2, job.jobId);
			ps.setInt(3, stepID);
			ps.setString(4, stepName);
			ps.setString(5, stepType.toUpperCase().trim());
			ps.setString(6, stepState.toString());

			ps.executeUpdate();
		} 

		catch (Exception e)
		{
		} 
 		finally 
 		{
 			Helper.sendStepStatusMessage(this, stepState.toString());
 			Helper.unlock(jdbcConnection, ps);
 		}
	}
	
	/**
	 * Runs the given update text on the logging connection; failures are printed and otherwise
	 * ignored, so a logging outage never changes the step's state.
	 */
	void alterStateLog(String logUpdateQuery)
	{
	    JdbcConnection jdbcConnection = null;

	    
		try 
		{	    
			jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			
			jdbcConnection.executeUpdate(logUpdateQuery);
		} 

		catch (Exception e)
		{
			e.printStackTrace();
		} 
 		finally 
 		{
 			Helper.unlock(jdbcConnection);
 		}
	}
	
	/**
	 * Resolves variables in text. null becomes "". Text containing "$var_" in any case is resolved
	 * by the job variables alone. Other text passes through global variables, then has "$STEPID"
	 * (case-sensitive) replaced by this step's id, then goes through job and parent variables. For
	 * step 7, "tmp_$STEPID" with no matching global variable becomes "tmp_7" before job and parent
	 * resolution.
	 */
	public String getVarData(String dataInput)
	{
		if(dataInput == null) return "";
		if(dataInput.toLowerCase().contains("$var_"))
		{
			return job.jobVariables.getVarData(dataInput);
		}
		else
		{
			String globalVar = PG.globalVariable.getVarData(dataInput);
			String jobVar = job.jobVariables.getVarData(globalVar.replace("$STEPID", "" + stepID));
			String parentVar = job.parentVariables.getVarData(jobVar);
			return parentVar;
		}
	}
	
	/**
	 * Falls back to $CORELLI_CONNECTION when $OBJECT_STORAGE resolves to nothing or still begins
	 * with "$", which is what an unresolved variable looks like here.
	 */
	public String getObjectStorageConnectionName()
	{
		String conn = getVarData("$OBJECT_STORAGE");
		
		if(Helper.isNullOrEmptyStr(conn) == true || conn.startsWith("$") == true) conn = getVarData("$CORELLI_CONNECTION");
			
		return conn;
	}
	
	/**
	 * Looks up the connection named by the resolved $PLATFORM_ID variable; on failure it prints
	 * the error and returns null, so callers must check before use.
	 */
	public JdbcConnection getMppConnection()
	{
		try
		{
			return PG.jdbcConnectionManager.getJdbcConnection(getVarData("$PLATFORM_ID"));
			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Empty input is dropped. Text containing DROP TABLE in any case only goes to standard output
	 * and is never stored. Otherwise the text returned by Helper.getNonSensitive is printed and
	 * inserted as a non-error row, with log_ordinal taken from Helper.getGuidCounter(); an empty
	 * result is dropped. Insert failures are printed only.
	 */
	public void dbLogInfo(String input)
	{
		if(Helper.isNullOrEmptyStr(input)) return;
		
		if(input.toUpperCase().trim().contains("DROP TABLE"))
		{
			info(input);
			return;
		}
			
		
		String message = Helper.getNonSensitive(input);
		
		if(Helper.isNullOrEmptyStr(message)) return;
		
		String logQuery  = "INSERT INTO t_step_run_detail(batch_run_num,job_id,step_id,step_name,step_type,log_ordinal,log_is_error,log_message)VALUES (?,?,?,?,?,?,?,?)";
	 
	    JdbcConnection jdbcConnection = null;
	    PreparedStatement ps = null;
	    
	 	try 
	 	{ 
	 		info(message);
	 		
	 		jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			
			Connection c = jdbcConnection.connect(this, "default");
			ps = c.prepareStatement(logQuery);
			ps.setLong(1, job.batchRunNumber);
			ps.setLong(2, job.jobId);
			ps.setInt(3, stepID);
			ps.setString(4, stepName);
			ps.setString(5, stepType.toUpperCase().trim());
			ps.setLong(6, Helper.getGuidCounter());
			ps.setBoolean(7, false);
			ps.setString(8, message);
			
			ps.executeUpdate();

		} 
	 	catch (Exception e) 
	 	{
	 		e.printStackTrace();
		} 
	 	finally 
	 	{
	 		Helper.unlock(jdbcConnection, ps);
	 	}
	}
	
	/**
	 * Same flow as dbLogInfo, with the byte size also stored in affected_size_bytes and appended
	 * to the console line.
	 */
	public void dbLogInfoFile(long affectedSize, String input)
	{
		if(Helper.isNullOrEmptyStr(input)) return;
		
		if(input.toUpperCase().trim().contains("DROP TABLE"))
		{
			info(input);
			return;
		}
		
		String message = Helper.getNonSensitive(input);
		
		if(Helper.isNullOrEmptyStr(message)) return;
		
		String logQuery  = "INSERT INTO t_step_run_detail(batch_run_num,job_id,step_id,step_name,step_type,log_ordinal,log_is_error,log_message,affected_size_bytes)VALUES (?,?,?,?,?,?,?,?,?)";
	 
	    JdbcConnection jdbcConnection = null;
	    PreparedStatement ps = null;
	    
	 	try 
	 	{ 
	 		info(message + ", SizeBytes: " + affectedSize);
	 		
	 		jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			
			Connection c = jdbcConnection.connect(this, "default");
			ps = c.prepareStatement(logQuery);
			ps.setLong(1, job.batchRunNumber);
			ps.setLong(2, job.jobId);
			ps.setInt(3, stepID);
			ps.setString(4, stepName);
			ps.setString(5, stepType.toUpperCase().trim());
			ps.setLong(6, Helper.getGuidCounter());
			ps.setBoolean(7, false);
			ps.setString(8, message);
			ps.setLong(9, affectedSize);
			
			ps.executeUpdate();

		} 
	 	catch (Exception e) 
	 	{
	 		e.printStackTrace();
		} 
	 	finally 
	 	{
	 		Helper.unlock(jdbcConnection, ps);
	 	}
	}
	
	/**
	 * Same flow as dbLogInfoFile but stores both affected_size_bytes and affected_rows; note that
	 * the message comes first in this parameter list.
	 */
	public void dbLogInfoFileRows(String input, long size_bytes, long row_count)
	{
		if(Helper.isNullOrEmptyStr(input)) return;
		
		if(input.toUpperCase().trim().contains("DROP TABLE"))
		{
			info(input);
			return;
		}
		
		String message = Helper.getNonSensitive(input);
		
		if(Helper.isNullOrEmptyStr(message)) return;
		
		String logQuery  = "INSERT INTO t_step_run_detail(batch_run_num,job_id,step_id,step_name,step_type,log_ordinal,log_is_error,log_message,affected_size_bytes,affected_rows)VALUES (?,?,?,?,?,?,?,?,?,?)";
	 
	    JdbcConnection jdbcConnection = null;
	    PreparedStatement ps = null;

	 	try 
	 	{ 
	 		info(message + ", SizeBytes: " + size_bytes + ", Rows: " + row_count );
	 		
	 		jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			
			Connection c = jdbcConnection.connect(this, "default");
			ps = c.prepareStatement(logQuery);
			ps.setLong(1, job.batchRunNumber);
			ps.setLong(2, job.jobId);
			ps.setInt(3, stepID);
			ps.setString(4, stepName);
			ps.setString(5, stepType.toUpperCase().trim());
			ps.setLong(6, Helper.getGuidCounter());
			ps.setBoolean(7, false);
			ps.setString(8, message);
			ps.setLong(9, size_bytes);
			ps.setLong(10, row_count);
			
			ps.executeUpdate();

		} 
	 	catch (Exception e) 
	 	{
	 		e.printStackTrace();
		} 
	 	finally 
	 	{
	 		Helper.unlock(jdbcConnection, ps);
	 	}
	}
	
	/**
	 * A row count of zero or less falls back to dbLogInfo, so for example an update that touched 0
	 * rows is stored without an affected_rows value; positive counts are printed and stored with
	 * the message.
	 */
	public void dbLogInfoSQL(long affectedRows, String input)
	{
		if(Helper.isNullOrEmptyStr(input)) return;
		
		if(input.toUpperCase().trim().contains("DROP TABLE"))
		{
			info(input);
			return;
		}
		
		String message = Helper.getNonSensitive(input);
		
		if(Helper.isNullOrEmptyStr(message)) return;
		
		if(affectedRows <= 0)
		{
			dbLogInfo(message);
			return;
		}
		
		info(message  + ", Rows: " + affectedRows );
		
		String logQuery  = "INSERT INTO t_step_run_detail(batch_run_num,job_id,step_id,step_name,step_type,log_ordinal,log_is_error,log_message,affected_rows)VALUES (?,?,?,?,?,?,?,?,?)";
	 
	    JdbcConnection jdbcConnection = null;
	    PreparedStatement ps = null;

	 	try 
	 	{ 
	 		jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			
			Connection c = jdbcConnection.connect(this, "default");
			ps = c.prepareStatement(logQuery);
			ps.setLong(1, job.batchRunNumber);
			ps.setLong(2, job.jobId);
			ps.setInt(3, stepID);
			ps.setString(4, stepName);
			ps.setString(5, stepType.toUpperCase().trim());
			ps.setLong(6, Helper.getGuidCounter());
			ps.setBoolean(7, false);
			ps.setString(8, message);
			ps.setLong(9, affectedRows);
			
			ps.executeUpdate();

		} 
	 	catch (Exception e) 
	 	{
	 		e.printStackTrace();
		} 
	 	finally 
	 	{
	 		Helper.unlock(jdbcConnection, ps);
	 	}
	}
	
	/**
	 * Stores the SQL text and the stack message as one error row, separated by a blank line. An
	 * empty stack message ends the call before anything is printed or stored, even when the SQL is
	 * present.
	 */
	public void dbLogErrorSQL(String input, String stack_message)
	{
		if(Helper.isNullOrEmptyStr(input)) return;
		
		if(input.toUpperCase().trim().contains("DROP TABLE"))
		{
			info(input);
			return;
		}
		
		String sql = Helper.getNonSensitive(input);
		
		if(Helper.isNullOrEmptyStr(stack_message)) return;
		
		error("Query: " +sql + ", Message: " + stack_message);
		
		String logQuery  = "INSERT INTO t_step_run_detail(batch_run_num,job_id,step_id,step_name,step_type,log_ordinal,log_is_error,log_message,affected_rows)VALUES (?,?,?,?,?,?,?,?,?)";
	 
	    JdbcConnection jdbcConnection = null;
	    PreparedStatement ps = null;
	    
	 	try 
	 	{ 
	 		jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			
			Connection c = jdbcConnection.connect(this, "default");
			ps = c.prepareStatement(logQuery);
			ps.setLong(1, job.batchRunNumber);
			ps.setLong(2, job.jobId);
			ps.setInt(3, stepID);
			ps.setString(4, stepName);
			ps.setString(5, stepType.toUpperCase().trim());
			ps.setLong(6, Helper.getGuidCounter());
			ps.setBoolean(7, true);
			ps.setString(8, sql + "\n\n" + stack_message);
			ps.setLong(9, -2); // For errors state
			
			ps.executeUpdate();

		} 
	 	catch (Exception e) 
	 	{
	 		e.printStackTrace();
		} 
	 	finally 
	 	{
	 		Helper.unlock(jdbcConnection, ps);
	 	}
	}
	
	/**
	 * Same filtering as dbLogInfo, but the row is flagged as an error and the console line goes to
	 * standard error.
	 */
	public void dbLogError(String input)
	{
		if(Helper.isNullOrEmptyStr(input)) return;
		
		if(input.toUpperCase().trim().contains("DROP TABLE"))
		{
			info(input);
			return;
		}
		
		String message = Helper.getNonSensitive(input);
		
		if(Helper.isNullOrEmptyStr(message)) return;
		
		error(message);
		
		String logQuery  = "INSERT INTO t_step_run_detail(batch_run_num,job_id,step_id,step_name,step_type,log_ordinal,log_is_error,log_message)VALUES (?,?,?,?,?,?,?,?)";
	 
	    JdbcConnection jdbcConnection = null;
	    PreparedStatement ps = null;
	    
	 	try 
	 	{ 
	 		jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			
			Connection c = jdbcConnection.connect(this, "default");
			ps = c.prepareStatement(logQuery);
			ps.setLong(1, job.batchRunNumber);
			ps.setLong(2, job.jobId);
			ps.setInt(3, stepID);
			ps.setString(4, stepName);
			ps.setString(5, stepType.toUpperCase().trim());
			ps.setLong(6, Helper.getGuidCounter());
			ps.setBoolean(7, true);
			ps.setString(8, message);
			
			ps.executeUpdate();

		} 
	 	catch (Exception e) 
	 	{
	 		e.printStackTrace();
		} 
	 	finally 
	 	{
	 		Helper.unlock(jdbcConnection, ps);
	 	}
	}
	
	/**
	 * Stores "Exception: (message) Code: (code)" together with the full stack trace in
	 * log_message_stack. The standard error line is written only after the insert succeeds, so a
	 * failed insert leaves just the printed exception.
	 */
	public void dbLogError(String input, Exception ex)
	{
		if(Helper.isNullOrEmptyStr(input)) return;
		
		if(input.toUpperCase().trim().contains("DROP TABLE"))
		{
			info(input);
			return;
		}
		
		String code = Helper.getNonSensitive(input);
		
		String logQuery  = "INSERT INTO t_step_run_detail(batch_run_num,job_id,step_id,step_name,step_type,log_ordinal,log_is_error,log_message,log_message_stack)VALUES (?,?,?,?,?,?,?,?,?)";
	
		StringWriter stringWriter = new StringWriter();
	    JdbcConnection jdbcConnection = null;
	    PreparedStatement ps = null;
	    
		try 
		{	
			jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			
			ex.printStackTrace(new PrintWriter(stringWriter));
			
			Connection c = jdbcConnection.connect(this, "default");
			
			ps = c.prepareStatement(logQuery);
			ps.setLong(1, job.batchRunNumber);
			ps.setLong(2, job.jobId);
			ps.setInt(3, stepID);
			ps.setString(4, stepName);
			ps.setString(5, stepType.toUpperCase().trim());
			ps.setLong(6, Helper.getGuidCounter());
			ps.setBoolean(7, true);
			ps.setString(8, "Exception: (" + ex.getMessage() + ") Code: (" + code.toString().trim() + ")");
			ps.setString(9, stringWriter.toString().trim());
		
			ps.executeUpdate();
			
			error(code + ", " + stringWriter.toString().trim());
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			Helper.unlock(jdbcConnection, ps);
			stringWriter.flush();
		}
	}
	/**
	 * A null exception message is replaced by the exception's own description.
	 */
	public void dbLogError(Exception ex)
	{
		String logQuery  = "INSERT INTO t_step_run_detail(batch_run_num,job_id,step_id,step_name,step_type,log_ordinal,log_is_error,log_message,log_message_stack)VALUES (?,?,?,?,?,?,?,?,?)";
	
		StringWriter stringWriter = new StringWriter();
	    JdbcConnection jdbcConnection = null;
	    PreparedStatement ps = null;
	    
		try 
		{	
			jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			
			// The stack trace is captured into a string so it can be stored in log_message_stack.
			ex.printStackTrace(new PrintWriter(stringWriter));
			
			Connection c = jdbcConnection.connect(this, "default");
			
			ps = c.prepareStatement(logQuery);
			ps.setLong(1, job.batchRunNumber);
			ps.setLong(2, job.jobId);
			ps.setInt(3, stepID);
			ps.setString(4, stepName);
			ps.setString(5, stepType.toUpperCase().trim());
			ps.setLong(6, Helper.getGuidCounter());
			ps.setBoolean(7, true);
			String exMessage = (ex.getMessage() != null) ? ex.getMessage() : ex.toString();
			ps.setString(8, exMessage);
			ps.setString(9, stringWriter.toString().trim());
		
			ps.executeUpdate();
			
			// As in the two-argument overload, this console line appears only when the insert
			// succeeded.
			error(exMessage + ", " + stringWriter.toString().trim());
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			Helper.unlock(jdbcConnection, ps);
			stringWriter.flush();
		}
	}
	
	/**
	 * Console lines are prefixed with the step type and name in the form "Step: TYPE (name) "; any
	 * failure while formatting or printing is ignored.
	 */
	public void info(String input)
	{
		try
		{	
			String message = Helper.getNonSensitive(input);
			Helper.stdInfo("Step: " + stepType + " (" + stepName + ") " + message);
		}
		catch (Exception e) 
		{
			
		}
	}
	
	public void error(String input)
	{
		try
		{	
			String message = Helper.getNonSensitive(input);
			Helper.stdErr("Step: " + stepType + " (" + stepName + ") " + message);
		}
		catch (Exception e) 
		{
			
		}
	}
	
	/**
	 * Depth-first walk over all ancestors through the job manager, deduplicated by step id, with
	 * each direct source listed before its own ancestors: for C fed by B fed by A, C gets [B, A].
	 * The walk assumes the step graph has no cycles; a cycle would recurse without end.
	 */
	public List<BaseStep> getSourceStepsRecursive()
	{
		List<BaseStep> inputLevel1 = job.jobManager.getSourceSteps(stepID);
		List<BaseStep> stepList = new ArrayList<BaseStep>();
		
		for(BaseStep step1 : inputLevel1)
		{
			if(!stepExists(stepList, step1)) stepList.add(step1);
			List<BaseStep> inputLevel2 = step1.getSourceStepsRecursive();
			
			for(BaseStep step2 : inputLevel2)
			{
				if(!stepExists(stepList, step2)) stepList.add(step2);
			}
		}
		
		return stepList;
	}
	
	/**
	 * Linear scan comparing step ids, not object identity.
	 */
	private boolean stepExists(List<BaseStep> stepList, BaseStep baseStep)
	{
		for(BaseStep step : stepList)
		{
			if(baseStep.stepID == step.stepID)
				return true;
		}
		
		return false;
	}
	
	public List<BaseStep> getSourceSteps() 
	{
		return job.jobManager.getSourceSteps(stepID);
	}
	
	/**
	 * Without an explicit source id, returns the first source the job manager lists, or null when
	 * the step has none.
	 */
	public BaseStep getSourceStep1()
	{
		if(sourceStepId > 0)
		{
			return job.jobManager.getStep(sourceStepId);
		}
		else
		{
			List<BaseStep> steps = job.jobManager.getSourceSteps(stepID);
			if(steps.size() == 0) return null;
			return steps.get(0);
		}
	}
	
	/**
	 * Follows first-source links upward until it reaches a GeneralSQLTable; for a Filter fed by a
	 * Join fed by a Table it returns that Table, and null when the chain ends first.
	 */
	public GeneralSQLTable getLatestSourceStep_TABLE()
	{
		BaseStep sourceStep = getSourceStep1();
		
		if(sourceStep == null) return null;
		
		if(sourceStep instanceof GeneralSQLTable) return (GeneralSQLTable)sourceStep;
		
		return sourceStep.getLatestSourceStep_TABLE();
		
	}
	
	/**
	 * getTargetStep below applies the same rule: the explicit target id first, then the first
	 * target the job manager lists, or null.
	 */
	public BaseStep getTargetStep1()
	{
		if(targetStepId > 0)
		{
			return job.jobManager.getStep(targetStepId);
		}
		else
		{
			List<BaseStep> steps = job.jobManager.getTargetSteps(stepID);
			if(steps.isEmpty()) return null;
			return steps.get(0);
		}
	}
	
	/**
	 * Recursively collects table steps among sources whose output has columns. The result is not
	 * deduplicated, so a table reachable along two paths appears twice.
	 */
	public List<GeneralSQLTable> getConnectedGeneralSQLTableList()
	{
		List<GeneralSQLTable> collected = new ArrayList<GeneralSQLTable>();
		
		List<BaseStep> sourceSteps = getSourceMetaDataSteps();
		for(BaseStep step : sourceSteps)
		{
			if(step instanceof GeneralSQLTable)
			{
				collected.add((GeneralSQLTable)step);
			}
			
			if(step.getSourceMetaDataSteps().size() > 0)
			{
				for (GeneralSQLTable item : step.getConnectedGeneralSQLTableList())
				{
					collected.add(item);
				}
			}
		}
		
		return collected;
	}
	
	/**
	 * Same recursive walk as getConnectedGeneralSQLTableList, collecting SparkDataFrame steps
	 * instead.
	 */
	public List<SparkDataFrame> getConnectedDataFramesList()
	{
		List<SparkDataFrame> collected = new ArrayList<SparkDataFrame>();
		
		List<BaseStep> sourceSteps = getSourceMetaDataSteps();
		for(BaseStep step : sourceSteps)
		{
			if(step instanceof SparkDataFrame)
			{
				collected.add((SparkDataFrame)step);
			}
			
			if(step.getSourceMetaDataSteps().size() > 0)
			{
				for (SparkDataFrame item : step.getConnectedDataFramesList())
				{
					collected.add(item);
				}
			}
		}
		
		return collected;
	}
	
	/**
	 * Keeps only direct sources whose output metadata has at least one column.
	 */
	List<BaseStep> getSourceMetaDataSteps()
	{
		List<BaseStep> output = new ArrayList<BaseStep>();
		for(BaseStep src : getSourceSteps())
		{
			if(src.outputMeta.columnsList.size() > 0)
			output.add(src);
		}
		
		return output;
	}
	
	public List<String> getDist()
	{
		return null;
	}
	
	/**
	 * Without an explicit source id, a second source is returned only when the step has exactly
	 * two; one or three sources give null.
	 */
	public BaseStep getSourceStep2()
	{
		if(sourceStepId > 0)
		{
			return job.jobManager.getStep(sourceStepId);
		}
		else
		{
			List<BaseStep> steps = job.jobManager.getSourceSteps(stepID);
			if(steps.size() != 2) return null;
			return steps.get(1);
		}
	}
	
	public BaseStep getTargetStep()
	{
		if(targetStepId > 0)
		{
			return job.jobManager.getStep(targetStepId);
		}
		else
		{
			List<BaseStep> steps = job.jobManager.getTargetSteps(stepID);
			if(steps.isEmpty()) return null;
			return steps.get(0);
		}
	}
	
	public List<BaseStep> getTargetSteps()
	{
		return job.jobManager.getTargetSteps(stepID);
	}
	
	public BaseMeta getInputMeta1()
	{
		BaseStep sourceStep = getSourceStep1();
		if(sourceStep == null) return null;
		return sourceStep.getOutputMeta();
	}
	
	/**
	 * A null meta, or one whose own check throws, counts as empty.
	 */
	public boolean isEmpty(BaseMeta srcMeta_Base)
	{
		try
		{
			if(srcMeta_Base == null) return true;
			return srcMeta_Base.isEmpty();
		}
		catch(Exception e)
		{
			return true;
		}
	}
	
	public BaseMeta getInputMeta2()
	{
		BaseStep sourceStep = getSourceStep2();
		if(sourceStep == null) return null;
		return sourceStep.getOutputMeta();
	}
	
	/**
	 * Output metas of all direct sources, in the order the job manager lists them.
	 */
	public List<BaseMeta> getInputMetaX()
	{
		List<BaseMeta> inputMetas = new ArrayList<BaseMeta>();
		List<BaseStep> steps = getSourceSteps();
		for(BaseStep step : steps)
		{
			inputMetas.add(step.getOutputMeta());
		}
		
		return inputMetas;
	}
	
	public BaseMeta getOutputMeta()
	{
		return outputMeta;
	}
	
	/**
	 * True only when input, output and linker counts all match and each linker maps directly: 3
	 * input columns, 3 output columns and 3 direct linkers give true, while 3 inputs and 2 outputs
	 * give false.
	 */
	public boolean isDirectMapping()
	{
		if(inputMeta.columnsList.size() != outputMeta.columnsList.size() ) return false;
		if(inputMeta.columnsList.size() != linkerList.size() ) return false;
		
		for(TransformerLinker linker : linkerList)
		{
			if(!linker.isDirectMapping()) return false;
		}
		
		return true;
	}
	
	public boolean isEmpty()
	{
		return outputMeta.isEmpty();
	}
	
	/**
	 * Builds TMP_<batch>_<job>_<step>_<counter>: batch 42, job 5, step 3 and counter 17 give
	 * TMP_42_5_3_17, or tmp_42_5_3_17 for Firebolt jobs. The counter is drawn anew on each call,
	 * so repeated calls give different names.
	 */
	public String getGuidName()
	{
		if(job.jobType == JobTypes.FIREBOLT) return ("TMP_" + job.batchRunNumber + "_" + job.jobId + "_" + stepID + "_" + Helper.getGuidCounter()).toLowerCase();
		return "TMP_" + job.batchRunNumber + "_" + job.jobId + "_" + stepID + "_" + Helper.getGuidCounter();	
	}
	
	/**
	 * Lower-cased type, batch number, Helper.getProperName of the step name and a fresh counter
	 * value, joined by underscores.
	 */
	public String getTempTableGuid()
	{
		return (stepType.toLowerCase() + "_" + job.batchRunNumber + "_" + Helper.getProperName(stepName) + "_"+ Helper.getGuidCounter()).toLowerCase().trim();	
	}
	
	/**
	 * Targets that are null or have no input columns are skipped; if the lookup throws, the steps
	 * collected so far are returned.
	 */
	public List<BaseStep> getNonEmptyTargetSteps()
	{
		List<BaseStep> targetSteps = new ArrayList<BaseStep>();
		try
		{
			for (BaseStep step : job.jobManager.getTargetSteps(stepID))
			{
				if(step!= null)
				{
					if(step.inputMeta != null)
					{
						if(step.inputMeta.columnsList.size() > 0)
							targetSteps.add(step);
					}
				}
			}
		}
		catch(Exception e){}
		
		return targetSteps;
	}
	
	public int getNonEmptyTargetStepCount()
	{
		List<BaseStep> targetSteps = getNonEmptyTargetSteps();
		return targetSteps.size();
	}
	
	/**
	 * Returns null when no step has that id, because the resulting exception is caught.
	 */
	public BaseMeta getMetaData(int stepId)
	{
		try
		{
			BaseStep step = job.jobManager.getStep(stepId);
			return step.getOutputMeta();
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Takes the step id from an alias such as "$12.total": the part before the first dot loses its
	 * "$" and parses as 12. A non-numeric prefix prints the error and returns null.
	 */
	public BaseMeta getMetaData(String stepAlias)
	{
		try
		{
			String[] split = stepAlias.split("\\.");
			int step_id = Integer.parseInt(split[0].replace("$", ""));
			
			BaseStep step = job.jobManager.getStep(step_id);
			return step.getOutputMeta();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Parses the alias like getMetaData(String) and compares it with this step's id, so
	 * "$7.amount" on step 7 is true; text without a dot is compared whole.
	 */
	public boolean isAlias(String column_str)
	{
		String split[] = column_str.trim().split("\\.");
		String aliasVar = split[0].trim();
		
		aliasVar = aliasVar.replace("$", "");
		
		return Helper.match(aliasVar, "" + stepID);
	}
	
	public void addMetrics(String metrics_object, MetricsType metrics_type, String metrics_value)
	{
		Helper.addMetrics(this, metrics_object, metrics_type, metrics_value);
	}

	/**
	 * The double is turned into text by concatenation, so 2.5 is recorded as "2.5".
	 */
	public void addMetrics(String metrics_object, MetricsType metrics_type, double metrics_value)
	{
		Helper.addMetrics(this, metrics_object, metrics_type, "" + metrics_value);
	}
	
	public void addMetrics(String metrics_object, MetricsType metrics_type, String metrics_value, String additional_object)
	{
		Helper.addMetrics(this, metrics_object, metrics_type, metrics_value, additional_object);
	}
	
	public void addTicker(String metrics_object, String metrics_value, String additional_object)
	{
		Helper.addTicker(this, metrics_object, metrics_value, additional_object);
	}
	
	public void updateTicker(String metrics_object, String metrics_value, String additional_object)
	{
		Helper.updateTicker(this, metrics_object, metrics_value, additional_object);
	}
	
	/**
	 * Table-type steps report database.schema.table, the onstage step using its table step and the
	 * SCD2 step its catalog and scdTable; for example SALES, PUBLIC and ORDERS give
	 * "SALES.PUBLIC.ORDERS". Other listed types and FILELOADER report "Dynamic.<objectType>" when
	 * the output is a table, temporary table or temporary external table. Everything else,
	 * including any exception such as a null table step, gives "Undefined.Object".
	 */
	public String getMetricsObject()
	{
		try
		{
			if( (this instanceof GeneralOnstage) || 
				(this instanceof GeneralSQLTable) || 
				(this instanceof GeneralSQLAggregate) ||
				(this instanceof GeneralSQLDeDupe) ||
				(this instanceof GeneralSQLFilter) ||
				(this instanceof GeneralSQLFunction) ||
				(this instanceof GeneralSQLJoin) ||
				(this instanceof GeneralSQLMinus) ||
				(this instanceof GeneralSQLUnion) ||
				(this instanceof GeneralSQLSCD2) ||
				Helper.match(stepType, "FILELOADER")
				)
			{
				if(this instanceof GeneralSQLTable)
				{
					GeneralSQLTable thisStep = (GeneralSQLTable)this;
					return thisStep.database + "." + thisStep.schema + "." + thisStep.table;
				}
				else if(this instanceof GeneralOnstage)
				{
					GeneralOnstage thisStep = (GeneralOnstage)this;
					return thisStep.tableStep.database + "." + thisStep.tableStep.schema + "." + thisStep.tableStep.table;
				}
				else if(this instanceof GeneralSQLSCD2)
				{
					GeneralSQLSCD2 thisStep = (GeneralSQLSCD2)this;
					return thisStep.catalog + "." + thisStep.schema + "." + thisStep.scdTable;
				}
				else if (outputMeta.objectType == MetaTypes.TABLE || outputMeta.objectType == MetaTypes.TEMP_TABLE || outputMeta.objectType == MetaTypes.TEMP_EXTERNAL_TABLE)
					return "Dynamic." + outputMeta.objectType.toString();
				else 
					return "Undefined.Object";
		
			}
			else 
				return "Undefined.Object";
		}
		catch (Exception e)
		{
			return "Undefined.Object";
		}
	}
	
	public String getEncloser()
	{
		return job.getEncloser();
	}
	
	public List<MaestroDataObject> getOutputFiles()
	{
		return null;
	}
	
	/**
	 * Default parallel-load hooks refuse the load; subclasses override them.
	 */
	public boolean parallelLoadInitialize(BaseStep sender_step)
	{
		return false;
	}
	
	/**
	 * synchronized is not inherited, so an override must declare it again to keep calls
	 * serialized.
	 */
	synchronized public boolean parallelLoadStart(BaseStep sender_step, Object data_object)
	{
		return false;
		
	}
	
	public String getKeys()
	{
		return "";
	}
	
	public String[] getKeysArray()
	{
		return keysArray;
	}
	
	public String getWatermarkExpression()
	{
		return "";
	}
	
	public File getBaseDataDir()
	{
		return null;
	}
	
	public String getDelimiter()
	{
		return "|";
	}
	
	/**
	 * Defaults to an empty array, so getKeysArray returns a non-null value unless a subclass
	 * replaces the field.
	 */
	public String[] keysArray = new String[0];
	
	/**
	 * Resets the current watermark to 0 first, so a disabled watermark, an empty stored value or a
	 * failed read all leave 0. Otherwise it creates the row if missing and parses the stored
	 * value; a non-numeric value throws inside the try and also leaves 0. The loaded value is
	 * logged only when watermarks are enabled.
	 */
	public void  loadStepWatermark()
	{
		CURRENT_WATERMARK = 0L;
		
		try
		{
			if(!isWatermarkEnabled) return;
			
			// Quotes are doubled so the name can be embedded in a SQL string literal
			String watermarkName = getWatermarkName().replace("'", "''");
			
			// Inserts the name only when no row has it yet, comparing upper-cased names, so each
			// step has a single row before it is read.
			PG.executeJdbcUpdate("insert into public.t_step_watermark (watermark_name) select upper('" + watermarkName + "') where upper('" + watermarkName + "') not in (select upper(watermark_name) from public.t_step_watermark)");
			
			String tuple = PG.getTuple("select watermark_value from public.t_step_watermark where upper(watermark_name) = upper('"+watermarkName+"')");
		
			if(Helper.isNullOrEmptyStr(tuple)) return;
			
			if(!isWatermarkEnabled) return;
			
			CURRENT_WATERMARK = Long.parseLong(tuple);
		}
		catch (Exception e)
		{
			
		}
		
		if(isWatermarkEnabled)
			dbLogInfo("Current-Watermark: " + CURRENT_WATERMARK);
	}
	
	/**
	 * Stores NEXT_WATERMARK only when watermarks are enabled, the value differs from the loaded
	 * one and is non-zero, this step is COMPLETE, and the job is COMPLETE or COMPLETE_OVERRIDE;
	 * otherwise the stored value stays as it is. An update that touches no row is logged as an
	 * error, and the info line is written in either case.
	 */
	public void setStepWatermarkLong()
	{
		try
		{
			if(!isWatermarkEnabled) return;
			
			// equals compares the Long values, where == would compare object references.
			if(NEXT_WATERMARK.equals(CURRENT_WATERMARK)) return;
			
			if(NEXT_WATERMARK == 0) return;
			
			if(stepState != MaestroState.COMPLETE) return;
			
			if(job.processState != MaestroState.COMPLETE && job.processState != MaestroState.COMPLETE_OVERRIDE ) return;
			
			long retval = PG.executeJdbcUpdate("update public.t_step_watermark set watermark_value='"+NEXT_WATERMARK+"', last_updated = current_timestamp where upper(watermark_name)=upper('"+getWatermarkName().replace("'", "''")+"')");
			
			if(retval <= 0)
			{
				dbLogError("Error Setting Base Watermark: " + NEXT_WATERMARK);
			}
			
			dbLogInfo("Next-Watermark: " + NEXT_WATERMARK + ", Enabled: " + isWatermarkEnabled);
		}
		catch (Exception e)
		{
		
		}
	}
	
	/**
	 * Reads the value stored under any watermark name in public.t_step_watermark, for example one
	 * an upstream export job recorded. Names are matched upper-cased, as on write. Returns null when
	 * no such watermark exists or the lookup fails.
	 */
	public String readWatermarkByName(String watermarkName)
	{
		JdbcConnection jdbcConnection = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			jdbcConnection = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			
			Connection c = jdbcConnection.connect(this, "default");
			ps = c.prepareStatement("select watermark_value from public.t_step_watermark where upper(watermark_name) = upper(?)");
			ps.setString(1, watermarkName);
			rs = ps.executeQuery();
			
			if(rs.next())
				return rs.getString(1);
		}
		catch (Exception e)
		{
			dbLogError("Cannot read watermark [" + watermarkName + "]: " + e.getMessage());
		}
		finally
		{
			Helper.dispose(rs);
			Helper.unlock(jdbcConnection, ps);
		}
		return null;
	}
	
	/**
	 * Compares a row count taken from the loaded data with the rows the source step staged (its
	 * extractors add to recordCounterOnstage). A mismatch is logged and returns false.
	 */
	public boolean assertStagedRowCount(long rows)
	{
		// Example: a source that staged 1000 rows against 998 loaded rows logs a mismatch and
		// returns false.
		long stagedRows = (sourceStep != null) ? sourceStep.recordCounterOnstage : recordCounterOnstage;
		
		if(rows != stagedRows)
		{
			dbLogError("Row count mismatch: " + rows + " row(s) loaded, " + stagedRows + " row(s) staged");
			return false;
		}
		
		dbLogInfo("Row count matches staged rows: " + rows);
		return true;
	}
	
	/**
	 * Joins job name, step type and Helper.getProperAttributeName of the step name with dots, then
	 * upper-cases and trims the result, so it stays the same across runs of the same job and step.
	 */
	public String getWatermarkName()
	{
		return (this.job.jobName + "." +  this.stepType + "." + Helper.getProperAttributeName(this.stepName)).toUpperCase().trim();
	}
	
	/**
	 * Returns 0 whenever watermarks are disabled, whatever value was loaded.
	 */
	public Long getCurrentWatermark()
	{
		if(!isWatermarkEnabled) return 0L;
		return CURRENT_WATERMARK;
	}
	
	/**
	 * Keeps the largest value seen: calls with 100, 250 and 180 leave 250. Since it starts at 0,
	 * negative values are never kept, and a null argument throws when unboxed.
	 */
	public void updateNextWatermark(Long watermark)
	{
		if(NEXT_WATERMARK < watermark)
			NEXT_WATERMARK = watermark;
	}
	
	
}
