/*
 * Runs one input file through a fixed load pipeline on its own thread: compress, stage, load to an
 * external table, load to a temp table, merge, and, for encoded data, build a decoded view. Each
 * step returns a boolean, and run() stops at the first false, logs it and sets state to FAILED; if
 * every step passes, state ends COMPLETE. In this base class only compress and merge do work,
 * while the stage, load and drop hooks return true for subclasses to override. The loader created
 * with isFirst writes straight into the shared FIRST_GUID table, and every other loader fills its
 * own table and merges it into that one.
 */
package org.ixveria.engine.steps.onstageloaders;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.engine.steps.general.core.GeneralOnstage;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;

public class GeneralOnstageLoader extends Thread {

	protected GeneralOnstage onstage = null;

	protected BaseStep generalFileLoader = null;

	/**
	 * True for the single loader that owns the shared target table; it changes the table naming,
	 * merge and which name is published on outputMeta.
	 */
	protected boolean isFirst = false;

	protected File outputFile = null;

	protected String SOURCE_TEMP_TABLE = "";
	protected String SOURCE_EXT_TABLE = "";
	protected String SOURCE_DECODED_VIEW = "";

	/**
	 * Public so the thread that starts this loader can poll progress; it moves INITIALIZED, then
	 * RUNNING, then COMPLETE or FAILED.
	 */
	public MaestroState state = MaestroState.INITIALIZED;

	String alias = "Thread-0";

	String first_guid_table = "";

	File inputFile = null;

	/**
	 * Start of the current timing interval; writeTime resets it, so each logged time covers only
	 * one step.
	 */
	long startMilliSeconds = Helper.getEpochMilliSeconds();

	List<String> messages = new ArrayList<>();

	public GeneralOnstageLoader(
			GeneralOnstage onstage_step,
			BaseStep file_loader_step,
			File input_file,
			boolean is_first,
			String thread_alias,
			String FIRST_GUID) {
		alias = thread_alias;
		onstage = onstage_step;
		generalFileLoader = file_loader_step;
		state = MaestroState.INITIALIZED;

		isFirst = is_first;
		inputFile = input_file;

		SOURCE_EXT_TABLE = onstage.getGuidName();
		// The first loader loads directly into the FIRST_GUID table, so its merge has nothing to
		// copy; other loaders use the onstage guid name and merge afterwards.
		if(isFirst)
			SOURCE_TEMP_TABLE = FIRST_GUID;
		else
			SOURCE_TEMP_TABLE = onstage.getGuidName();
		SOURCE_DECODED_VIEW = onstage.getGuidName();

		first_guid_table = FIRST_GUID;
	}

	/**
	 * Splits elapsed milliseconds into whole hours, minutes and seconds, dropping the rest; for
	 * example 3,725,000 ms gives 1h, then 125,000 ms gives 2m, then 5s, which is logged as
	 * "1h:2m:5s".
	 */
	void writeTime(String message){
		long uptime = Helper.getEpochMilliSeconds() - startMilliSeconds;
		long hours = TimeUnit.MILLISECONDS.toHours(uptime);
			uptime -= TimeUnit.HOURS.toMillis(hours);

		long minutes = TimeUnit.MILLISECONDS.toMinutes(uptime);
			uptime -= TimeUnit.MINUTES.toMillis(minutes);

		long seconds = TimeUnit.MILLISECONDS.toSeconds(uptime);
		messages.add(message + " " +  hours+"h:"+minutes+"m:"+seconds+"s");
		startMilliSeconds = Helper.getEpochMilliSeconds();
	}

	@Override
	public void run() {
		try {
			state = MaestroState.RUNNING;
			boolean compressed = compress();
			if (!compressed) {
				dbLogError("Failed to run compression");
				state = MaestroState.FAILED;
				return;
			}
			writeTime("Compress");
			boolean uploaded = stage();
			if (!uploaded) {
				dbLogError("Failed to run upload");
				state = MaestroState.FAILED;
				return;
			}
			writeTime("Load2Stage");
			boolean loaded = loadExtTable();
			if (!loaded) {
				dbLogError("Failed to run ext table load");
				state = MaestroState.FAILED;
				return;
			}
			writeTime("Load2Ext");
			boolean tmp_table_loaded = loadTmpTable();
			if (!tmp_table_loaded) {
				dbLogError("Failed to run tmp table load");
				state = MaestroState.FAILED;
				return;
			}
			writeTime("Load2Temp");
			boolean merged = merge();
			if (!merged) {
				dbLogError("Failed to run merge");
				state = MaestroState.FAILED;
				return;
			}
			writeTime("Merge");
			// Publishes the merged table name on the file loader's outputMeta; for encoded data it
			// is replaced below by the decoded view name.
			if (isFirst) {
				generalFileLoader.outputMeta.tableOrViewName = SOURCE_TEMP_TABLE;
			}

			if (onstage.isEncodedData) {
				boolean view_ok = loadDecodedView();
				if (!view_ok) {
					dbLogError("Failed to create decoded view");
					state = MaestroState.FAILED;
					return;
				}
				if (isFirst) {
					generalFileLoader.outputMeta.tableOrViewName = SOURCE_DECODED_VIEW;
				}
			}
			// COMPLETE is set only after every step succeeds; an exception sets the state to
			// FAILED.
			state = MaestroState.COMPLETE;
		} catch (Exception e) {
			state = MaestroState.FAILED;
			dbLogError(e);
			e.printStackTrace();
		} finally {
			// Joins the step timings with ", ", for example "Compress 0h:0m:3s, Load2Stage
			// 0h:0m:10s", and logs them even after a failure; errors here are swallowed so logging
			// cannot change state.
			try {
				String data = "";
				for (String message : messages) {
					if (data.length() > 0) {
						data += ", " + message;
					} else {
						data = message;
					}
				}
				dbLogInfo(data);
			} catch (Exception e) {
				// silently fail
			}
		}
	}

