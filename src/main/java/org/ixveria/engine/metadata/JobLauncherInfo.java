package org.ixveria.engine.metadata;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ixveria.share.Helper;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * What the launcher needs to hand a batch to a command driver: the job name and type from the
 * batch file, and the content of the launch script that BatchThread writes and runs with bash.
 * The script starts this same program again, from the same working directory, with the same
 * java command, JVM options and arguments plus --maestro-driver. It runs in the background, so the
 * launcher can exit, with its console written to $ELTM_GUID_DIR/$JOB_NAME.log; BatchThread
 * replaces both tokens before writing the script.
 */
public class JobLauncherInfo {
    /**
     * False when the batch file's job name or type, or this process's command line, cannot be
     * read.
     */
    public boolean initialized = false;
    public JobTypes JOB_TYPE = null;
    public String JOB_NAME = null;
    public String LAUNCH_COMMAND = null;

    public JobLauncherInfo(File batchFile) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(batchFile);
            // Job accepts exactly one job element; anything else cannot be launched either.
            NodeList jobsList = doc.getElementsByTagName("job");
            // With zero or several job elements, initialized stays false and every field stays
            // null.
            if (jobsList.getLength() != 1) return;

            Element jobElement = (Element) jobsList.item(0);
            JOB_NAME = getValue("jobName", jobElement);
            JOB_TYPE = Helper.getJobType(getValue("jobType", jobElement));
            LAUNCH_COMMAND = getLaunchCommand();
            initialized = !Helper.isNullOrEmptyStr(JOB_NAME) && JOB_TYPE != null && LAUNCH_COMMAND != null;
        } catch (Exception e) {
            Helper.stdErr("Launcher", "Cannot read launcher info: " + e.getMessage());
            initialized = false;
        }
    }

    /**
     * Same reading as Job.getValue: the untrimmed text of the first descendant with this tag.
     */
    static String getValue(String tag, Element element) {
        // A missing or empty tag throws a NullPointerException here, which the constructor turns
        // into initialized = false.
        return element.getElementsByTagName(tag).item(0).getChildNodes().item(0).getNodeValue();
    }

    /**
     * The launch script. The command line is read from /proc/self/cmdline (NUL-separated, not
     * truncated), so a launcher on a system without /proc cannot be initialized.
     */
    static String getLaunchCommand() throws Exception {
        // The file ends with a NUL. String.split drops trailing empty strings, so no empty last
        // argument appears, while an empty argument in the middle stays as ''.
        String[] argv = new String(Files.readAllBytes(Paths.get("/proc/self/cmdline")), StandardCharsets.UTF_8).split("\0");

        // argv[0] is the java binary as it was invoked. A relative path still works because the
        // script first changes to the same working directory.
        String command = quote(argv[0]);
        for (int i = 1; i < argv.length; i++)
            command = command + " " + quote(argv[i]);

        return "#!/bin/bash\n"
                + "cd " + quote(System.getProperty("user.dir")) + "\n"
                + "nohup " + command + " --maestro-driver 1>'$ELTM_GUID_DIR/$JOB_NAME.log' 2>&1 &\n";
    }

    /**
     * Single-quotes a word for bash.
     */
    static String quote(String word) {
        // For example, it's becomes 'it'\''s'.
        return "'" + word.replace("'", "'\\''") + "'";
    }
}
