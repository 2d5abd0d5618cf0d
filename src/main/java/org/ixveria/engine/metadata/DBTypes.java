package org.ixveria.engine.metadata;

/**
 * JDBC dialect of a connection. The lower-case names are the folders under $PGDIR/metadata/integrators/.
 */
public enum DBTypes {
    /**
     * Renaming a constant changes the folder it maps to.
     */
    JDBC,
    POSTGRES,
    GREENPLUM,
    NETEZZA,
    SNOWFLAKE,
    REDSHIFT,
    YELLOWBRICK,
    SYNAPSE,
    SQLSERVER,
    SPARKSQL,
    EXASOL,
    CLICKHOUSE,
    DATABRICKS,
    ORACLE,
    EXADATA,
    MYSQL,
    MARIADB,
    FIREBOLT
}
