/*
 * Turns a step's type string, together with its job's type, into the BaseStep object that will run
 * that step, and offers a small DOM helper for reading a tag's text. getBaseStep runs a fixed
 * chain of checks and returns on the first hit. It tries steps chosen by step type alone, then
 * loaders and transforms tied to one job type, then a shared set of SQL steps for a list of
 * database job types, and ends with UnsupportedStep, so it never returns null. Every step class
 * gets the same five arguments unchanged, and both methods are static with no shared state.
 */
package org.ixveria.engine.core.parts;

import org.ixveria.engine.metadata.JobTypes;
import org.ixveria.engine.steps.clickhouse.core.CHFileLoader;
import org.ixveria.engine.steps.clickhouse.core.CHSCD1;
import org.ixveria.engine.steps.clickhouse.core.CHSCD2;
import org.ixveria.engine.steps.common.global.Bell;
import org.ixveria.engine.steps.common.global.ControlTest;
import org.ixveria.engine.steps.common.global.FileScanner;
import org.ixveria.engine.steps.common.global.FileWatch;
import org.ixveria.engine.steps.common.global.JdbcWatch;
import org.ixveria.engine.steps.common.global.JobStep;
import org.ixveria.engine.steps.common.global.MetaProfile;
import org.ixveria.engine.steps.common.global.PullFile;
import org.ixveria.engine.steps.common.global.PushFile;
import org.ixveria.engine.steps.common.global.RemoteFileScanner;
import org.ixveria.engine.steps.common.global.SQLMetrics;
import org.ixveria.engine.steps.common.global.SSH;
import org.ixveria.engine.steps.common.global.ScriptWatch;
import org.ixveria.engine.steps.common.global.SetVariable;
import org.ixveria.engine.steps.common.global.Sftp;
import org.ixveria.engine.steps.common.global.SmartScript;
import org.ixveria.engine.steps.common.global.SqlScript;
import org.ixveria.engine.steps.common.global.Switch;
import org.ixveria.engine.steps.common.global.Sync;
import org.ixveria.engine.steps.common.global.Watermark;
import org.ixveria.engine.steps.common.global.WriteFile;
import org.ixveria.engine.steps.common.global.WriteIncident;
import org.ixveria.engine.steps.common.global.WriteJdbc;
import org.ixveria.engine.steps.general.core.DataMask;
import org.ixveria.engine.steps.general.core.GeneralGroupLoader;
import org.ixveria.engine.steps.general.core.GeneralGroupLoaderV2;
import org.ixveria.engine.steps.general.core.GeneralOnstage;
import org.ixveria.engine.steps.general.core.GeneralSQLAggregate;
import org.ixveria.engine.steps.general.core.GeneralSQLDeDupe;
import org.ixveria.engine.steps.general.core.GeneralSQLFilter;
import org.ixveria.engine.steps.general.core.GeneralSQLFunction;
import org.ixveria.engine.steps.general.core.GeneralSQLFunction2;
import org.ixveria.engine.steps.general.core.GeneralSQLJoin;
import org.ixveria.engine.steps.general.core.GeneralSQLMinus;
import org.ixveria.engine.steps.general.core.GeneralSQLPivot;
import org.ixveria.engine.steps.general.core.GeneralSQLSCD1;
import org.ixveria.engine.steps.general.core.GeneralSQLSCD2;
import org.ixveria.engine.steps.general.core.GeneralSQLTable;
import org.ixveria.engine.steps.general.core.GeneralSQLTransformer;
import org.ixveria.engine.steps.general.core.GeneralSQLUnion;
import org.ixveria.engine.steps.general.core.GeneralSQLView;
import org.ixveria.engine.steps.general.core.UnsupportedStep;
import org.ixveria.engine.steps.greenplum.core.GPFileLoader;
import org.ixveria.engine.steps.netezza.core.NZFileLoader;
import org.ixveria.engine.steps.netezza.core.NZOnstage;
import org.ixveria.engine.steps.pipeline.core.DataSource;
import org.ixveria.engine.steps.pipeline.core.JdbcSource;
import org.ixveria.engine.steps.pipeline.core.JdbcTargetClickhouse;
import org.ixveria.engine.steps.pipeline.core.JdbcTargetDataBricks;
import org.ixveria.engine.steps.pipeline.core.JdbcTargetExasol;
import org.ixveria.engine.steps.pipeline.core.JdbcTargetGreenplum;
import org.ixveria.engine.steps.pipeline.core.JdbcTargetHdfs;
import org.ixveria.engine.steps.pipeline.core.JdbcTargetNetezza;
import org.ixveria.engine.steps.pipeline.core.JdbcTargetRedShift;
import org.ixveria.engine.steps.pipeline.core.JdbcTargetSnowFlake;
import org.ixveria.engine.steps.pipeline.core.JdbcTargetSynapse;
import org.ixveria.engine.steps.pipeline.core.JdbcTargetYellowbrick;
import org.ixveria.engine.steps.pipeline.core.OnstageDelta;
import org.ixveria.engine.steps.redshift.core.RSFileLoader;
import org.ixveria.engine.steps.redshift.core.RedshiftStage;
import org.ixveria.engine.steps.s32schema.S32ClickSchema;
import org.ixveria.engine.steps.s32schema.S32FireSchema;
import org.ixveria.engine.steps.s32schema.SynapseProfileLoader;
import org.ixveria.engine.steps.schema2s3.SnowSchema2S3;
import org.ixveria.engine.steps.snowflake.core.SnowFileLoader;
import org.ixveria.engine.steps.spark.core.FileStage;
import org.ixveria.engine.steps.spark.core.GeneralGroupLoaderSpark;
import org.ixveria.engine.steps.spark.core.MLFeatureEngineer;
import org.ixveria.engine.steps.spark.core.MLFeaturePredictor;
import org.ixveria.engine.steps.spark.core.MLFeatureTrainer;
import org.ixveria.engine.steps.spark.core.MLPolyFeatureEngineer;
import org.ixveria.engine.steps.spark.core.SparkAggregate;
import org.ixveria.engine.steps.spark.core.SparkDataCache;
import org.ixveria.engine.steps.spark.core.SparkDataFrame;
import org.ixveria.engine.steps.spark.core.SparkDataMask;
import org.ixveria.engine.steps.spark.core.SparkDedupe;
import org.ixveria.engine.steps.spark.core.SparkExportDataFrame;
import org.ixveria.engine.steps.spark.core.SparkFilter;
import org.ixveria.engine.steps.spark.core.SparkFunction;
import org.ixveria.engine.steps.spark.core.SparkFunction2;
import org.ixveria.engine.steps.spark.core.SparkJoin;
import org.ixveria.engine.steps.spark.core.SparkLocalFile;
import org.ixveria.engine.steps.spark.core.SparkMinus;
import org.ixveria.engine.steps.spark.core.SparkOnstage;
import org.ixveria.engine.steps.spark.core.SparkSQLPivot;
import org.ixveria.engine.steps.spark.core.SparkTransformer;
import org.ixveria.engine.steps.spark.core.SparkUnion;
import org.ixveria.engine.steps.spark.core.SparkWriteJdbc;
import org.ixveria.engine.steps.synapse.core.SynapseFileLoader;
import org.ixveria.engine.steps.synapse.core.SynapseSQLSCD2;
import org.ixveria.engine.steps.yellowbrick.core.YBFileLoader;
import org.ixveria.share.Helper;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no fields; callers use the two static methods directly.
 */
