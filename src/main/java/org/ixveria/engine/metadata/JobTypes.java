package org.ixveria.engine.metadata;

/**
 * Platform a job runs on. The lower-case names are the folders under $PGDIR/metadata/integrators/.
 */
public enum JobTypes {
    POSTGRES,
    NETEZZA,
    SNOWFLAKE,
    REDSHIFT,
    GREENPLUM,
    YELLOWBRICK,
    SYNAPSE,
    SPARKSQL,
    EXASOL,
    CLICKHOUSE,
    DATABRICKS,
    FIREBOLT,
    /**
     * PIPELINE is the only type that has no DBTypes constant of the same name.
     */
    PIPELINE
}
