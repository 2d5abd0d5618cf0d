package org.ixveria.engine.steps.redshift.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.ixveria.JobTestSupport;
import org.junit.jupiter.api.Test;

/**
 * REDSHIFT FILELOADER (RSFileLoader) through RunBatch on a t_jdbc row with the Redshift driver jar name pointing at the
 * local PostgreSQL: one temp table per local file, the upload command run per file (here a local copy instead of
 * "aws s3 cp"), the copy command run per file (here an insert instead of COPY, which needs S3), the per-file tables merged
 * by key, the result read by the next TABLE, and the per-file tables dropped at cleanup.
 */
class RSFileLoaderJobTest extends JobTestSupport {
	@Test
	void localFilesAreUploadedCopiedMergedByKeyAndDeleted() throws Exception {
		File in = new File(WORK, "platA_rs_in"), stage = new File(WORK, "platA_rs_stage");
		// Both folders start empty, so the staged count below is exactly one per input file.
		FileUtils.deleteDirectory(in);
		FileUtils.deleteDirectory(stage);
		in.mkdirs();
		stage.mkdirs();
		// Both files carry key 1. The copy command ignores their content and inserts the file
		// name's length: 5 for a.psv, 6 for bb.psv. The merged row 1:6 therefore shows that
		// bb.psv's table won.
		Files.writeString(new File(in, "a.psv").toPath(), "1|5\n");
		Files.writeString(new File(in, "bb.psv").toPath(), "1|6\n");
		jdbcConnection("PLATA_RS", TARGET_URL, "MPP_Driver_Redshift_RSJDBC.jar");
		target("create schema if not exists plata_s", "drop table if exists plata_s.rs_tgt", "create table plata_s.rs_tgt (id integer, amount integer)");

		// The delete command true removes nothing, so the staged copies stay to be counted.
		// isDeleteLocalFile removes the inputs, which is checked below.
		String loader = "<isLocal>true</isLocal><isSFTP>false</isSFTP><isOnstage>false</isOnstage><isDeleteLocalFile>true</isDeleteLocalFile>"
				+ "<localDir>" + in.getAbsolutePath() + "</localDir><localFilePattern>*.psv</localFilePattern>"
				+ "<uploadCommand>cp $LOCALFILE " + stage.getAbsolutePath() + "/$GUID.$FILENAME</uploadCommand>"
				+ "<copyCommand>insert into $TARGET values (1, length('$FILENAME'))</copyCommand><deleteCommand>true</deleteCommand>";
		String body = step("FILELOADER", 1, "files", loader, KEYED)
				+ step("TABLE", 3, "rs_tgt", "<database>postgres</database><schema>plata_s</schema><table>rs_tgt</table><isExisting>true</isExisting>"
						+ "<isCreate>false</isCreate><isTemp>false</isTemp><isCDC>false</isCDC><isTruncate>false</isTruncate>", KEYED)
				+ arrow(2, 1, 3, "id integer", "amount integer");
		// On failure the message lists each step's state.
		assertEquals("COMPLETE", runBatch(jobFile("plata_rs_files", job("plata_rs_files", "REDSHIFT", "PLATA_RS", body))), stepStates("plata_rs_files").toString());

		// one upload per file, named with the step's GUID
		String[] staged = stage.list();
		assertEquals(2, staged.length);
		assertTrue(List.of(staged).stream().allMatch(n -> n.endsWith(".a.psv") || n.endsWith(".bb.psv")), List.of(staged).toString());
		// each file's copy went to its own table; the second table replaced the first one's row with the same key
		assertEquals(List.of("1:6"), target("select id || ':' || amount from plata_s.rs_tgt"));
		assertFalse(new File(in, "a.psv").exists() || new File(in, "bb.psv").exists());
		// cleanup dropped the per-file tables
		List<String> created = repository("select substring(d.log_message from '\"(TMP_[0-9_]+)\"') from t_step_run_detail d join job j on j.job_id = d.job_id "
				+ "where j.job_nm = 'plata_rs_files' and d.step_name = 'files' and d.log_message like 'CREATE TABLE %' "
				+ "and d.batch_run_num = (select max(batch_run_num) from t_step_run_detail x where x.job_id = d.job_id)");
		// Two tables were created, one per file. Their names come from the CREATE TABLE lines the
		// step logged in its latest run.
		assertEquals(2, created.size(), created.toString());
		for (String t : created) assertEquals(List.of("0"), target("select count(*) from pg_tables where schemaname = 'public' and tablename = '" + t + "'"), t);

		// an onstage pass-through never gets a GUID, so its cleanup leaves the staging area alone
		String onstage = loader.replace("<isOnstage>false</isOnstage>", "<isOnstage>true</isOnstage>")
				.replace("<deleteCommand>true</deleteCommand>", "<deleteCommand>rm -rf " + stage.getAbsolutePath() + "/$GUID</deleteCommand>");
		assertEquals("COMPLETE", runBatch(jobFile("plata_rs_onstage", job("plata_rs_onstage", "REDSHIFT", "PLATA_RS", step("FILELOADER", 1, "files", onstage, KEYED)))));
		// The two copies from the first run must still be there after the onstage run's rm -rf.
		assertEquals(2, stage.list().length);
	}
}
