/*
 * FileScanner runs a shell command whose output lines are file paths and collects the matching
 * files as MaestroDataObjects for later steps, read through getOutputFiles. It can drop files
 * listed by a SQL query, the ignore list, and it can skip files that are not newer than a stored
 * watermark. executeDerivative fills FILES and MAX_WATERMARK. runCleanup saves MAX_WATERMARK as
 * the new watermark only after a clean run, so the next scan picks up only files modified after
 * it.
 */
package org.ixveria.engine.steps.common.global;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.engine.metadata.MaestroState;
import org.ixveria.meta.connection.MaestroDataObject;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;
import org.w3c.dom.Element;

public class FileScanner extends BaseStep {
	private String scan_command = "";
	private boolean use_watermark = false;
	private String watermark_name = "";
	long MAX_WATERMARK = 0L;
	public boolean useIgnoreFeature = false;
	public String connection = "none";
	public String sql = "select distinct file from schema.table where 1=0";
	public String scanType = "rbEndsWith";
	List<MaestroDataObject> FILES = new ArrayList<>();
	List<String> ignoreList = new ArrayList<>();
	int ignoredScanCount = 0;

	public FileScanner(final String step_type, final int step_id, final String step_name, final Element step_element, final Job job_input) {
		super(step_type, step_id, step_name, step_element, job_input);
	}

	@Override
	public boolean initializeDerivative() {
		this.scan_command = getValue("scan_command", this.stepDetailElement);
		this.use_watermark = Helper.isTrue(getValue("use_watermark", this.stepDetailElement));
		this.watermark_name = getValue("watermark_name", this.stepDetailElement);

		try {
			this.useIgnoreFeature = Helper.isTrue(getValue("useIgnoreFeature", this.stepDetailElement));
			this.connection = getValue("connection", this.stepDetailElement);
			this.sql = getValue("sql", this.stepDetailElement);
			this.scanType = getValue("scanType", this.stepDetailElement);

		} catch (final Exception e) {
			// If any of the four optional values fails to read, the ignore feature is turned off.
			// The fields read before the failure keep their new values.
			this.useIgnoreFeature = false;
		}
		return true;
	}


