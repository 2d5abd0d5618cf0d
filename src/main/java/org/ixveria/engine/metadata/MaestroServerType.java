package org.ixveria.engine.metadata;

/**
 * Role of the server a batch is launched on.
 */
public enum MaestroServerType {
    MASTER,
    ORCHESTRATOR,
    SLAVE
}
