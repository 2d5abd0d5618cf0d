package org.ixveria.engine.metadata;

/**
 * Run state of a step, job or batch. The names are stored in and compared with the repository's status columns.
 */
public enum MaestroState {
    WAITING,
    INITIALIZED,
    RUNNING,
    /**
     * COMPLETE_OVERRIDE is a separate constant, so a check for COMPLETE alone does not match it.
     */
    COMPLETE,
    COMPLETE_OVERRIDE,
    SKIPPED,
    FAILED,
    TERMINATED,
    UNKNOWN
}
