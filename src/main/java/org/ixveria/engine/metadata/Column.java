/*
 * Holds one column's metadata (name, select expression, type code, length and scale, plus
 * distribute, sort, key, identity, secure and pseudo flags) and turns it into the type text and
 * SQL fragments of different targets. A Column is built from a name and type or from a
 * pipe-delimited record; callers then set sqlType, length and scale. updateDataType normalises
 * length and scale and rewrites dataType for a JobTypes target. The is...Type predicates sort
 * sqlType into string, numeric, date and timestamp groups, and these groups drive the unload
 * helpers: updateUnLoadExpression rewrites columnExpression for a SnowSchema2S3 step, and
 * getUnloadSelectExpr emits it with an alias. pushMetaTags copies this column's flags onto
 * same-named columns of another BaseMeta as MetaTags entries.
 */
package org.ixveria.engine.metadata;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.steps.schema2s3.SnowSchema2S3;
import org.ixveria.share.Helper;

public class Column {
    /**
     * Also serves as the select alias: getColumnWithExpression puts it after AS, and setExpression
     * overwrites it with the expression text.
     */
    public String columnName = "";
    /**
     * Starts as whatever the constructor receives and is overwritten by updateDataType with
     * target-specific type text; isVarchar and isBoundedStringType inspect this text, and
     * getSparkSQLType strips "Type" variants from it.
     */
    public String dataType = "";
    /**
     * Defaults to the text "NULL"; clone does not carry it over, so a copy always starts with that
     * default.
     */
    public String columnValue = "NULL";
    /**
     * Text emitted before the alias. Both constructors and setColumnName set it equal to the name,
     * and setExpression sets it to the expression. updateUnLoadExpression rewrites it without
     * touching isExpression.
     */
    public String columnExpression = "";
    /**
     * Chooses between columnExpression and columnName in getExpression and
     * getColumnWithExpression.
     */
    public boolean isExpression = false;
    /**
     * Boxed flags that pushMetaTags unboxes one by one; they stay false unless the pipe-delimited
     * constructor or a caller sets them.
     */
    public Boolean isDistribute = false;
    public Boolean isOrganize = false;
    public Boolean isKey = false;
    public Boolean isIdentity = false;
    public Boolean isSecure = false;
    public Boolean isPseudo = false;
    /**
     * Type code compared against the SQLTypes constants, or java.sql.Types in isVarchar,
     * isBitBoolean, isTimestamp, isDate, isTime and isNumber. No constructor sets it, so it stays
     * 0 until a caller assigns it, and the mappings and classifications below branch on it.
     */
    public int sqlType = 0;
    /**
     * Precision for numeric codes and character length for string codes. updateDataType and
     * getEncodedLength clamp it in place, so the field changes as a side effect of those calls.
     */
    public long length = 0;
    /**
     * Decimal scale. updateDataType may raise a negative value to 0 for some targets, and uses it
     * to choose between integer, floating and exact numeric forms.
     */
    public int scale = 0;
    public String cTags = "";
    public boolean isBase64Encoded = false;

    /**
     * Package-private; addMetaTag keeps it free of duplicates, and clone does not copy it.
     */
    List<MetaTags> metaTagEnums = new ArrayList<MetaTags>();
    public boolean isCorelliRemoved = false;

    /**
     * Appends a tag only once, so pushMetaTags can run repeatedly, or from several source columns,
     * without the list growing.
     */
    public void addMetaTag(MetaTags value) {
        if(!isMetaTaggged(value))
            metaTagEnums.add(value);
    }

    /**
     * Linear scan comparing with ==, so two entries match only if they are the same constant
     * object.
     */
    boolean isMetaTaggged(MetaTags value) {
        for(MetaTags e:metaTagEnums) {
            if(e == value)
                return true;
        }
        return false;
    }

    /**
     * Adds tags to every column in targetMeta whose name Helper.match pairs with this name, and
     * each matching column gets the same tags. Tags are only ever added: a false flag removes
     * nothing, and tags the target already had are kept.
     */
    public void pushMetaTags(BaseMeta targetMeta) {
        for(Column targetColumn: targetMeta.columnsList) {
            if(Helper.match(this.columnName, targetColumn.columnName) ) {
                // isDistribute maps to DISTRIBUTE and isOrganize to SORT; the other four flags map
                // to the tag of the same name.
                if(this.isDistribute) {
                    targetColumn.addMetaTag(MetaTags.DISTRIBUTE);
                }

                if(this.isOrganize) {
                    targetColumn.addMetaTag(MetaTags.SORT);
                }

                if(this.isKey){
                    targetColumn.addMetaTag(MetaTags.KEY);
                }
                if(this.isIdentity) {
                    targetColumn.addMetaTag(MetaTags.IDENTITY);
                }

                if(this.isSecure) {
                    targetColumn.addMetaTag(MetaTags.SECURE);
                }

                if(this.isPseudo) {
                    targetColumn.addMetaTag(MetaTags.PSEUDO);
                }
            }
        }
    }

    /**
     * sqlType, length and scale keep their defaults of 0, so until callers assign them the
     * classification methods see type code 0.
     */
    public Column(String column_name, String data_type) {
        columnName = column_name;
        dataType = data_type;
        isExpression = false;
        // The expression starts equal to the name, so getUnloadSelectExpr yields a usable select
        // entry even before updateUnLoadExpression runs.
        columnExpression = columnName;
    }

