/*
 * Holds integer type codes equal to the java.sql.Types constants, so a sqlType parsed from stored
 * metadata can be compared directly, as PipeS3Profile does when mapping columns to target DDL
 * types. The fields are static but not final, so each is a shared, writable value rather than a
 * compile-time constant.
 */
package org.ixveria.engine.metadata;

public class SQLTypes {
    public static int BIT = -7;
    public static int TINYINT = -6;
    public static int SMALLINT = 5;
    public static int INTEGER = 4;
    public static int BIGINT = -5;
    public static int FLOAT = 6;
    public static int REAL = 7;
    public static int DOUBLE = 8;
    public static int NUMERIC = 2;
    public static int DECIMAL = 3;
    public static int CHAR = 1;
    public static int VARCHAR = 12;
    public static int LONGVARCHAR = -1;
    public static int DATE = 91;
    public static int TIME = 92;
    public static int TIMESTAMP = 93;
    public static int BINARY = -2;
    public static int VARBINARY = -3;
    public static int LONGVARBINARY = -4;
    public static int NULL = 0;
    public static int OTHER = 1111;
    public static int JAVA_OBJECT = 2000;
    public static int DISTINCT = 2001;
    public static int STRUCT = 2002;
    public static int ARRAY = 2003;
    public static int BLOB = 2004;
    public static int CLOB = 2005;
    public static int REF = 2006;
    public static int DATALINK = 70;
    public static int BOOLEAN = 16;
    public static int ROWID = -8;
    public static int NCHAR = -15;
    public static int NVARCHAR = -9;
    public static int LONGNVARCHAR = -16;
    public static int NCLOB = 2011;
    public static int SQLXML = 2009;
}
