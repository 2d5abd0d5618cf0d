/*
 * Declares the fixed set of states a session can take, from waiting through finalized.
 */
package org.ixveria.engine.metadata;

public enum SessionStates {
    WAITING,
    WAITING_NEXT,
    RUNNING,
    COMPLETE,
    CANCELLED,
    FINALIZED
}