	boolean compress() {
		// A null input file fails the whole run before anything is staged.
		if (inputFile == null) {
			dbLogError("File is missing or empty");
			return false;
		}
		String arcCommandTemplate = onstage.agentArg.getArgValue("compression");
		// With no compression argument the original file is staged unchanged.
		if (Helper.isNullOrEmptyStr(arcCommandTemplate)) {
			outputFile = inputFile;
			return true;
		}
		String old_path = inputFile.getAbsolutePath();
		// Only templates containing "gzip" are accepted; outputFile is set to the input path plus
		// ".gz", the name that gzip writes.
		if (arcCommandTemplate.contains("gzip")) {
			outputFile = new File(old_path + ".gz");
			try {
				// "$file" in the template becomes the double-quoted absolute input path before
				// variables are resolved.
				String compressCommand = onstage.getVarData(
						arcCommandTemplate.replace("$file", Helper.dQuoteStr(inputFile.getAbsolutePath())));
				for (String line : Helper.executeLocalShellGetOutput(onstage.getVarData(compressCommand))) {
					if (line.length() > 0) {
						dbLogInfo(line);
					}
				}
				return true;
			} catch (Exception e) {
				dbLogError("Error running compress command: " + arcCommandTemplate);
				dbLogError(e);
				return false;
			}
		} else {
			dbLogError("Compression command not supported: " + arcCommandTemplate);
			return false;
		}
	}

	protected boolean stage() {
		return true;
	}

	protected boolean loadExtTable() {
		return true;
	}

	protected boolean loadTmpTable() {
		return true;
	}

	protected boolean loadDecodedView() {
		return true;
	}

	protected boolean merge() {
		// The first loader already holds its rows in the target, so merging only sets the
		// published name, with the decoded view taking precedence for encoded data.
		if (isFirst) {
			generalFileLoader.outputMeta.tableOrViewName = SOURCE_TEMP_TABLE;
			if (onstage.isEncodedData)
				generalFileLoader.outputMeta.tableOrViewName = SOURCE_DECODED_VIEW;
			return true;
		} else {
			String keyColumns = generalFileLoader.outputMeta.getKeyColumnsCommaCSV_QUOTED();
			JdbcConnection jc = null;
			try {
				jc = onstage.getMppConnection();
				String insertQuery = "insert into "
						+ generalFileLoader.outputMeta.getTablePath(first_guid_table)
						+ " select * from "
						+ generalFileLoader.outputMeta.getTablePath(SOURCE_TEMP_TABLE);
				// Without key columns the temp rows are simply appended to the target table.
				if (keyColumns == null) {
					boolean status = jc.executeQuery(onstage, generalFileLoader.outputMeta.catalogName, insertQuery);
					if (!status) {
						dbLogError("Merge failed from: " +
								SOURCE_TEMP_TABLE +
								", to: " +
								first_guid_table);
						return false;
					}
				} else {
					// With key columns this works as an upsert: target rows whose key tuple
					// appears in the temp table are deleted, then all temp rows are inserted; for
					// key "id", an incoming id 5 replaces the existing id 5 row.
					String deleteQuery = "delete from "
							+ generalFileLoader.outputMeta.getTablePath(first_guid_table)
							+ " where (" + keyColumns + ") in (select "
							+ keyColumns + " from "
							+ generalFileLoader.outputMeta.getTablePath(SOURCE_TEMP_TABLE) + ")";
					boolean status = jc.executeQuery(onstage, generalFileLoader.outputMeta.catalogName, deleteQuery);
					if (!status) {
						dbLogError("Merge failed from: " +
								SOURCE_TEMP_TABLE +
								", to: " +
								first_guid_table);
						return false;
					}
					status = jc.executeQuery(onstage, generalFileLoader.outputMeta.catalogName, insertQuery);
					if (!status) {
						dbLogError("Merge failed from: " +
								SOURCE_TEMP_TABLE +
								", to: " +
								first_guid_table);
						return false;
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				dbLogError("Merge failed from: " +
						SOURCE_TEMP_TABLE +
						", to: " +
						first_guid_table);

				return false;
			} finally {
				// The connection is released on every path, including failure and exceptions.
				Helper.unlock(jc);
			}
		}
	}

	protected boolean dropExtTable() {
		return true;
	}

	protected boolean dropTmpTable(boolean is_final) {
		return true;
	}

	protected boolean dropDecodedView(){
		return true;
	}

	/**
	 * Not called from run(); the owner calls it once loading is over. Each drop's result is
	 * ignored, and dropTmpTable gets true to mark the final cleanup.
	 */
	public void cleanup() {
		Helper.stdInfo("Cleaning external tables");
		dropExtTable();
		Helper.stdInfo("Cleaning temp tables");
		dropTmpTable(true);
		Helper.stdInfo("Cleaning temp views");
		dropDecodedView();
	}

	/**
	 * Log lines carry the thread alias so messages from parallel loaders can be told apart.
	 */
	protected void dbLogInfo(String message) {
		onstage.dbLogInfo("[" + alias + "]: " + message);
	}

	protected void dbLogError(String message) {
		onstage.dbLogError("[" + alias + "]: " + message);
	}

	/**
	 * Writes the alias on its own line before the exception, since the exception is passed through
	 * unchanged.
	 */
	protected void dbLogError(Exception e) {
		onstage.dbLogError("[" + alias + "]:");
		onstage.dbLogError(e);
	}

}
