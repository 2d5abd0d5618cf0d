/*
 * Pushes local CSV files to an AzureBlob container through a POSTGRES job and checks the blobs,
 * which azcopy keeps as files below AZCOPY_STUB_ROOT/cloudacct/cloudcont. Setup recreates that
 * account folder with its SAS token file and registers the connection. Each job lists the CSV
 * files with a FILESCANNER step and hands them to PUSHFILE, and a second run with autoclean on
 * checks that the pushed folder is gone afterwards.
 */
package org.ixveria.meta.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * AzureBlob through the azcopy stand-in (stubs/azcopy, first on the tests' PATH; its blobs are files below
 * $AZCOPY_STUB_ROOT/<account>/<container>, and the account's SAS token is checked): PUSHFILE puts files with azcopy sync,
 * and its autoclean removes them with azcopy remove, in POSTGRES jobs.
 */
class AzureBlobJobTest extends CloudTestSupport {
	static final String AZURE = "CLOUD_AZURE";
	static File container;

	@BeforeAll
	static void account() throws Exception {
		String root = System.getenv("AZCOPY_STUB_ROOT");
		assertNotNull(root, "AZCOPY_STUB_ROOT is not set (the surefire environment sets it, and PATH with stubs/ first)");
		File account = new File(root, "cloudacct");
		container = new File(account, "cloudcont");
		// Deleting the whole account folder removes blobs and the token file left by earlier runs
		// before both are written again.
		FileUtils.deleteQuietly(account);
		container.mkdirs();
		Files.write(new File(account, ".sas").toPath(), "sv=2024-01-01&sig=cloudsig".getBytes(StandardCharsets.UTF_8));
		generalConnection(AZURE, "AzureBlob", "account.name", "cloudacct", "container.name", "cloudcont", "sas.token", "?sv=2024-01-01&sig=cloudsig");
		target();
	}

	static String pushJob(String name, File local, boolean autoclean) {
		// The watermark is off, so each run scans every CSV in the folder, not just new ones; the
		// destination /cloud/in/ is the folder the test reads as container/cloud/in.
		return job(name, "POSTGRES", PGC, step("FILESCANNER", 1, "scan", "<scan_command>ls -1 " + local.getPath() + "/*.csv</scan_command>"
				+ "<use_watermark>false</use_watermark><watermark_name>CLOUD_AZ_SCAN</watermark_name><useIgnoreFeature>false</useIgnoreFeature>", "")
				+ step("PUSHFILE", 2, "push", "<connection_name>" + AZURE + "</connection_name><destination_path>/cloud/in/</destination_path>"
						+ "<is_autoclean>" + autoclean + "</is_autoclean><sendFlag>false</sendFlag><send1Flag>false</send1Flag><flagFileName></flagFileName>", "")
				+ arrow(101, 1, 2));
	}

	@Test
	void putAndClean() throws Exception {
		File local = new File(HOME, "az_push");
		FileUtils.deleteQuietly(local);
		local.mkdirs();
		Files.write(new File(local, "a.csv").toPath(), "1,Ann\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(local, "b.csv").toPath(), "2,Bob\n".getBytes(StandardCharsets.UTF_8));
		File blobs = new File(container, "cloud/in");

		String put = "cloud_az_put";
		assertEquals("COMPLETE", runBatch(jobFile(put, pushJob(put, local, false))), String.join("\n", stepStates(put)));
		assertEquals("COMPLETE", stepState(put, "push"));
		// Sorted because File.list returns names in no fixed order.
		assertEquals(List.of("a.csv", "b.csv"), List.of(blobs.list()).stream().sorted().toList());
		assertEquals("1,Ann\n", Files.readString(new File(blobs, "a.csv").toPath()));

		// autoclean: after the job, the destination path is removed from the container
		String clean = "cloud_az_clean";
		Files.write(new File(local, "c.csv").toPath(), "3,Cy\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("COMPLETE", runBatch(jobFile(clean, pushJob(clean, local, true))), String.join("\n", stepStates(clean)));
		assertEquals("COMPLETE", stepState(clean, "push"));
		// File.list returns null once the folder is gone, so the message guards against it; the
		// autoclean run pushed three files, c.csv included, and none may remain.
		assertFalse(blobs.exists(), "the pushed blobs are still there: " + List.of(blobs.list() == null ? new String[0] : blobs.list()));
	}
}