	long MIN_WATERMARK = 0L;
	@Override
	public MaestroState executeDerivative() {
		// Clearing makes FILES hold only the files from this run when the step runs again.
		this.FILES.clear();
		JdbcConnection jc = null;
		try {
			if (this.useIgnoreFeature) {
				jc = PG.jdbcConnectionManager.getJdbcConnection(this.connection);
				this.ignoreList = jc.getQueryTupleList("default", getVarData(this.sql));
			}

			// Lower bound for the last-modified time; it stays 0 when watermarks are off, so any
			// file with a positive time passes the check.
			long MIN_WATERMARK = 0L;
			if (this.use_watermark) {
				MIN_WATERMARK = Helper.getStepWatermarkLong(this.watermark_name);
				dbLogInfo("Received watermark name: " + this.watermark_name + ", value: " + MIN_WATERMARK);
			}

			// The new file's last-modified time gives the filesystem's current clock. It becomes
			// the starting maximum, so the saved watermark is at least the scan start time even
			// when no selected file is newer.
			final String tempFile = "/tmp/deleteme_" + Helper.getGuid();
			final File ft = new File(tempFile);
			ft.createNewFile();
			this.MAX_WATERMARK = ft.lastModified();
			ft.delete();
			Helper.sleepSeconds(5);

			int files_count = 0;

			for (final String outputLine : Helper.executeLocalShellGetOutput(getVarData(this.scan_command))) {
				final File f = new File(outputLine.replace("\n", ""));

				try {

					// files_count counts only regular, existing, non-empty files, before the
					// watermark and the other filters are applied.
					if (!f.isFile() || !f.exists() || f.length() <= 0) {
						continue;
					}

					files_count++;

					// The check is strict: with a watermark of 1000, a file modified at 1000 is
					// skipped and one modified at 1001 is kept.
					if (f.lastModified() <= MIN_WATERMARK) {
						continue;
					}

					String NAME = f.getName();
					String DISPLAY_NAME = f.getAbsolutePath();
					String TYPE = "File";
					TYPE = "file";
					final String PATH = f.getAbsolutePath();
					final String PARENT_PATH = f.getParent();
					final Long SIZE = f.length();
					final Long LAST_MODIFIED_DATE = f.lastModified();

					final MaestroDataObject mdo = new MaestroDataObject(NAME,
							DISPLAY_NAME, TYPE, PATH, PARENT_PATH, SIZE, LAST_MODIFIED_DATE);

					if (mdo.SIZE <= 0)
						continue;
					// Names that start with a dot are never selected and are not counted as
					// ignored.
					if (mdo.NAME.startsWith("."))
						continue;

					if (this.use_watermark) {
						if (this.MAX_WATERMARK < LAST_MODIFIED_DATE) {
							this.MAX_WATERMARK = LAST_MODIFIED_DATE;
						}
					}

					// When the name matches the ignore list, the file is counted in
					// ignoredScanCount instead of being added to FILES.
					if (!scanMatches(f.getName())) {
						this.FILES.add(mdo);
					} else {
						this.ignoredScanCount++;
					}

				} catch (final Exception e) {
				}
			}

			dbLogInfo("File(s) scanned: " + files_count + ", File(s) selected: " + this.FILES.size() + ", IgnoreEnabled: " + this.useIgnoreFeature + ", SkipCount: " + this.ignoredScanCount);


			// Finding no files ends the step as SKIPPED, not FAILED, and so does any exception
			// below.
			if (this.FILES.size() == 0) {
				dbLogError("File(s) not found...setting step to skipped..");
				return MaestroState.SKIPPED;
			} else {
				return MaestroState.COMPLETE;
			}
		} catch (final Exception e) {
			e.printStackTrace();
			dbLogError(e);
			dbLogError("Scanner could not find required elements, SKIPPING");
			return MaestroState.SKIPPED;
		} finally {
			if (jc != null) {
				// The JDBC connection exists only when the ignore feature is on, and it is
				// released whether the scan succeeds or fails.
				Helper.unlock(jc);
			}

		}
	}

	@Override
	public boolean runCleanup() {
		// The watermark moves forward only when the step completed and no step in the job failed
		// or was skipped. Any other outcome keeps the old watermark, so the same files are scanned
		// again next time.
		if (this.MAX_WATERMARK > 0 && this.stepState == MaestroState.COMPLETE && this.job.get_Failed_Skipped_Steps_Count() == 0) {
			try {
				dbLogInfo("Setting watermark name: " + this.watermark_name + ", value: " + this.MAX_WATERMARK);
				Helper.setStepWatermarkLong(this.watermark_name, this.MAX_WATERMARK);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Tests each ignore-list entry against the file name, with the entry on the left of the test.
	 * For example, with rbEndsWith, the entry /in/a.csv matches the name a.csv. An empty list, or
	 * a scanType other than these four values, never matches.
	 */
	boolean scanMatches(final String scanString) {
		for (final String line : this.ignoreList) {
			if (Helper.match(this.scanType, "rbMatches")) {
				if (line.compareTo(scanString) == 0) {
					return true;
				}
			} else if (Helper.match(this.scanType, "rbContains")) {
				if (line.contains(scanString)) {
					return true;
				}
			} else if (Helper.match(this.scanType, "rbStartsWith")) {
				if (line.startsWith(scanString)) {
					return true;
				}
			}
			else if (Helper.match(this.scanType, "rbEndsWith")) {
				if (line.endsWith(scanString)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public List<MaestroDataObject> getOutputFiles() {
		// Returns the list itself, which the next executeDerivative clears and refills.
		return this.FILES;
	}
}