    /**
     * Parses a record of at least eight pipe-separated fields in the order name, type, distribute,
     * organize, identity, key, secure, pseudo; identity comes before key here. Fields past the
     * eighth are ignored, and fewer than eight raise ArrayIndexOutOfBoundsException.
     */
    public Column(String data_str) {
        // The pipe is escaped because split takes a regex. split also drops trailing empty
        // strings, so a record whose last flag fields are empty yields fewer than eight elements.
        String[] split =data_str.split("\\|");
        this.columnName = split[0];
        this.dataType = split[1];
        // Helper.isTrue decides each flag from the raw field text; sqlType, length and scale are
        // not part of the record and stay 0.
        this.isDistribute = Helper.isTrue(split[2]);
        this.isOrganize = Helper.isTrue(split[3]);
        this.isIdentity = Helper.isTrue(split[4]);
        this.isKey = Helper.isTrue(split[5]);
        this.isSecure = Helper.isTrue(split[6]);
        this.isPseudo = Helper.isTrue(split[7]);
        isExpression = false;
        columnExpression = columnName;
    }

    /**
     * Resets the expression to the plain name and clears isExpression, which undoes an earlier
     * setExpression.
     */
    public void setColumnName(String column_name) {
        columnName = column_name;
        columnExpression = column_name;
        isExpression = false;
    }

    /**
     * The expression also becomes the name. getColumnWithExpression therefore returns e.g. "a+b AS
     * a+b" unless columnName is assigned directly afterwards; setColumnName would clear the
     * expression again.
     */
    public void setExpression(String expression_input) {
        columnName = expression_input;
        columnExpression = expression_input;
        isExpression = true;
    }

    /**
     * After either constructor, setColumnName or setExpression, both fields hold the same text, so
     * the result only differs when columnExpression was changed without isExpression, as
     * updateUnLoadExpression does. In that case this returns the name, not the rewritten
     * expression.
     */
    public String getExpression() {
        if(isExpression) {
            return columnExpression;
        }
        else {
            return columnName;
        }
    }

    /**
     * Select-list form: the bare name for plain columns, otherwise "expr AS name".
     */
    public String getColumnWithExpression() {
        if(!isExpression) {
            return columnName;
        }
        else {
            return columnExpression + " AS " + columnName;
        }
    }

    /**
     * Creates a new Column through the two-argument constructor and then copies flags, type data
     * and expression state. columnValue, the tag list and isCorelliRemoved are not copied, so the
     * copy starts with "NULL", an empty list and false.
     */
    public Column clone() {
        Column col = new Column(columnName, dataType);
        // These assignments must come after the constructor, which reset columnExpression to the
        // name and isExpression to false.
        col.columnExpression = columnExpression;
        col.isExpression = isExpression;
        col.isDistribute = isDistribute;
        col.isOrganize = isOrganize;
        col.isKey = isKey;
        col.isIdentity = isIdentity;
        col.isSecure = isSecure;
        col.isPseudo = isPseudo;
        col.sqlType = sqlType;
        col.length = length;
        col.scale = scale;
        col.cTags = cTags;
        col.isBase64Encoded = isBase64Encoded;
        return col;
    }

    /**
     * Stores nothing: it returns prefix plus name and leaves columnName unchanged, e.g. prefix
     * "t." on name id gives "t.id".
     */
    public String setPrefix(String prefix) {
        return prefix + columnName;
    }

    /**
     * Wraps the name with the same text on both sides, e.g. a backtick on id gives `id`.
     */
    public String enclose(String data) {
        return data + columnName + data;
    }

    /**
     * Removes every occurrence of "Type", "type" and "TYPE" anywhere in dataType, so "IntegerType"
     * becomes "Integer"; mixed casings such as "tYpe" stay.
     */
    public String getSparkSQLType() {
        return dataType.replace("Type", "").replace("type", "").replace("TYPE", "");
    }

    /**
     * Sizes a buffer for length units encoded at four characters per three, after capping length.
     * The cap is written back to the field, so later calls such as updateDataType see the reduced
     * length.
     */
    long getEncodedLength() {
        if(length > Helper.MAX_JDBC_STRING_SIZE) {
            Helper.stdInfo("Column ["+columnName +"] size ["+length+"] will be shrinked to base size ["+Helper.MAX_JDBC_STRING_SIZE+"]");
            length = Helper.MAX_JDBC_STRING_SIZE;
        }

        long outputLength = 0;
        // +2 for padding, n = (y+2) / 3 * 4
        outputLength = (length + 2) / 3 * 4;
        // The line above already yields a multiple of 4, and adding 8 keeps it one, so the
        // rounding below changes nothing and the result is the encoded size plus 12. Length 10
        // gives 16, then 24, then 28; length 0 gives 12.
        outputLength += 8;
        // round down to a multiple of 4, then add 4
        outputLength = outputLength / 4 * 4 + 4;

        return outputLength;
    }

    /**
     * The nine codes whose length updateDataType rounds; isVarcharOnly lists these nine plus TIME.
     */
    private static boolean isStringSqlType(int t) {
        return (t == SQLTypes.CHAR || t == SQLTypes.VARCHAR || t == SQLTypes.LONGVARCHAR ||
                t == SQLTypes.NCHAR || t == SQLTypes.NVARCHAR || t == SQLTypes.LONGNVARCHAR ||
                t == SQLTypes.SQLXML || t == SQLTypes.REF || t == SQLTypes.ROWID);
    }

