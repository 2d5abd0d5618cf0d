package org.ixveria.engine.metadata;

/**
 * What the connection manager loads at start: ALL connections, or only the repository (ABC).
 */
public enum InitMode {
    ALL,
    /**
     * ABC skips every connection except the repository one.
     */
    ABC
}