public class StepProvider {
	/**
	 * Builds the step by testing step_type (and sometimes job.jobType) in a fixed order and
	 * returning at the first match. The order matters: the same step type can map to different
	 * classes per job type, and an earlier check shadows any later one for the same type. A new
	 * step type must therefore go ahead of any broader check meant for other job types. The
	 * step_type string is passed on exactly as received, so each step sees the type text it was
	 * declared with.
	 */
	public static BaseStep getBaseStep(
            String step_type, int step_id, String step_name, Element step_element, Job job) {
		
		// From here through SQLMetrics, apart from PIVOT and WRITEJDBC, the class is chosen by
		// step_type alone. These steps are built the same way for every job type, including job
		// types that appear in no later block.
		if (Helper.match(step_type, "SFTP")) {
			return new Sftp(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "SQLSCRIPT")) {
			return new SqlScript(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "SSH")) {
			return new SSH(step_type, step_id, step_name, step_element, job);
		}

		if (Helper.match(step_type, "SYNC")) {
			return new Sync(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "SWITCH")) {
			return new Switch(step_type, step_id, step_name, step_element, job);
		}

		if (Helper.match(step_type, "FILEWATCH")) {
			return new FileWatch(step_type, step_id, step_name, step_element, job);
		}

		if (Helper.match(step_type, "JDBCWATCH")) {
			return new JdbcWatch(step_type, step_id, step_name, step_element, job);
		}

		if (Helper.match(step_type, "SCRIPTWATCH")) {
			return new ScriptWatch(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "SETVARIABLE")) {
			return new SetVariable(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "WATERMARK")) {
			return new Watermark(step_type, step_id, step_name, step_element, job);
		}		

		if (Helper.match(step_type, "CONTROLTEST")) {
			return new ControlTest(step_type, step_id, step_name, step_element, job);
		}

		if (Helper.match(step_type, "JOBSTEP")) {
			return new JobStep(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "SMARTSCRIPT")) {
			return new SmartScript(step_type, step_id, step_name, step_element, job);
		}

		if (Helper.match(step_type, "FILESCANNER")) {
			return new FileScanner(step_type, step_id, step_name, step_element, job);
		}

		if (Helper.match(step_type, "PUSHFILE")) {
			return new PushFile(step_type, step_id, step_name, step_element, job);
		}

		if (Helper.match(step_type, "REMOTEFILESCANNER")) {
			return new RemoteFileScanner(step_type, step_id, step_name, step_element, job);
		}		

		if (Helper.match(step_type, "PULLFILE")) {
			return new PullFile(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "BELL")) {
			return new Bell(step_type, step_id, step_name, step_element, job);
		}		

		if (Helper.match(step_type, "WRITEFILE")) {
			return new WriteFile(step_type, step_id, step_name, step_element, job);
		}

		// The source and JDBC target steps below are also matched for any job type; the target's
		// database is fixed by the step type, not by job.jobType.
		if (Helper.match(step_type, "JDBCSOURCE")) {
			return new JdbcSource(step_type, step_id, step_name, step_element, job);
		}

		if (Helper.match(step_type, "DATASOURCE")) {
			return new DataSource(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "JDBCTARGETNETEZZA")) {
			return new JdbcTargetNetezza(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "JDBCTARGETSNOWFLAKE")) {
			return new JdbcTargetSnowFlake(step_type, step_id, step_name, step_element, job);
		}

		if (Helper.match(step_type, "JDBCTARGETGREENPLUM")) {
			return new JdbcTargetGreenplum(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "JDBCTARGETREDSHIFT")) {
			return new JdbcTargetRedShift(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "JDBCTARGETHDFS")) {
			return new JdbcTargetHdfs(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "JDBCTARGETDATABRICKS")) {
			return new JdbcTargetDataBricks(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "JDBCTARGETYELLOWBRICK")) {
			return new JdbcTargetYellowbrick(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "JDBCTARGETCLICKHOUSE")) {
			return new JdbcTargetClickhouse(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "JDBCTARGETEXASOL")) {
			return new JdbcTargetExasol(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "JDBCTARGETSYNAPSE")) {
			return new JdbcTargetSynapse(step_type, step_id, step_name, step_element, job);
		}

		if (Helper.match(step_type, "SNOWSCHEMA2S3")) {
			return new SnowSchema2S3(step_type, step_id, step_name, step_element, job);
		}

		if (Helper.match(step_type, "S32FireSchema")) {
			return new S32FireSchema(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "S32ClickSchema")) {
			return new S32ClickSchema(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "SynapseProfileLoader")) {
			return new SynapseProfileLoader(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "VIEW")) {
			return new GeneralSQLView(step_type, step_id, step_name, step_element, job);
		}

		// The two PIVOT checks split on the job type, so a PIVOT step always gets one of them: a
		// SPARKSQL job gets SparkSQLPivot and any other job type gets GeneralSQLPivot. Step_type
		// is tested first, so job is only read for PIVOT steps here.
		if (Helper.match(step_type, "PIVOT") &&
				(job.jobType != JobTypes.SPARKSQL)) {
			return new GeneralSQLPivot(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "PIVOT") &&
				(job.jobType == JobTypes.SPARKSQL)) {
			return new SparkSQLPivot(step_type, step_id, step_name, step_element, job);
		}

		// DATAFRAME gets SparkDataFrame whatever the job type.
		if (Helper.match(step_type, "DATAFRAME")) {
			return new SparkDataFrame(step_type, step_id, step_name, step_element, job);
		}

		if (Helper.match(step_type, "METAPROFILE")) {
			return new MetaProfile(step_type, step_id, step_name, step_element, job);
		}

		if (Helper.match(step_type, "WriteIncident")) {
			return new WriteIncident(step_type, step_id, step_name, step_element, job);
		}

		if (Helper.match(step_type, "SQLMetrics")) {
			return new SQLMetrics(step_type, step_id, step_name, step_element, job);
		}

		// The SPARKSQL test must stay ahead of the plain WRITEJDBC check below; if they were
		// swapped, Spark jobs would get WriteJdbc. This is also the first check that reads
		// job.jobType before step_type, so a null job fails with NullPointerException for any step
		// type not matched above.
		if ((job.jobType == JobTypes.SPARKSQL) &&
				Helper.match(step_type, "WRITEJDBC")) {
			return new SparkWriteJdbc(step_type, step_id, step_name, step_element, job);
		}
		
		if (Helper.match(step_type, "WRITEJDBC")) {
			return new WriteJdbc(step_type, step_id, step_name, step_element, job);
		}

		if (Helper.match(step_type, "OnstageDelta")) {
			return new OnstageDelta(step_type, step_id, step_name, step_element, job);
		}

		// Both spellings, FileStage and File_Stage, build the same FileStage class, for every job
		// type.
		if (Helper.match(step_type, "FileStage")) {
			return new FileStage(step_type, step_id, step_name, step_element, job);
		}

		if (Helper.match(step_type, "File_Stage")) {
			return new FileStage(step_type, step_id, step_name, step_element, job);
		}

		// From here on, each block runs only for its job type, and a block for another type is
		// skipped whole. A step type not listed inside its matching block falls through to the
		// later checks. For example, a NETEZZA job's FILTER step passes this block and ends as
		// GeneralSQLFilter in the general block.
		if (job.jobType == JobTypes.NETEZZA) {
			if (Helper.match(step_type, "FILELOADER")) {
				return new NZFileLoader(step_type, step_id, step_name, step_element, job);
			}
			// ONSTAGEGROUP picks its loader per job type. NETEZZA, CLICKHOUSE, EXASOL, FIREBOLT
			// and REDSHIFT get GeneralGroupLoaderV2, SYNAPSE and SPARKSQL get
			// GeneralGroupLoaderSpark, and the rest of the general job types get
			// GeneralGroupLoader further down.
			if (Helper.match(step_type, "ONSTAGEGROUP")) {
				return new GeneralGroupLoaderV2(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "NZONSTAGE")) {
				return new NZOnstage(step_type, step_id, step_name, step_element, job);
			}
		}

		if (job.jobType == JobTypes.CLICKHOUSE) {
			if (Helper.match(step_type, "FILELOADER")) {
				return new CHFileLoader(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "ONSTAGEGROUP")) {
				return new GeneralGroupLoaderV2(step_type, step_id, step_name, step_element, job);
			}
			// CLICKHOUSE SCD1 and SCD2 return here with the CH classes, ahead of the
			// GeneralSQLSCD1 and GeneralSQLSCD2 checks that CLICKHOUSE, as a general job type,
			// would otherwise reach.
			if (Helper.match(step_type, "SCD1")) {
				return new CHSCD1(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "SCD2")) {
				return new CHSCD2(step_type, step_id, step_name, step_element, job);
			}
			
		}
		
		// EXASOL and FIREBOLT take only ONSTAGEGROUP in their own checks; every other general step
		// type for them is resolved in the general block.
		if ((job.jobType == JobTypes.EXASOL) && 
				Helper.match(step_type, "ONSTAGEGROUP")) {
			return new GeneralGroupLoaderV2(step_type, step_id, step_name, step_element, job);
		}

		if ((job.jobType == JobTypes.FIREBOLT) && 
				Helper.match(step_type, "ONSTAGEGROUP")) {
			return new GeneralGroupLoaderV2(step_type, step_id, step_name, step_element, job);
		}

		// GREENPLUM has its own FILELOADER and takes LOCAL_FILE as SparkLocalFile. Its
		// ONSTAGEGROUP is not matched here, so it reaches GeneralGroupLoader in the general block.
		if (job.jobType == JobTypes.GREENPLUM) {
			if (Helper.match(step_type, "FILELOADER")) {
				return new GPFileLoader(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "LOCAL_FILE")) {
				return new SparkLocalFile(step_type, step_id, step_name, step_element, job);
			}
		}

		// SNOWFLAKE only special-cases FILELOADER; all its other SQL step types, ONSTAGEGROUP
		// included, come from the general block.
		if ((job.jobType == JobTypes.SNOWFLAKE) && 
				Helper.match(step_type, "FILELOADER")) {
			return new SnowFileLoader(step_type, step_id, step_name, step_element, job);
		}

		// REDSHIFT's ONSTAGEGROUP returns GeneralGroupLoaderV2 here, which keeps it away from the
		// GeneralGroupLoader it would match in the general block.
		if (job.jobType == JobTypes.REDSHIFT) {
			if (Helper.match(step_type, "ONSTAGEGROUP")) {
				return new GeneralGroupLoaderV2(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "FILELOADER")) {
				return new RSFileLoader(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "LOCAL_FILE")) {
				return new SparkLocalFile(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "RedshiftStage")) {
				return new RedshiftStage(step_type, step_id, step_name, step_element, job);
			}
		}

		// SYNAPSE accepts two step-type strings for its file loader, and both build
		// SynapseFileLoader. Its ONSTAGEGROUP uses the Spark group loader rather than V2.
		if (job.jobType == JobTypes.SYNAPSE) {
			if (Helper.match(step_type, "SynapseFileLoader")) {
				return new SynapseFileLoader(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "FileLoader")) {
				return new SynapseFileLoader(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "ONSTAGEGROUP")) {
				return new GeneralGroupLoaderSpark(step_type, step_id, step_name, step_element, job);
			}
		}

		
		// YELLOWBRICK handles FILELOADER and LOCAL_FILE here; its other SQL step types are
		// resolved in the general block.
		if (job.jobType == JobTypes.YELLOWBRICK) {
			if (Helper.match(step_type, "FILELOADER")) {
				return new YBFileLoader(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "LOCAL_FILE")) {
				return new SparkLocalFile(step_type, step_id, step_name, step_element, job);
			}
		}

		// SPARKSQL is not in the general block's job list. Any step type not matched in this
		// block, or by the type-only checks above, therefore ends as UnsupportedStep; a SPARKSQL
		// TABLE or SCD1 step is one case.
		if (job.jobType == JobTypes.SPARKSQL) {
			if (Helper.match(step_type, "ONSTAGEGROUP")) {
				return new GeneralGroupLoaderSpark(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "TRANSFORMER")) {
				return new SparkTransformer(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "DATAFRAME")) {
				return new SparkDataFrame(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "FUNCTION")) {
				return new SparkFunction(step_type, step_id, step_name, step_element, job);
			}
			// FUNCTION2 and AGGREGATE2 both build SparkFunction2. The general block pairs the same
			// two step types on GeneralSQLFunction2.
			if (Helper.match(step_type, "FUNCTION2")) {
				return new SparkFunction2(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "AGGREGATE2")) {
				return new SparkFunction2(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "FILTER")) {
				return new SparkFilter(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "UNION")) {
				return new SparkUnion(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "MINUS")) {
				return new SparkMinus(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "DEDUPE")) {
				return new SparkDedupe(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "AGGREGATE")) {
				return new SparkAggregate(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "JOIN")) {
				return new SparkJoin(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "LOCAL_FILE")) {
				return new SparkLocalFile(step_type, step_id, step_name, step_element, job);
			}
			// ONSTAGE for SPARKSQL gets SparkOnstage; the general block maps ONSTAGE to
			// GeneralOnstage only for the database job types listed there.
			if (Helper.match(step_type, "ONSTAGE")) {
				return new SparkOnstage(step_type, step_id, step_name, step_element, job);
			}
			if (Helper.match(step_type, "SparkDataCache")) {
				return new SparkDataCache(step_type, step_id, step_name, step_element, job);
			}
			
			// For SPARKSQL, DATAMASK is SparkDataMask; the general block builds DataMask for the
			// same step type.
			if (Helper.match(step_type, "DATAMASK")) {
				return new SparkDataMask(step_type, step_id, step_name, step_element, job);
			}
		
			if (Helper.match(step_type, "EXPORT")) {
				return new SparkExportDataFrame(step_type, step_id, step_name, step_element, job);
			}
			
			// The four ML step types are matched only for SPARKSQL jobs; any other job type gets
			// UnsupportedStep for them.
			if (Helper.match(step_type, "MLFEATURETRAINER")) {
				return new MLFeatureTrainer(step_type, step_id, step_name, step_element, job);
			}
			
			if (Helper.match(step_type, "MLFEATUREPREDICTOR")) {
				return new MLFeaturePredictor(step_type, step_id, step_name, step_element, job);
			}

			if (Helper.match(step_type, "MLFEATUREENGINEER")) {
				return new MLFeatureEngineer(step_type, step_id, step_name, step_element, job);
			}
			
			if (Helper.match(step_type, "MLPOLYFEATUREENGINEER")) {
				return new MLPolyFeatureEngineer(step_type, step_id, step_name, step_element, job);
			}

		}
		

		/*--------------------general options---------------------*/

		if ((job.jobType == JobTypes.NETEZZA    ) || 
			(job.jobType == JobTypes.REDSHIFT   ) ||  
			(job.jobType == JobTypes.POSTGRES   ) ||
			(job.jobType == JobTypes.GREENPLUM  ) ||
			(job.jobType == JobTypes.SNOWFLAKE  ) ||
			(job.jobType == JobTypes.PIPELINE   ) ||
			(job.jobType == JobTypes.YELLOWBRICK) ||
			(job.jobType == JobTypes.DATABRICKS ) ||
			(job.jobType == JobTypes.CLICKHOUSE ) ||
			(job.jobType == JobTypes.FIREBOLT) ||
			(job.jobType == JobTypes.EXASOL ) || (job.jobType == JobTypes.SYNAPSE )) {

			// The shared SQL steps below serve the twelve job types in the enclosing condition,
			// after any job-specific block above has had its chance. The Synapse SCD2 check must
			// come before the generic SCD2 check further down; otherwise a SYNAPSE job would get
			// GeneralSQLSCD2. A SYNAPSE SCD1 still uses GeneralSQLSCD1.
			if ((job.jobType == JobTypes.SYNAPSE) &&
				Helper.match(step_type, "SCD2")){
				return new SynapseSQLSCD2(step_type, step_id, step_name, step_element, job);
			}

			// For example, a POSTGRES job with step type FUNCTION skips every job-specific block,
			// since none exists for POSTGRES, and returns GeneralSQLFunction here.
			if (Helper.match(step_type, "FUNCTION")) {
				return new GeneralSQLFunction(step_type, step_id, step_name, step_element, job);
			}

			if (Helper.match(step_type, "FUNCTION2")) {
				return new GeneralSQLFunction2(step_type, step_id, step_name, step_element, job);
			}

			if (Helper.match(step_type, "AGGREGATE2")) {
				return new GeneralSQLFunction2(step_type, step_id, step_name, step_element, job);
			}

			if (Helper.match(step_type, "FILTER")) {
				return new GeneralSQLFilter(step_type, step_id, step_name, step_element, job);
			}
			
			if (Helper.match(step_type, "DATAMASK")) {
				return new DataMask(step_type, step_id, step_name, step_element, job);
			}
			
			if (Helper.match(step_type, "UNION")) {
				return new GeneralSQLUnion(step_type, step_id, step_name, step_element, job);
			}
			
			if (Helper.match(step_type, "MINUS")) {
				return new GeneralSQLMinus(step_type, step_id, step_name, step_element, job);
			}
			
			if (Helper.match(step_type, "DEDUPE")) {
				return new GeneralSQLDeDupe(step_type, step_id, step_name, step_element, job);
			}	
			
			if (Helper.match(step_type, "AGGREGATE")) {
				return new GeneralSQLAggregate(step_type, step_id, step_name, step_element, job);
			}

			if (Helper.match(step_type, "TRANSFORMER")) {
				return new GeneralSQLTransformer(step_type, step_id, step_name, step_element, job);
			}			

			if (Helper.match(step_type, "JOIN")) {
				return new GeneralSQLJoin(step_type, step_id, step_name, step_element, job);
			}
			
			if (Helper.match(step_type, "TABLE")) {
				return new GeneralSQLTable(step_type, step_id, step_name, step_element, job);
			}
			
			// CLICKHOUSE never reaches these two SCD checks, because it returned earlier, and
			// SYNAPSE reaches only the SCD1 one.
			if (Helper.match(step_type, "SCD1")) {
				return new GeneralSQLSCD1(step_type, step_id, step_name, step_element, job);
			}
			
			if (Helper.match(step_type, "SCD2")) {
				return new GeneralSQLSCD2(step_type, step_id, step_name, step_element, job);
			}	
			
			if (Helper.match(step_type, "ONSTAGE")) {
				return new GeneralOnstage(step_type, step_id, step_name, step_element, job);
			}
			
			// Only POSTGRES, GREENPLUM, SNOWFLAKE, PIPELINE, YELLOWBRICK and DATABRICKS jobs get
			// here with ONSTAGEGROUP. Every other listed job type already returned a V2 or Spark
			// group loader above.
			if (Helper.match(step_type, "ONSTAGEGROUP")) {
				return new GeneralGroupLoader(step_type, step_id, step_name, step_element, job);
			}
		}								
		
		// This is the fallback for a step type no check knows, and for a known type under a job
		// type that has no mapping for it. A FILELOADER step in a POSTGRES job is one case,
		// because no block maps it. Callers always receive an object, never null.
		return new UnsupportedStep(step_type, step_id, step_name, step_element, job);
	}
	
	/**
	 * Returns the text held by the first element named tag anywhere below node_input, or by
	 * node_input itself if it is that element. Input that does not have this shape makes it throw
	 * rather than return null.
	 */
	public static String getValue(String tag, Node node_input) {
		// The cast throws ClassCastException if node_input is not an Element, for example a text
		// or document node.
		Element element = (Element)node_input;		
		// By the DOM standard, getElementsByTagName searches all descendants in document order,
		// and only the first match is used. If there is no match, item(0) returns null and the
		// call on it throws NullPointerException.
		NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
		// Only the first child is read. For an element holding a single text node this is the
		// whole text. An element with no children yields null here, and the next line then throws
		// NullPointerException.
		Node valueNode = nodes.item(0);
		// Per the DOM standard, getNodeValue gives the text of a text or CDATA node and null for
		// an element node. So a value whose first child is a nested element returns null, and text
		// split across several nodes returns only its first piece.
		return valueNode.getNodeValue();		
	}	

}
