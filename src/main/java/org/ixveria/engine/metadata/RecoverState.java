/*
 * Declares a fixed set of recovery state constants, including ANY alongside completion, failure
 * and termination states.
 */
package org.ixveria.engine.metadata;

public enum RecoverState {
    ANY,
    COMPLETE,
    COMPLETE_WITH_SKIPPED_CHILDREN,
    FAILED,
    TERMINATED
}