    /**
     * Normalises length and scale, then, for a job_type handled below, overwrites dataType with
     * that target's type text chosen from sqlType. Every path returns true; a job_type with no
     * branch keeps its dataType and gets only the length changes. It mutates length, scale and
     * dataType in place, so sqlType, length and scale must already hold the source values.
     */
    public boolean updateDataType(JobTypes job_type) {
        // Precision is capped at 38. A negative scale is raised to 0 only for the targets that write
        // DECIMAL(length,scale) as it stands; the other targets' numeric branches map it to a
        // floating type.
        if(sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
            if (length > 38)
                length = 38;

            if(scale < 0 && (job_type == JobTypes.CLICKHOUSE || job_type == JobTypes.EXASOL || job_type == JobTypes.SYNAPSE))
                scale = 0;
        }

        // Applies to every type before any mapping. A NUMERIC with length -1 and scale 0 becomes
        // length 16, which maps to the long-sized form in the targets that narrow scale-0
        // numerics.
        if (length < 0)
            length = 16;

        // Applies to every sqlType, numeric precision included, after the 38-digit cap above.
        if(length > Helper.MAX_COLUMN_PIPE_SIZE)
            length = Helper.MAX_COLUMN_PIPE_SIZE;

        if(isStringSqlType(sqlType)) {
            // Rounds string lengths up to a multiple of 4: 10 becomes 12, 12 stays 12, 13 becomes
            // 16, and 0 stays 0. The 65532 ceiling is itself a multiple of 4, so the result stays
            // aligned.
            length = (length + 3) /4 * 4;

            if(length > 65532)
                length = 65532;
        }

        // Type names carry no length. BIT, BOOLEAN, TINYINT and SMALLINT all become Integer, and
        // TIME and unlisted codes become String.
        if(job_type == JobTypes.SPARKSQL) {
            if(sqlType == SQLTypes.BIT) {
                dataType = "Integer";
            }
            else if(sqlType == SQLTypes.BOOLEAN ) {
                dataType = "Integer";
            }
            else if(sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT ) {
                dataType = "Integer";
            }
            else if(sqlType == SQLTypes.INTEGER) {
                dataType = "Integer";
            }
            else if(sqlType == SQLTypes.BIGINT) {
                dataType = "Long";
            }
            else if(sqlType == SQLTypes.REAL) {
                dataType = "Float";
            }
            else if(sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
                dataType = "Double";
            }
            else if(sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
                if(scale < 0) {
                    dataType = "Double";
                    return true;
                }

                if(scale == 0 && length <= 9){
                    dataType = "Integer";
                    return true;
                }

                if(scale == 0 && length > 9 && length <= 18){
                    dataType = "Long";
                    return true;
                }

                if(length > 38)
                    length = 38;
                dataType = "Double";
            }
            else if(sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
                dataType = "Double";
            }
            else if(sqlType == SQLTypes.CHAR) {
                dataType = "String";
            }
            else if(sqlType == SQLTypes.VARCHAR) {
                dataType = "String";
            }
            else if(sqlType == SQLTypes.LONGVARCHAR) {
                dataType = "String";
            }
            else if(sqlType == SQLTypes.REF) {
                dataType = "String";
            }
            else if(sqlType == SQLTypes.ROWID) {
                dataType = "String";
            }
            else if(sqlType == SQLTypes.NCHAR) {
                dataType = "String";
            }
            else if(sqlType == SQLTypes.NVARCHAR) {
                dataType = "String";
            }
            else if(sqlType == SQLTypes.LONGNVARCHAR) {
                dataType = "String";
            }
            else if(sqlType == SQLTypes.SQLXML) {
                dataType = "String";
            }
            else if(sqlType == SQLTypes.DATE) {
                dataType = "Date";
            }
            else if(sqlType == SQLTypes.TIMESTAMP) {
                dataType = "Timestamp";
            }
            else if(sqlType == SQLTypes.TIME) {
                dataType = "String";
            }else{
                dataType = "String";
            }

            return true;
        }

        // Same narrowing for NUMERIC and DECIMAL, but the general form keeps exact precision, e.g.
        // (20,4) gives "NUMERIC(20,4)". String types carry the rounded length, so VARCHAR of
        // length 10 becomes "VARCHAR(12)", and unlisted codes fall back to VARCHAR(8).
        if(job_type == JobTypes.NETEZZA) {
            if(sqlType == SQLTypes.BIT) {
                dataType = "BOOLEAN";
            }
            else if(sqlType == SQLTypes.BOOLEAN ) {
                dataType = "BOOLEAN";
            }
            else if(sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT ) {
                dataType = "SMALLINT";
            }
            else if(sqlType == SQLTypes.INTEGER) {
                dataType = "INTEGER";
            }
            else if(sqlType == SQLTypes.BIGINT) {
                dataType = "BIGINT";
            }
            else if(sqlType == SQLTypes.REAL) {
                dataType = "REAL";
            }
            else if(sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
                dataType = "DOUBLE PRECISION";
            }
            else if(sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
                if(scale < 0) {
                    dataType = "DOUBLE PRECISION";
                    return true;
                }

                if(scale == 0 && length <= 9){
                    dataType = "INTEGER";
                    return true;
                }

                if(scale == 0 && length > 9 && length <= 18){
                    dataType = "BIGINT";
                    return true;
                }

                if(length > 38)
                    length = 38;
                dataType = "NUMERIC("+length+","+scale+")";
            }
            else if(sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
                dataType = "NUMERIC("+length+","+scale+")";
            }
            else if(sqlType == SQLTypes.CHAR) {
                dataType = "CHAR("+length+")";
            }
            else if(sqlType == SQLTypes.VARCHAR) {
                dataType = "VARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.LONGVARCHAR) {
                dataType = "VARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.REF) {
                dataType = "VARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.ROWID) {
                // ROWID keeps its own type name with a length here, while every other target maps
                // it to a character type.
                dataType = "ROWID("+length+")";
            }
            else if(sqlType == SQLTypes.NCHAR) {
                dataType = "NCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.NVARCHAR) {
                dataType = "NVARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.LONGNVARCHAR) {
                dataType = "NVARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.SQLXML) {
                dataType = "NVARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.DATE) {
                dataType = "DATE";
            }
            else if(sqlType == SQLTypes.TIMESTAMP) {
                dataType = "TIMESTAMP";
            }
            else if(sqlType == SQLTypes.TIME) {
                dataType = "TIME";
            }else{
                dataType = "VARCHAR(8)";
            }

            return true;
        }

        // Character codes, BIT, BOOLEAN, TIME and unlisted codes all become VARCHAR with no
        // length, so the rounded length goes unused. NUMERIC and DECIMAL keep exact precision
        // without narrowing; scale was already raised to 0 above, so (12,-2) yields
        // "DECIMAL(12,0)".
        if(job_type == JobTypes.CLICKHOUSE) {
            if(sqlType == SQLTypes.BIT) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.BOOLEAN ) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT ) {
                dataType = "SMALLINT";
            }
            else if(sqlType == SQLTypes.INTEGER) {
                dataType = "INT";
            }
            else if(sqlType == SQLTypes.BIGINT) {
                dataType = "BIGINT";
            }
            else if(sqlType == SQLTypes.REAL) {
                dataType = "FLOAT";
            }
            else if(sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
                dataType = "DOUBLE";
            }
            else if(sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
                dataType = "DECIMAL("+length+","+scale+")";
            }
            else if(sqlType == SQLTypes.CHAR) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.VARCHAR) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.LONGVARCHAR) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.REF) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.ROWID) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.NCHAR) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.NVARCHAR) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.LONGNVARCHAR) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.SQLXML) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.DATE) {
                dataType = "Date";
            }
            else if(sqlType == SQLTypes.TIMESTAMP) {
                dataType = "DateTime64(0)";
            }
            else if(sqlType == SQLTypes.TIME) {
                dataType = "VARCHAR";
            }else{
                dataType = "VARCHAR";
            }

            return true;
        }

        // Precision is capped again, at 30 instead of 38, before the mapping, so DECIMAL(36,4)
        // becomes "DECIMAL(30,4)"; scale was only raised from negative to 0 above.
        if(job_type == JobTypes.EXASOL) {
            if((sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) && length >= 30){
                length = 30;
            }
            if(sqlType == SQLTypes.BIT) {
                dataType = "BOOLEAN";
            }
            else if(sqlType == SQLTypes.BOOLEAN ) {
                dataType = "BOOLEAN";
            }
            else if(sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT ) {
                dataType = "SMALLINT";
            }
            else if(sqlType == SQLTypes.INTEGER) {
                dataType = "INTEGER";
            }
            else if(sqlType == SQLTypes.BIGINT) {
                dataType = "BIGINT";
            }
            else if(sqlType == SQLTypes.REAL) {
                // REAL shares the same floating type as FLOAT and DOUBLE in this target.
                dataType = "DOUBLE";
            }
            else if(sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
                dataType = "DOUBLE";
            }
            else if(sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
                dataType = "DECIMAL("+length+","+scale+")";
            }
            else if(sqlType == SQLTypes.CHAR) {
                dataType = "VARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.VARCHAR) {
                dataType = "VARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.LONGVARCHAR) {
                dataType = "VARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.REF) {
                dataType = "VARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.ROWID) {
                dataType = "VARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.NCHAR) {
                dataType = "VARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.NVARCHAR) {
                dataType = "VARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.LONGNVARCHAR) {
                dataType = "VARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.SQLXML) {
                dataType = "VARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.DATE) {
                dataType = "DATE";
            }
            else if(sqlType == SQLTypes.TIMESTAMP) {
                dataType = "TIMESTAMP";
            }
            else if(sqlType == SQLTypes.TIME) {
                // TIME and unlisted codes get fixed widths of 64 and 256 that ignore length.
                dataType = "VARCHAR(64)";
            }else{
                dataType = "VARCHAR(256)";
            }

            return true;
        }

        // BIT and BOOLEAN become five-character strings, and NUMERIC and DECIMAL keep exact
        // precision without narrowing, with negative scale already raised to 0. NCHAR and NVARCHAR
        // keep national types, while LONGNVARCHAR drops to varchar.
        if(job_type == JobTypes.SYNAPSE) {
            if(sqlType == SQLTypes.BIT) {
                dataType = "varchar(5)";
            }
            else if(sqlType == SQLTypes.BOOLEAN ) {
                dataType = "varchar(5)";
            }
            else if(sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT ) {
                dataType = "smallint";
            }
            else if(sqlType == SQLTypes.INTEGER) {
                dataType = "int";
            }
            else if(sqlType == SQLTypes.BIGINT) {
                dataType = "bigint";
            }
            else if(sqlType == SQLTypes.REAL) {
                dataType = "real";
            }
            else if(sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
                dataType = "float";
            }
            else if(sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
                dataType = "numeric("+length+","+scale+")";
            }
            else if(sqlType == SQLTypes.CHAR) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.VARCHAR) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.LONGVARCHAR) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.REF) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.ROWID) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.NCHAR) {
                dataType = "nchar("+length+")";
            }
            else if(sqlType == SQLTypes.NVARCHAR) {
                dataType = "nvarchar("+length+")";
            }
            else if(sqlType == SQLTypes.LONGNVARCHAR) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.SQLXML) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.DATE) {
                dataType = "date";
            }
            else if(sqlType == SQLTypes.TIMESTAMP) {
                dataType = "datetime";
            }
            else if(sqlType == SQLTypes.TIME) {
                dataType = "time";
            }else{
                dataType = "varchar(256)";
            }

            return true;
        }

        // Same narrowing as NETEZZA in lower case. NCHAR maps to char, NVARCHAR and LONGNVARCHAR
        // to varchar, and TIME to a fixed varchar(16).
        if(job_type == JobTypes.REDSHIFT) {
            if(sqlType == SQLTypes.BIT) {
                dataType = "boolean";
            }
            else if(sqlType == SQLTypes.BOOLEAN ) {
                dataType = "boolean";
            }
            else if(sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT ) {
                dataType = "smallint";
            }
            else if(sqlType == SQLTypes.INTEGER) {
                dataType = "integer";
            }
            else if(sqlType == SQLTypes.BIGINT) {
                dataType = "bigint";
            }
            else if(sqlType == SQLTypes.REAL) {
                dataType = "real";
            }
            else if(sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
                dataType = "double precision";
            }
            else if(sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
                if(scale < 0) {
                    dataType = "double precision";
                    return true;
                }

                if(scale == 0 && length <= 9){
                    dataType = "integer";
                    return true;
                }

                if(scale == 0 && length > 9 && length <= 18){
                    dataType = "bigint";
                    return true;
                }

                if(length > 38)
                    length = 38;
                dataType = "numeric("+length+","+scale+")";
            }
            else if(sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
                if(length >38)
                    length = 38;
                dataType = "numeric("+length+","+scale+")";
            }
            else if(sqlType == SQLTypes.DATE) {
                dataType = "date";
            }
            else if(sqlType == SQLTypes.TIMESTAMP) {
                dataType = "timestamp";
            }
            else if(sqlType == SQLTypes.TIME) {
                dataType = "varchar(16)";
            }
            else if(sqlType == SQLTypes.CHAR) {
                dataType = "char("+length+")";
            }
            else if(sqlType == SQLTypes.VARCHAR) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.LONGVARCHAR) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.REF) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.ROWID) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.NCHAR) {
                dataType = "char("+length+")";
            }
            else if(sqlType == SQLTypes.NVARCHAR) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.LONGNVARCHAR) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.SQLXML) {
                dataType = "varchar("+length+")";
            }else{
                dataType = "varchar(8)";
            }

            return true;
        }

        // Same narrowing with upper-case names. Every character code except CHAR becomes CHARACTER
        // VARYING with the rounded length; TIME becomes CHARACTER VARYING(16) and unlisted codes
        // CHARACTER VARYING(8).
        if(job_type == JobTypes.GREENPLUM) {
            if(sqlType == SQLTypes.BIT) {
                dataType = "BOOLEAN";
            }
            else if(sqlType == SQLTypes.BOOLEAN ) {
                dataType = "BOOLEAN";
            }
            else if(sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT ) {
                dataType = "SMALLINT";
            }
            else if(sqlType == SQLTypes.INTEGER) {
                dataType = "INTEGER";
            }
            else if(sqlType == SQLTypes.BIGINT) {
                dataType = "BIGINT";
            }
            else if(sqlType == SQLTypes.REAL) {
                dataType = "REAL";
            }
            else if(sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
                dataType = "DOUBLE PRECISION";
            }
            else if(sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
                if(scale < 0) {
                    dataType = "DOUBLE PRECISION";
                    return true;
                }

                if(scale == 0 && length <= 9){
                    dataType = "INTEGER";
                    return true;
                }

                if(scale == 0 && length > 9 && length <= 18){
                    dataType = "BIGINT";
                    return true;
                }

                if(length > 38)
                    length = 38;
                dataType = "NUMERIC("+length+","+scale+")";
            }
            else if(sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
                dataType = "NUMERIC("+length+","+scale+")";

                if(length >38)
                    length = 38;
            }
            else if(sqlType == SQLTypes.CHAR) {
                dataType = "CHARACTER("+length+")";
            }
            else if(sqlType == SQLTypes.VARCHAR) {
                dataType = "CHARACTER VARYING("+length+")";
            }
            else if(sqlType == SQLTypes.LONGVARCHAR) {
                dataType = "CHARACTER VARYING("+length+")";
            }
            else if(sqlType == SQLTypes.REF) {
                dataType = "CHARACTER VARYING("+length+")";
            }
            else if(sqlType == SQLTypes.ROWID) {
                dataType = "CHARACTER VARYING("+length+")";
            }
            else if(sqlType == SQLTypes.NCHAR) {
                dataType = "CHARACTER VARYING("+length+")";
            }
            else if(sqlType == SQLTypes.NVARCHAR) {
                dataType = "CHARACTER VARYING("+length+")";
            }
            else if(sqlType == SQLTypes.LONGNVARCHAR) {
                dataType = "CHARACTER VARYING("+length+")";
            }
            else if(sqlType == SQLTypes.SQLXML) {
                dataType = "CHARACTER VARYING("+length+")";
            }
            else if(sqlType == SQLTypes.DATE) {
                dataType = "DATE";
            }
            else if(sqlType == SQLTypes.TIMESTAMP) {
                dataType = "TIMESTAMP";
            }
            else if(sqlType == SQLTypes.TIME) {
                dataType = "CHARACTER VARYING(16)";
            }else{
                dataType = "CHARACTER VARYING(8)";
            }

            return true;
        }

        // Same narrowing, with NUMERIC(length,scale) as the general form. Character codes other
        // than CHAR become VARCHAR with the rounded length, and TIME keeps a TIME type.
        if(job_type == JobTypes.SNOWFLAKE) {
            if(sqlType == SQLTypes.BIT) {
                dataType = "BOOLEAN";
            }
            else if(sqlType == SQLTypes.BOOLEAN ) {
                dataType = "BOOLEAN";
            }
            else if(sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT ) {
                dataType = "SMALLINT";
            }
            else if(sqlType == SQLTypes.INTEGER) {
                dataType = "INTEGER";
            }
            else if(sqlType == SQLTypes.BIGINT) {
                dataType = "BIGINT";
            }
            else if(sqlType == SQLTypes.REAL) {
                dataType = "REAL";
            }
            else if(sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
                dataType = "DOUBLE";
            }
            else if(sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
                if(scale < 0) {
                    dataType = "DOUBLE";
                    return true;
                }

                if(scale == 0 && length <= 9){
                    dataType = "INTEGER";
                    return true;
                }

                if(scale == 0 && length > 9 && length <= 18){
                    dataType = "BIGINT";
                    return true;
                }

                if(length > 38)
                    length = 38;
                dataType = "NUMERIC("+length+","+scale+")";
            }
            else if(sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {

                if(length > 38)
                    length = 38;
                dataType = "NUMBER("+length+","+scale+")";
            }
            else if(sqlType == SQLTypes.CHAR) {
                dataType = "CHAR("+length+")";
            }
            else if(sqlType == SQLTypes.VARCHAR) {
                dataType = "VARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.LONGVARCHAR) {
                dataType = "VARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.REF) {
                dataType = "VARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.ROWID) {
                dataType = "VARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.NCHAR) {
                dataType = "VARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.NVARCHAR) {
                dataType = "VARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.LONGNVARCHAR) {
                dataType = "VARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.SQLXML) {
                dataType = "VARCHAR("+length+")";
            }
            else if(sqlType == SQLTypes.DATE) {
                dataType = "DATE";
            }
            else if(sqlType == SQLTypes.TIMESTAMP) {
                dataType = "TIMESTAMP";
            }
            else if(sqlType == SQLTypes.TIME) {
                dataType = "TIME";
            }else{
                dataType = "VARCHAR(8)";
            }

            return true;
        }

        // Lower-case counterpart of the NETEZZA mapping with the same narrowing, except that
        // national, long and ROWID codes all become varchar(length).
        if(job_type == JobTypes.YELLOWBRICK) {
            if(sqlType == SQLTypes.BIT) {
                dataType = "boolean";
            }
            else if(sqlType == SQLTypes.BOOLEAN ) {
                dataType = "boolean";
            }
            else if(sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT ) {
                dataType = "smallint";
            }
            else if(sqlType == SQLTypes.INTEGER) {
                dataType = "integer";
            }
            else if(sqlType == SQLTypes.BIGINT) {
                dataType = "bigint";
            }
            else if(sqlType == SQLTypes.REAL) {
                dataType = "real";
            }
            else if(sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
                dataType = "double precision";
            }
            else if(sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
                if(scale < 0) {
                    dataType = "double precision";
                    return true;
                }

                if(scale == 0 && length <= 9){
                    dataType = "integer";
                    return true;
                }

                if(scale == 0 && length > 9 && length <= 18){
                    dataType = "bigint";
                    return true;
                }

                if(length > 38)
                    length = 38;
                dataType = "numeric("+length+","+scale+")";
            }
            else if(sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
                dataType = "numeric("+length+","+scale+")";
            }
            else if(sqlType == SQLTypes.CHAR) {
                dataType = "char("+length+")";
            }
            else if(sqlType == SQLTypes.VARCHAR) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.LONGVARCHAR) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.REF) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.ROWID) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.NCHAR) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.NVARCHAR) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.LONGNVARCHAR) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.SQLXML) {
                dataType = "varchar("+length+")";
            }
            else if(sqlType == SQLTypes.DATE) {
                dataType = "date";
            }
            else if(sqlType == SQLTypes.TIMESTAMP) {
                dataType = "timestamp";
            }
            else if(sqlType == SQLTypes.TIME) {
                dataType = "time";
            }else{
                dataType = "varchar(8)";
            }

            return true;
        }

        // Every NUMERIC and DECIMAL becomes DOUBLE whatever its precision or scale, and TINYINT
        // and SMALLINT widen to INTEGER. Character codes, BIT, BOOLEAN, TIME and unlisted codes
        // become VARCHAR with no length.
        if(job_type == JobTypes.FIREBOLT) {
            if(sqlType == SQLTypes.BIT) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.BOOLEAN ) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT ) {
                dataType = "INTEGER";
            }
            else if(sqlType == SQLTypes.INTEGER) {
                dataType = "INTEGER";
            }
            else if(sqlType == SQLTypes.BIGINT) {
                dataType = "BIGINT";
            }
            else if(sqlType == SQLTypes.REAL) {
                dataType = "FLOAT";
            }
            else if(sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
                dataType = "DOUBLE";
            }
            else if(sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
                dataType = "DOUBLE";
            }
            else if(sqlType == SQLTypes.CHAR) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.VARCHAR) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.LONGVARCHAR) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.REF) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.ROWID) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.NCHAR) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.NVARCHAR) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.LONGNVARCHAR) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.SQLXML) {
                dataType = "VARCHAR";
            }
            else if(sqlType == SQLTypes.DATE) {
                dataType = "DATE";
            }
            else if(sqlType == SQLTypes.TIMESTAMP) {
                dataType = "TIMESTAMP";
            }
            else if(sqlType == SQLTypes.TIME) {
                dataType = "VARCHAR";
            }else{
                dataType = "VARCHAR";
            }

            return true;
        }

        // Reached only for job types without a branch above, so only the length and scale
        // normalisation has taken effect.
        return true;
    }

    /**
     * Works by exclusion: any code outside the twelve string, date and time codes below is
     * labelled Number, so codes with no branch here count as numbers. The answer is Helper.match
     * of that label against "Number".
     */
    public boolean isNumberType() {
        String typeName = "";
        if(sqlType == SQLTypes.CHAR) {
            typeName = "String";
        }
        else if(sqlType == SQLTypes.VARCHAR) {
            typeName = "String";
        }
        else if(sqlType == SQLTypes.LONGVARCHAR) {
            typeName = "String";
        }
        else if(sqlType == SQLTypes.REF) {
            typeName = "String";
        }
        else if(sqlType == SQLTypes.ROWID) {
            typeName = "String";
        }
        else if(sqlType == SQLTypes.NCHAR) {
            typeName = "String";
        }
        else if(sqlType == SQLTypes.NVARCHAR) {
            typeName = "String";
        }
        else if(sqlType == SQLTypes.LONGNVARCHAR) {
            typeName = "String";
        }
        else if(sqlType == SQLTypes.SQLXML) {
            typeName = "String";
        }
        else if(sqlType == SQLTypes.DATE) {
            typeName = "String";
        }
        else if(sqlType == SQLTypes.TIMESTAMP) {
            typeName = "String";
        }
        else if(sqlType == SQLTypes.TIME) {
            typeName = "String";
        }else{
            typeName = "Number";
        }

        return  (Helper.match(typeName, "Number"));
    }

    /**
     * Checks sqlType against java.sql.Types, then falls back to the type text. A dataType
     * containing "string", "text" or "char" in any case also counts, so "StringType" qualifies
     * even when sqlType is unset; on that path dataType must not be null.
     */
    public boolean isVarchar(){
        if(sqlType == Types.CHAR
                || sqlType == Types.VARCHAR
                || sqlType == Types.LONGVARCHAR
                || sqlType == Types.REF
                || sqlType == Types.ROWID
                || sqlType == Types.NCHAR
                || sqlType == Types.NVARCHAR
                || sqlType == Types.LONGNVARCHAR
                || sqlType == Types.SQLXML)
        {
            return true;
        }

        else if(dataType.toLowerCase().contains("string") || dataType.toLowerCase().contains("text") || dataType.toLowerCase().contains("char")) {
            return true;
        }

        return false;
    }

    /**
     * isVarcharType puts BIT and BOOLEAN in the string group, while this method picks them out on
     * their own.
     */
    public boolean isBitBoolean(){
        if(sqlType == Types.BIT
                || sqlType == Types.BOOLEAN
        )
        {
            return true;
        }

        return false;
    }

    public boolean isTimestamp(){
        if(sqlType == Types.TIMESTAMP)
        {return true;}
        return false;
    }
    public boolean isDate(){
        if(sqlType == Types.DATE)
        {return true;}
        return false;
    }

    public boolean isTime(){
        if(sqlType == Types.TIME)
        {return true;}
        return false;
    }

    /**
     * Same nine codes as isNumericType, but read from java.sql.Types.
     */
    public boolean isNumber(){
        if(sqlType == Types.TINYINT
                || sqlType == Types.SMALLINT
                || sqlType == Types.INTEGER
                || sqlType == Types.REAL
                || sqlType == Types.FLOAT
                || sqlType == Types.DOUBLE
                || sqlType == Types.BIGINT
                || sqlType == Types.DECIMAL
                || sqlType == Types.NUMERIC
        )
        {
            return true;
        }

        return false;
    }

    /**
     * True when sqlType falls in one of the four groups that updateUnLoadExpression and
     * getAttributedDataTypeID handle by name: string-like (BIT, BOOLEAN and TIME included),
     * numeric, date or timestamp.
     */
    public boolean isSupportedUnloadDataType() {
        if(isVarcharType())
        {
            return true;
        }
        if(isNumericType())
        {
            return true;
        }
        if(isDateType())
        {
            return true;
        }
        if(isTimestampType())
        {
            return true;
        }

        return false;
    }

    /**
     * The unload string group. Besides the character codes it takes BIT, BOOLEAN and TIME, so
     * these are unloaded as the quoted column and reported as VARCHAR by getAttributedDataTypeID.
     */
    public boolean isVarcharType(){
        if(sqlType == SQLTypes.BIT
                || sqlType == SQLTypes.BOOLEAN
                || sqlType == SQLTypes.CHAR
                || sqlType == SQLTypes.VARCHAR
                || sqlType == SQLTypes.LONGVARCHAR
                || sqlType == SQLTypes.REF
                || sqlType == SQLTypes.ROWID
                || sqlType == SQLTypes.NCHAR
                || sqlType == SQLTypes.NVARCHAR
                || sqlType == SQLTypes.LONGNVARCHAR
                || sqlType == SQLTypes.SQLXML
                || sqlType == SQLTypes.TIME
        )
        {
            return true;
        }

        return false;
    }

    // like isVarcharType, but without bit and boolean
    public boolean isVarcharOnly(){
        if(sqlType == SQLTypes.CHAR
                || sqlType == SQLTypes.VARCHAR
                || sqlType == SQLTypes.LONGVARCHAR
                || sqlType == SQLTypes.REF
                || sqlType == SQLTypes.ROWID
                || sqlType == SQLTypes.NCHAR
                || sqlType == SQLTypes.NVARCHAR
                || sqlType == SQLTypes.LONGNVARCHAR
                || sqlType == SQLTypes.SQLXML
                || sqlType == SQLTypes.TIME
        )
        {
            return true;
        }

        return false;
    }

    /**
     * A character string type declared with a length, e.g. varchar(120), char(3) or character
     * varying(40). Unbounded strings (text, string, varchar without a length) return false.
     */
    public boolean isBoundedStringType(){
        if(dataType == null || !isVarchar()) {
            return false;
        }
        // matches() must cover the whole text, so the type must end in a parenthesised integer
        // somewhere after "char". "varchar( 12 )" passes, while "varchar(max)" and "char(3) not
        // null" fail.
        return dataType.trim().toLowerCase().matches(".*char.*\\(\\s*\\d+\\s*\\)");
    }

    /**
     * Covers BLOB, CLOB, NCLOB and VARBINARY only; BINARY and LONGVARBINARY are not in the list.
     */
    public boolean isBinaryEncodingType() {
        if(sqlType == SQLTypes.BLOB || sqlType == SQLTypes.CLOB || sqlType == SQLTypes.NCLOB || sqlType == SQLTypes.VARBINARY) {
            return true;
        }
        return false;
    }

    /**
     * Nine numeric codes; the same set drives the numeric branches of getWatermarkExpression,
     * updateUnLoadExpression and getAttributedDataTypeID.
     */
    public boolean isNumericType() {
        if(sqlType == SQLTypes.TINYINT ||
                sqlType == SQLTypes.SMALLINT ||
                sqlType == SQLTypes.INTEGER ||
                sqlType == SQLTypes.BIGINT ||
                sqlType == SQLTypes.REAL ||
                sqlType == SQLTypes.FLOAT ||
                sqlType == SQLTypes.DOUBLE ||
                sqlType == SQLTypes.NUMERIC ||
                sqlType == SQLTypes.DECIMAL
        )
        {
            return true;
        }

        return false;
    }

    public boolean isDateType() {
        if(sqlType == SQLTypes.DATE
        )
        {
            return true;
        }

        return false;
    }

    public boolean isTimestampType() {
        if(sqlType == SQLTypes.TIMESTAMP
        )
        {
            return true;
        }

        return false;
    }

    /**
     * Select-list entry for unloads: columnExpression aliased by the attributed name. For
     * SnowSchema2S3 steps, updateUnLoadExpression must run first; otherwise columnExpression still
     * holds the name or the setExpression text.
     */
    public String getUnloadSelectExpr(BaseStep step) {
        return (columnExpression + " as " + getAttributedColumnName());
    }

    /**
     * Builds a >= filter on the quoted column, but only for SnowSchema2S3 steps and numeric, date
     * or timestamp columns; any other step or type gets null, which callers must handle. value is
     * inserted as given: bare for numbers, quoted for dates, and for timestamps in the 'YYYY-MM-DD
     * HH24:MI:SS' layout that to_timestamp is told to parse.
     */
    public String getWatermarkExpression(BaseStep step, String value) {
        String watermarkExpression = null;
        if(step instanceof SnowSchema2S3)
        {
            if(isNumericType())
            {
                watermarkExpression = Helper.dQuoteStr(columnName) + " >= " + value;
            }
            else if(isDateType()) {
                watermarkExpression = Helper.dQuoteStr(columnName) + "::date >= '" + value +"'::date";
            }
            else if(isTimestampType())
            {
                // The format string has no fractional-second field, so both sides are compared at
                // whole-second precision.
                watermarkExpression = "CAST(to_char("+Helper.dQuoteStr(columnName) +",'YYYY-MM-DD HH24:MI:SS') AS TIMESTAMP_NTZ) >= CAST(to_timestamp('"+value+"','YYYY-MM-DD HH24:MI:SS') AS TIMESTAMP_NTZ)";
            }
        }
        return  watermarkExpression;
    }

    /**
     * Acts only for SnowSchema2S3 steps, and then sets the step's isEncoded flag to false whatever
     * this column's type; the flag belongs to the step, so it is false after this runs for any of
     * its columns.
     */
    public void updateUnLoadExpression(BaseStep step) {
        if(step instanceof SnowSchema2S3)
        {
            ((SnowSchema2S3) step).isEncoded = false;
            if (isVarcharType())
            {
                columnExpression = Helper.dQuoteStr(columnName);
            }
            else if(isNumericType())
            {
                columnExpression = Helper.dQuoteStr(columnName);
            }
            else if(isDateType())
            {
                columnExpression = Helper.dQuoteStr(columnName);
            }
            else if(isTimestampType())
            {
                // Timestamps pass through the format string and are cast back, which drops
                // fractional seconds; every other group, and unlisted codes, select the quoted
                // column. isExpression is left alone, so getUnloadSelectExpr sees this rewrite but
                // getExpression does not.
                columnExpression = "TO_VARCHAR("+Helper.dQuoteStr(columnName)+",'YYYY-MM-DD HH24:MI:SS')::TIMESTAMPNTZ";
            }
            else
            {
                columnExpression = Helper.dQuoteStr(columnName);
            }
        }
    }

    /**
     * Alias used by getUnloadSelectExpr; it comes from Helper and leaves columnName unchanged.
     */
    public String getAttributedColumnName() {
        return Helper.getProperAttributeNameLower(columnName);
    }

    /**
     * Type code reported for an unloaded column, matching updateUnLoadExpression. The string group
     * (BIT, BOOLEAN and TIME included) reports VARCHAR, numeric codes keep their own code, date
     * and timestamp report theirs, and anything else falls back to VARCHAR. The string check runs
     * first, so it wins for any code that is in two groups.
     */
    public int getAttributedDataTypeID() {
        if(isVarcharType()){return SQLTypes.VARCHAR;}
        if(isNumericType()){return sqlType;}
        if(isDateType()){return SQLTypes.DATE;}
        if(isTimestampType()){return SQLTypes.TIMESTAMP;}

        return SQLTypes.VARCHAR;
    }
}
