/*
 * Fills in the pipeline hooks with a stage upload: a shell command copies the local file into a
 * named stage, a SQL load command copies it into a freshly created temp table, and an unstage
 * command removes the staged file. Command texts come from the file loader's $STAGE_COMMAND,
 * $LOAD_COMMAND and $UNSTAGE_COMMAND variables with placeholders replaced. stage() stores the
 * stage, format and file names that loadTmpTable later substitutes, so it must run first. The
 * external-table hooks do nothing, and the decoded view is built and dropped only by the first
 * loader on encoded data.
 */
package org.ixveria.engine.steps.onstageloaders;

import java.io.File;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.steps.general.core.GeneralOnstage;
import org.ixveria.engine.steps.snowflake.core.SnowFileLoader;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;

public class SnowOnstageLoader extends GeneralOnstageLoader {

	SnowFileLoader fileLoader = null;

	public SnowOnstageLoader(
			GeneralOnstage onstage_step,
			BaseStep file_loader_step,
			File input_file,
			boolean is_first,
			String thread_alias,
			String first_guid) {
		super(onstage_step,
				file_loader_step,
				input_file,
				is_first,
				thread_alias,
				first_guid);
		// The file loader step must be a SnowFileLoader, or construction fails with a
		// ClassCastException.
		fileLoader = (SnowFileLoader) generalFileLoader;
	}

	/**
	 * Filled in by stage() and read by loadTmpTable() when it builds the load and unstage
	 * commands.
	 */
	String STAGE_NAME = "";
	String FORMAT_NAME = "";

	String FILENAME = "";

	String LOCALFILE = "";

	@Override
	protected boolean stage() {
		try {
			STAGE_NAME = fileLoader.stageName;
			FORMAT_NAME = fileLoader.formatName;
			FILENAME = outputFile.getName();
			LOCALFILE = outputFile.getAbsolutePath();

			// For an outputFile of /tmp/a.csv.gz, $LOCALFILE becomes "/tmp/a.csv.gz" and $FILENAME
			// becomes "a.csv.gz".
			String stage_command = fileLoader.getVarData("$STAGE_COMMAND")
					.replace("$LOCALFILE", LOCALFILE)
					.replace("$FILENAME", FILENAME);
			Helper.stdInfo("Running: " + stage_command);
			if (!Helper.executeLocalShell(fileLoader, stage_command)) {
				return false;
			}
			if (outputFile.exists())
				outputFile.delete();
			if (inputFile.exists())
				inputFile.delete();
			return true;
		} catch (Exception e) {
			onstage.dbLogError(e);
			return false;
		} finally {
			// Local files are also removed when the upload fails or throws, so no copy stays on
			// disk.
			if (outputFile.exists())
				outputFile.delete();
			if (inputFile.exists())
				inputFile.delete();
		}
	}

	@Override
	protected boolean loadTmpTable() {
		JdbcConnection jc = null;
		try {
			jc = onstage.getMppConnection();
			// Copies the connection's catalog and schema onto outputMeta before the create
			// statement and table paths are built.
			fileLoader.outputMeta.catalogName = jc.mppCatalog;
			fileLoader.outputMeta.schemaName = jc.mppSchema;
			String createTempTableSQL = getCreateTempTableStatement();
			boolean isOk = jc.executeQuery(onstage, jc.mppCatalog, createTempTableSQL);
			if (!isOk) {
				dbLogError("Error creating temp table");
				return false;
			}

			String load_command_sql = fileLoader
					.getVarData("$LOAD_COMMAND")
					.replace("$TARGET", fileLoader.outputMeta.getTablePath(SOURCE_TEMP_TABLE))
					.replace("$STAGE_NAME", STAGE_NAME)
					.replace("$FILENAME", FILENAME)
					.replace("$FORMAT_NAME", FORMAT_NAME);
			// Unstaging runs after both a failed and a successful load so the staged file is
			// removed either way; its result is not checked.
			String unload_command = fileLoader
					.getVarData("$UNSTAGE_COMMAND")
					.replace("$FILENAME", FILENAME);
			Helper.stdInfo("Running: " + load_command_sql);
			isOk = jc.executeQuery(onstage, jc.mppCatalog, load_command_sql);
			if (!isOk) {
				dbLogError("Error loading from stage to temp table");
				Helper.executeLocalShell(fileLoader, unload_command);
				return false;
			}
			Helper.executeLocalShell(fileLoader, unload_command);
			return true;
		} catch (Exception e) {
			dbLogError(e);
			return false;
		} finally {
			Helper.unlock(jc);
		}
	}

	@Override
	protected boolean loadDecodedView() {
		// Only the first loader on encoded data builds the view; every other case counts as
		// success.
		if (!isFirst)
			return true;
		if (!onstage.isEncodedData)
			return true;
		JdbcConnection jc = null;
		try {
			jc = onstage.getMppConnection();
			if (jc.executeQuery(onstage, jc.mppCatalog, getCreateDecodedViewStatement()))
				return true;
			else
				return false;
		} catch (Exception e) {
			dbLogError(e);
			return false;
		} finally {
			Helper.unlock(jc);
		}
	}

	@Override
	protected boolean dropExtTable() {
		return true;
	}

	@Override
	protected boolean dropTmpTable(boolean is_final) {
		// Non-final calls do nothing; for the first loader SOURCE_TEMP_TABLE is the shared
		// FIRST_GUID table, so final cleanup drops that table.
		if (!is_final)
			return true;
		JdbcConnection jc = null;
		try {
			jc = onstage.getMppConnection();
			jc.dropTable(generalFileLoader.outputMeta, SOURCE_TEMP_TABLE);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			dbLogError("Error dropping temp table: " + SOURCE_TEMP_TABLE);
			return false;
		} finally {
			Helper.unlock(jc);
		}
	}

	@Override
	protected boolean dropDecodedView() {
		if (!isFirst)
			return true;
		if (!onstage.isEncodedData)
			return true;
		JdbcConnection jc = null;
		try {
			jc = onstage.getMppConnection();
			jc.dropView(generalFileLoader.outputMeta, SOURCE_DECODED_VIEW);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			dbLogError("Error dropping temp view: " + SOURCE_DECODED_VIEW);
			return false;
		} finally {
			Helper.unlock(jc);
		}
	}

	/**
	 * Builds "CREATE TABLE <temp path> (<quoted columns with types>)" from outputMeta's columns.
	 */
	public String getCreateTempTableStatement() {
		String create_table = "CREATE TABLE " + fileLoader.outputMeta.getTablePath(SOURCE_TEMP_TABLE) +
				" (" +
				fileLoader.outputMeta.getColumnsWithDataTypesCSV_QUOTED() +
				")";
		return create_table;
	}

	/**
	 * "OR REPLACE" lets a rerun succeed when the view exists; the view selects the decoding
	 * expressions from the temp table.
	 */
	public String getCreateDecodedViewStatement() {
		String create_view = "CREATE OR REPLACE VIEW "
				+ fileLoader.outputMeta.getTablePath(SOURCE_DECODED_VIEW)
				+ " AS SELECT " +
				fileLoader.outputMeta.getSelectQueryDecodedCSV_With_Alias_Expression() +
				" FROM " +
				fileLoader.outputMeta.getTablePath(SOURCE_TEMP_TABLE);
		return create_view;
	}

}
