package org.ixveria.engine.metadata;

/**
 * One name/value setting of a job, looked up by Job.getConfigValue and getConfigValueInt.
 */
public class JobConfig {
    /**
     * Both fields start empty rather than null.
     */
    public String configName = "";
    public String configValue = "";
}
