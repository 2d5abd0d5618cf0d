/*
 * Names three workflow lifecycle states: initialized, started and finished.
 */
package org.ixveria.engine.metadata;

public enum WorkflowStates {
    INITIALIZED,
    STARTED,
    FINISHED
}
