/*
 * Lists the kinds of object a metadata entry can refer to, including UNKNOWN.
 */
package org.ixveria.engine.metadata;

public enum MetaTypes {TEMP_VIEW,TEMP_TABLE, TEMP_EXTERNAL_TABLE, UNKNOWN,TABLE,SPARK_VIEW,FILE,OBJECT,QUERY}
