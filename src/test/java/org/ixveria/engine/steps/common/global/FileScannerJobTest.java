/*
 * Builds a one-step POSTGRES job whose FILESCANNER lists the *.csv files of a fresh directory,
 * drops the name its ignore SQL returns and keeps a named watermark, then runs it three times
 * through runBatch. The first run checks the scan counts and the stored watermark. The second run
 * has no new file and expects the step SKIPPED. The third adds a file dated past the watermark and
 * expects only that file to be selected.
 */
package org.ixveria.engine.steps.common.global;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.JobTestSupport;
import org.junit.jupiter.api.Test;

/**
 * FILESCANNER in a POSTGRES job through RunBatch's path: a local listing, less the names the ignore-list SQL returns, less
 * the files not newer than the named watermark the previous complete run saved.
 */
class FileScannerJobTest extends JobTestSupport {
	static final String JOB = "pgout_scan";
	static final File DIR = new File(WORK, "pgout_scan").getAbsoluteFile();

	static String scanLog() throws Exception {
		// Takes the first 'File(s) scanned:' line of step 'scan' in the highest batch_run_num of
		// this batch, so the run must have logged that line.
		return repository("select d.log_message from t_step_run_detail d where d.step_name = 'scan' and d.log_message like 'File(s) scanned:%' and d.batch_run_num = "
				+ "(select max(r.batch_run_num) from batch_cycle_run r join batch_cycle b on b.batch_cycle_id = r.batch_cycle_id where b.batch_cycle_nm = '" + JOB + "')").get(0);
	}

	@Test
	void selectsNewFilesNotIgnored() throws Exception {
		jdbcConnection("PGC_PGOUT");
		// Removing the watermark row makes the first run a baseline with no lower bound; upper()
		// matches the name in any case.
		repository("delete from public.t_step_watermark where upper(watermark_name) = 'PGOUT_SCAN_WM'");
		FileUtils.deleteDirectory(DIR);
		DIR.mkdirs();
		for (String name : new String[] { "a.csv", "b.csv", "skip.csv" }) Files.writeString(new File(DIR, name).toPath(), "x\n");
		// There are four .csv files, yet the first run expects a scanned count of 3, so this
		// zero-length file is not counted.
		new File(DIR, "empty.csv").createNewFile();
		File job = jobFile(JOB, job(JOB, "POSTGRES", "PGC_PGOUT", step("FILESCANNER", 1, "scan", "<scan_command>ls -1 " + DIR.getPath() + "/*.csv</scan_command>"
				+ "<use_watermark>true</use_watermark><watermark_name>PGOUT_SCAN_WM</watermark_name><useIgnoreFeature>true</useIgnoreFeature>"
				+ "<connection>PGC_PGOUT</connection><sql>select 'skip.csv'</sql><scanType>rbMatches</scanType>", "")));

		assertEquals("COMPLETE", runBatch(job));
		// a.csv, b.csv and skip.csv are scanned (3); skip.csv matches the ignore SQL, leaving 2
		// selected and 1 skipped.
		assertEquals("File(s) scanned: 3, File(s) selected: 2, IgnoreEnabled: true, SkipCount: 1", scanLog());
		long watermark = Long.parseLong(repository("select watermark_value from public.t_step_watermark where upper(watermark_name) = 'PGOUT_SCAN_WM'").get(0));
		assertTrue(watermark >= new File(DIR, "skip.csv").lastModified(), "the scan's start or a newer file, ignored ones included");

		// the next run sees only what is newer than the saved watermark; nothing new ends SKIPPED
		assertEquals("COMPLETE", runBatch(job));
		assertEquals(List.of("scan=SKIPPED"), stepStates(JOB));
		File c = new File(DIR, "c.csv");
		Files.writeString(c.toPath(), "x\n");
		// The explicit time, one second past the watermark, makes c.csv strictly newer whatever
		// time the write itself gave it.
		c.setLastModified(watermark + 1000);
		assertEquals("COMPLETE", runBatch(job));
		assertEquals(List.of("scan=COMPLETE"), stepStates(JOB));
		// Four files are scanned and only c.csv is past the watermark. SkipCount is 0 even though
		// skip.csv is still present, so the ignore count only covers files that passed the
		// watermark.
		assertEquals("File(s) scanned: 4, File(s) selected: 1, IgnoreEnabled: true, SkipCount: 0", scanLog());
	}
}
