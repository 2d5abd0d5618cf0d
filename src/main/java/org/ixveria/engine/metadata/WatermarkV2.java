/*
 * Plans watermark-based incremental loads for one staged table: it compares the source maximum of
 * a watermark column or calculated expression with the target maximum and turns the result into
 * SQL filter text. initialize must run first. It records both connections, reads the column's JDBC
 * type from query metadata, and sets the empty-source and empty-target flags, the min and max
 * values and the ordered marker list that the other methods read. With data on both sides,
 * getDeltaMarker yields one predicate for rows above the target maximum. With an empty target,
 * getRefreshMarkers splits the source range into consecutive chunk predicates whose syntax follows
 * the source driver class name.
 */
package org.ixveria.engine.metadata;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class WatermarkV2 {

    public String     watermarkColumn;
    /**
     * Bounds of the range to load, kept as the text the database returned; they are parsed as
     * numbers only when a numeric range is split.
     */
    String            min_value                  = null;
    String            max_value                  = null;
    /**
     * Set by initialize when the source max comes back null or empty; both marker methods then
     * return nothing.
     */
    public boolean    is_source_empty            = false;
    /**
     * Set when the target max is empty, or when its query failed with anything but a connection
     * error; it selects the full-refresh path.
     */
    public boolean    is_target_empty            = false;
    /**
     * Ascending marker values. On the delta path its only entry is the target max; on the refresh
     * path each adjacent pair bounds one chunk.
     */
    List<String>      watermarkBucket            = new ArrayList<>();
    /**
     * JDBC type code of the watermark, read by initialize from the probe query; until then the
     * VARCHAR default sends every method to its text branch.
     */
    int               sqlType                    = SQLTypes.VARCHAR;
    OnstageRecordV2   record                     = null;
    /**
     * Filled by setMinMaxQuery once initialize knows the type.
     */
    String            sourceMinQuery             = "";
    String            sourceMaxQuery             = "";
    String            targetMaxQuery             = "";
    /**
     * Kept so that later calls can choose SQL syntax from the source driver class name.
     */
    JdbcConnection    sourceConnectionMetaOnly, targetConnectionMetaOnly;

    /**
     * Returns the calculated expression itself when the watermark column matches the calculated
     * alias, because a select-list alias is not visible inside min, max or a where clause;
     * otherwise returns the double-quoted column name.
     */
    private String getWMExpression() {
        if (! Helper.isNullOrEmptyStr(this.record.calculatedAlias) && Helper.match(this.watermarkColumn, this.record.calculatedAlias)) {
            return this.record.calculatedExpression;
        }
        else {
            return Helper.dQuoteStr(watermarkColumn);
        }
    }

    /**
     * Makes the same choice as getWMExpression but appends the alias, so the probe query in
     * initialize reports the column under the alias name.
     */
    private String getWMExpressionAlias() {
        if (! Helper.isNullOrEmptyStr(this.record.calculatedAlias) && Helper.match(this.watermarkColumn, this.record.calculatedAlias)) {
            return this.record.calculatedExpression + " AS " + Helper.dQuoteStr(this.record.calculatedAlias);
        }
        else {
            return Helper.dQuoteStr(watermarkColumn);
        }
    }

    /**
     * True when the failure, or one of its causes, is an SQL connection exception (SQLState class 08).
     */
    private static boolean isConnectionFailure(Throwable e) {
        // Walks the whole cause chain, so a connection error wrapped in another exception still
        // counts; a null SQLState becomes the text "null" and does not match.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLException && String.valueOf(((SQLException) t).getSQLState()).startsWith("08")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps only the YYYY-MM-DD part of a date or timestamp text.
     */
    private static String dayPart(String value) {
        // Null, and values of ten characters or fewer, come back unchanged; a timestamp with a
        // time part keeps only its first ten characters.
        return (value != null && value.length() > 10) ? value.substring(0, 10) : value;
    }

    /**
     * Prepares text for placing between single quotes: O'Neil becomes O''Neil. A null value
     * becomes the text "null".
     */
    private String escapeLiteral(String value) {
        String text = String.valueOf(value);
        // With no source connection recorded, the driver text is empty and only the quotes are
        // doubled.
        String driver = (sourceConnectionMetaOnly == null) ? "" : String.valueOf(sourceConnectionMetaOnly.jdbcClassName).toLowerCase();
        if (driver.contains("mariadb") || driver.contains("mysql")) {
            // MariaDB and MySQL treat a backslash as an escape inside string literals by default,
            // so it is doubled: a\b becomes a\\b.
            text = text.replace("\\", "\\\\");
        }
        return text.replace("'", "''");
    }

    /**
     * Returns the calculated column as an extra select-list item with a leading comma, ready to
     * append after other columns, or empty text when no calculated alias is set.
     */
    public String getAdditionalColumnsSeparated() {
        if (! Helper.isNullOrEmptyStr(this.record.calculatedAlias)) {
            return ", " + this.record.calculatedExpression + " AS " + Helper.dQuoteStr(this.record.calculatedAlias);
        }
        else {
            return "";
        }
    }

    /**
     * Builds the source min, source max and target max queries. The source side uses the watermark
     * expression with double-quoted names, and the target side quotes through record.quoteTarget;
     * the numeric branch and the other branch build identical text.
     */
    protected void setMinMaxQuery() {
        if (sqlType == SQLTypes.TINYINT
                || sqlType == SQLTypes.SMALLINT
                || sqlType == SQLTypes.INTEGER
                || sqlType == SQLTypes.BIGINT
                || sqlType == SQLTypes.FLOAT
                || sqlType == SQLTypes.REAL
                || sqlType == SQLTypes.DOUBLE
                || sqlType == SQLTypes.NUMERIC
                || sqlType == SQLTypes.DECIMAL) {
            sourceMinQuery = "select min(" + getWMExpression() + ") from " + Helper.dQuoteStr(record.sourceSchema) + "." + Helper.dQuoteStr(record.sourceTable);
            sourceMaxQuery = "select max(" + getWMExpression() + ") from " + Helper.dQuoteStr(record.sourceSchema) + "." + Helper.dQuoteStr(record.sourceTable);
            targetMaxQuery = "select max(" + record.quoteTarget(watermarkColumn) + ") from " + record.quoteTarget(record.targetSchema) + "." + record.quoteTarget(record.targetTable);
        }
        else {
            sourceMinQuery = "select min(" + getWMExpression() + ") from " + Helper.dQuoteStr(record.sourceSchema) + "." + Helper.dQuoteStr(record.sourceTable);
            sourceMaxQuery = "select max(" + getWMExpression() + ") from " + Helper.dQuoteStr(record.sourceSchema) + "." + Helper.dQuoteStr(record.sourceTable);
            targetMaxQuery = "select max(" + record.quoteTarget(watermarkColumn) + ") from " + record.quoteTarget(record.targetSchema) + "." + record.quoteTarget(record.targetTable);
        }
    }

    public WatermarkV2(OnstageRecordV2 record_in, String column_name) {
        record = record_in;
        watermarkColumn = column_name;
    }

    /**
     * Must run before any marker method. With a static filter it returns early, leaving both flags
     * false and the bucket empty, so getDeltaMarker returns empty text and getRefreshMarkers an
     * empty list. Parts and growth are only used on the full-refresh path.
     */
    public void initialize(BaseStep step, JdbcConnection source, JdbcConnection target, int parts, String growth) throws Exception {
        sourceConnectionMetaOnly = source;
        targetConnectionMetaOnly = target;
        if (! Helper.isNullOrEmptyStr(record.staticFilter)) {
            record.info("WatermarkV2 initialization not required for static filter conditions");
            return;
        }

        String target_max = "null";
        String source_max = "null";
        String source_min = "null";
        // The where 1=0 probe returns no rows but still exposes result-set metadata, so the column
        // type is learned without scanning the table.
        String typeQuery = "select " + getWMExpressionAlias() + " from " + Helper.dQuoteStr(record.sourceSchema) + "." + Helper.dQuoteStr(record.sourceTable) + " where 1=0";
        String typeStr = source.getOnstageIntegratorColumnNamesFromQuery(record.sourceCatalog, typeQuery).get(0);
        // The descriptor is pipe-separated and its second field holds the type code; a descriptor
        // with no second field throws here.
        sqlType = Integer.parseInt(typeStr.split("\\|")[1]);
        setMinMaxQuery();
        record.info("Running Source Max Query: " + sourceMaxQuery);
        try {
            // A failed source max aborts initialization; the stack trace is printed before the
            // exception is rethrown.
            source_max = source.getQueryTuple(record.sourceCatalog, sourceMaxQuery);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        // An empty source ends initialization with no bounds and no markers, so both marker
        // methods return nothing.
        if (Helper.isNullOrEmptyStr(source_max)) {
            is_source_empty = true;
            record.info("Source max value is empty for [" + watermarkColumn + "], this load will be SKIPPED with success status");
            return;
        }

        record.info("Running Target Max Query: " + targetMaxQuery);
        try {
            target_max = target.getQueryTuple(record.targetCatalog, targetMaxQuery);
        } catch (Exception e) {
            // Only SQLState class 08 failures propagate, so a lost connection is not taken for a
            // first load.
            if (isConnectionFailure(e)) {
                throw e;
            }
            // no target table yet (first load): an empty target
            target_max = null;
        }
        record.info("Target max value for column: " + watermarkColumn + ", value: " + target_max);

        if (Helper.isNullOrEmptyStr(target_max)) {
            is_target_empty = true;
        }

        // Delta path: the single bucket entry is the target max, which getDeltaMarker uses as an
        // exclusive lower bound.
        if (! is_target_empty && ! is_source_empty) {
            min_value = target_max;
            max_value = source_max;
            watermarkBucket.add(min_value);
        }

        if (is_target_empty && ! is_source_empty) {
            try {
                source_min = source.getQueryTuple(record.sourceCatalog, sourceMinQuery);
            } catch (Exception e) {}
            min_value = source_min;
            max_value = source_max;
            // Full-refresh path: splits the source range into chunk markers for getRefreshMarkers.
            initRefreshBucket(record, parts, growth);
        }

        record.info("WatermarkV2 interval for [" + watermarkColumn + "] is between [" + min_value + "] and [" + max_value + "]");
    }

    /**
     * Fills watermarkBucket with ascending lower markers for the full-refresh chunks. max_value is
     * not added here but by getRefreshMarkers. Numeric types are split arithmetically, DATE and
     * TIMESTAMP through a daily series from the database, and other types as numbers cast on the
     * source.
     */
    void initRefreshBucket(OnstageRecordV2 record, int parts_input, String growth) throws Exception {
        if (sqlType == SQLTypes.TINYINT
                || sqlType == SQLTypes.SMALLINT
                || sqlType == SQLTypes.INTEGER
                || sqlType == SQLTypes.BIGINT
                || sqlType == SQLTypes.FLOAT
                || sqlType == SQLTypes.REAL
                || sqlType == SQLTypes.DOUBLE
                || sqlType == SQLTypes.NUMERIC
                || sqlType == SQLTypes.DECIMAL) {

            int parts = parts_input;
            // For min 10, max 110 and 4 parts: diff is 100, interval 25, and the markers are 10,
            // 35, 60 and 85; getRefreshMarkers later adds 110 as the last upper bound.
            double start = Double.parseDouble(min_value);
            double end = Double.parseDouble(max_value);
            double diff = end - start;

            // A single value still needs two markers to form one chunk: for 7 the bucket holds 6
            // and 7, and the between covers 7. This path returns before deduplication.
            if (start == end) {
                watermarkBucket.add("" + ((long) start - 1));
                watermarkBucket.add("" + ((long) start));
                return;
            }

            // Keeps chunks at least one unit wide: min 0, max 3 and 8 parts gives parts 2,
            // interval 1 and markers 0 and 1. A diff of 1 gives parts 0; the division is in double
            // and does not throw, and the loop adds nothing, leaving only the floor of start.
            if(parts >= diff) {
                parts = ((int) diff) - 1;
            }

            // The interval is truncated to a whole number, so the remainder falls into the last
            // chunk: diff 10 over 3 parts gives steps of 3 and a last chunk 4 wide.
            long interval = (long) (diff / parts);
            long marker = 0;
            // Flooring a fractional minimum keeps it inside the first, inclusive chunk.
            watermarkBucket.add("" + ((long) Math.floor(start)));

            for(int i = 1; i < parts; i++) {
                marker = (long) (start + i * interval);
                watermarkBucket.add("" + marker);
            }
        }
        else if (sqlType == SQLTypes.DATE || sqlType == SQLTypes.TIMESTAMP) {
            // Lists every day from $START to $STOP with generate_series and numbers the rows. It
            // keeps row 1 plus every row whose number divides by count/parts, with a step of at
            // least 1. For 10 days and 3 parts the step is 3, so days 1, 3, 6 and 9 become
            // markers.
            String tsQuery = "with series as(select * from generate_series('$START'::timestamp, '$STOP', '1 day') as serval), series_row as(select row_number() over (order by serval)::bigint as id,count(1) over() as max_rows,greatest(count(1) over ()/$PARTS, 1) as chunk_id,serval from series), series_row_range as(select id,serval as marker from series_row where mod(id, chunk_id) = 0 or id = 1 order by 1) select * from series_row_range order by 1";
            // Single quotes in the bounds are doubled before substitution, since they land inside
            // quoted literals.
            String query = tsQuery.replace("$INDEX", growth).replace("$PARTS", "" + parts_input).replace("$START", min_value.replace("'", "''")).replace("$STOP", max_value.replace("'", "''"));

            //Check if min and max value are found to be same
            if(min_value.equals(max_value)) {
                // For equal bounds, a fixed early timestamp is placed ahead of min_value so that
                // one chunk still spans the single value; the series query below still runs and
                // adds its own rows.
                watermarkBucket.add("1970-01-01 00:00:00.000");
                watermarkBucket.add(min_value);
            }

            JdbcConnection abc = null;
            ResultSet      rs  = null;
            try {
                abc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
                rs  = abc.getResultSet(query);
                while (rs.next()) {
                    // Column 2 holds the kept day. Rows arrive ordered by id, so the markers stay
                    // ascending.
                    watermarkBucket.add(rs.getString(2));
                }
            }
            catch (Exception e)  {
                // If the series query fails, the whole range becomes a single chunk from min to
                // max.
                watermarkBucket.add(min_value);
                watermarkBucket.add(max_value);
            }
            finally {
                // Releases the connection and the result set on both success and failure.
                Helper.unlock(abc, rs);
            }

        }
        else {
            // Non-numeric, non-date types end up here and must still parse as numbers; otherwise
            // parseDouble throws. The range is read as numbers, as the chunks compare them: as
            // text, '1000' sorts below '200'.
            record.info("Calculating integer converted watermark values parts");
            String table = Helper.dQuoteStr(record.sourceSchema) + "." + Helper.dQuoteStr(record.sourceTable);
            // These overwrite the min_value and max_value set by initialize, so the max that
            // getRefreshMarkers appends matches the range split here.
            min_value = sourceConnectionMetaOnly.getQueryTuple(record.sourceCatalog, "select min(cast(" + getWMExpression() + " as numeric)) from " + table);
            max_value = sourceConnectionMetaOnly.getQueryTuple(record.sourceCatalog, "select max(cast(" + getWMExpression() + " as numeric)) from " + table);
            int parts = parts_input;
            double start = Double.parseDouble(min_value);
            double end = Double.parseDouble(max_value);
            double diff = end - start;

            if (start == end) {
                watermarkBucket.add("" + ((long) start - 1));
                watermarkBucket.add("" + ((long) start));
                return;
            }

            if(parts >= diff) {
                parts = ((int) diff) - 1;
            }

            long interval = (long) (diff / parts);
            long marker = 0;
            watermarkBucket.add("" + ((long) Math.floor(start)));

            for(int i = 1; i < parts; i++) {
                marker = (long) (start + i * interval);
                watermarkBucket.add("" + marker);
            }
        }

        // A repeated marker would yield a chunk such as > x and <= x that matches nothing; the
        // equal-value numeric paths return before reaching this.
        dedupeRefreshBucket();

    }

    /**
     * Keeps the first occurrence of each value, as Helper.valueExists judges it, in original
     * order; the bucket list itself is refilled rather than replaced.
     */
    void dedupeRefreshBucket() {
        List<String> copyBucket = new ArrayList<>();

        for (String str: watermarkBucket) if (!Helper.valueExists(copyBucket, str)) copyBucket.add(str);

        watermarkBucket.clear();
        for (String str: copyBucket) watermarkBucket.add(str);
        copyBucket.clear();
    }

    /**
     * Returns one predicate per chunk for a full refresh, or an empty list unless the target is
     * empty and the source is not. It appends max_value to the bucket only when absent, so
     * repeated calls do not add it twice. The first chunk uses between, inclusive at both ends;
     * later chunks use greater than the lower bound and at most the upper, so a row on a shared
     * boundary lands in exactly one chunk.
     */
    public List<String> getRefreshMarkers() {
        List<String> output = new ArrayList<>();

        if (is_target_empty && ! is_source_empty) {
            if (sqlType == SQLTypes.TINYINT
                    || sqlType == SQLTypes.SMALLINT
                    || sqlType == SQLTypes.INTEGER
                    || sqlType == SQLTypes.BIGINT
                    || sqlType == SQLTypes.FLOAT
                    || sqlType == SQLTypes.REAL
                    || sqlType == SQLTypes.DOUBLE
                    || sqlType == SQLTypes.NUMERIC
                    || sqlType == SQLTypes.DECIMAL) {

                if (! Helper.valueExists(watermarkBucket, max_value)) {
                    watermarkBucket.add(max_value);
                }

                for(int i=0; i < watermarkBucket.size() - 1; i++) {
                    if (i == 0) {
                        // Numeric bounds go in unquoted; the example markers give between 10 and
                        // 35, then > 35 and <= 60, up to > 85 and <= 110.
                        output.add(getWMExpression() + " between " + watermarkBucket.get(i) + " and " + watermarkBucket.get(i+1));
                    }
                    else {
                        output.add(getWMExpression() + " > " + watermarkBucket.get(i) + " and " + getWMExpression() + " <= " + watermarkBucket.get(i+1));
                    }
                }
            }
            else if (sqlType == SQLTypes.DATE) {

                if (! Helper.valueExists(watermarkBucket, max_value)) {
                    watermarkBucket.add(max_value);
                }

                for(int i=0; i < watermarkBucket.size() - 1; i++) {
                    if (i == 0) {
                        // SQL Server converts with style 120, MariaDB formats the value as day
                        // text, and other drivers use to_char. Outside SQL Server, the first lower
                        // bound is cut to its day part to match that text.
                        if (sourceConnectionMetaOnly.jdbcClassName.toLowerCase().trim().contains("sqlserver")) {
                            output.add("convert(datetime, " + getWMExpression() + ", 120) between '" + escapeLiteral(watermarkBucket.get(i)) + "' and '" + escapeLiteral(watermarkBucket.get(i+1)) + "'");
                        }
                        else if (sourceConnectionMetaOnly.jdbcClassName.toLowerCase().contains("mariadb")) {
                            output.add("date_format(" + getWMExpression() + ", '%Y-%m-%d') between '" + escapeLiteral(dayPart(watermarkBucket.get(i))) + "' and '" + escapeLiteral(watermarkBucket.get(i+1)) + "'");
                        }
                        else {
                            output.add("to_char(" + getWMExpression() + ", 'YYYY-MM-DD') between '" + escapeLiteral(dayPart(watermarkBucket.get(i))) + "' and '" + escapeLiteral(watermarkBucket.get(i+1)) + "'");
                        }
                    }
                    else {
                        if (sourceConnectionMetaOnly.jdbcClassName.toLowerCase().trim().contains("sqlserver")) {
                            output.add("convert(datetime, " + getWMExpression() + ", 120) > '" + escapeLiteral(watermarkBucket.get(i)) + "' and convert(datetime, " + getWMExpression() + ", 120) <= '" + escapeLiteral(watermarkBucket.get(i+1)) + "'");
                        }
                        else if (sourceConnectionMetaOnly.jdbcClassName.toLowerCase().contains("mariadb")) {
                            output.add("date_format(" + getWMExpression() + ", '%Y-%m-%d') > '" + escapeLiteral(watermarkBucket.get(i)) + "' and date_format(" + getWMExpression() + ", '%Y-%m-%d') <= '" + escapeLiteral(watermarkBucket.get(i+1)) + "'");
                        }
                        else {
                            output.add("to_char(" + getWMExpression() + ", 'YYYY-MM-DD') > '" + escapeLiteral(watermarkBucket.get(i)) + "' and to_char(" + getWMExpression() + ", 'YYYY-MM-DD') <= '" + escapeLiteral(watermarkBucket.get(i+1)) + "'");
                        }
                    }
                }
            }
            else if (sqlType == SQLTypes.TIMESTAMP) {

                if (! Helper.valueExists(watermarkBucket, max_value)) {
                    watermarkBucket.add(max_value);
                }

                for(int i=0; i < watermarkBucket.size() - 1; i++) {
                    if (i == 0) {
                        // The MariaDB, MySQL and to_char forms compare at seconds precision, while
                        // the bounds keep whatever text the bucket holds.
                        if (sourceConnectionMetaOnly.jdbcClassName.toLowerCase().trim().contains("sqlserver")) {
                            output.add("convert(datetime, " + getWMExpression() + ", 120) between '" + escapeLiteral(watermarkBucket.get(i)) + "' and '" + escapeLiteral(watermarkBucket.get(i+1)) + "'");
                        }
                        else if (sourceConnectionMetaOnly.jdbcClassName.toLowerCase().contains("mariadb") || sourceConnectionMetaOnly.jdbcClassName.toLowerCase().contains("mysql")) {
                            output.add("date_format(" + getWMExpression() + ", '%Y-%m-%d %H:%i:%S') between '" + escapeLiteral(watermarkBucket.get(i)) + "' and '" + escapeLiteral(watermarkBucket.get(i+1)) + "'");
                        }
                        else {
                            output.add("to_char(" + getWMExpression() + ", 'YYYY-MM-DD HH24:MI:SS') between '" + escapeLiteral(watermarkBucket.get(i)) + "' and '" + escapeLiteral(watermarkBucket.get(i+1)) + "'");
                        }
                    }
                    else {
                        if (sourceConnectionMetaOnly.jdbcClassName.toLowerCase().trim().contains("sqlserver")) {
                            output.add("convert(datetime, " + getWMExpression() + ", 120) > '" + escapeLiteral(watermarkBucket.get(i)) + "' and convert(datetime, " + getWMExpression() + ", 120) <= '" + escapeLiteral(watermarkBucket.get(i+1)) + "'");
                        }
                        else if (sourceConnectionMetaOnly.jdbcClassName.toLowerCase().contains("mariadb") || sourceConnectionMetaOnly.jdbcClassName.toLowerCase().contains("mysql")) {
                            output.add("date_format(" + getWMExpression() + ", '%Y-%m-%d %H:%i:%S') > '" + escapeLiteral(watermarkBucket.get(i)) + "' and date_format(" + getWMExpression() + ", '%Y-%m-%d %H:%i:%S') <= '" + escapeLiteral(watermarkBucket.get(i+1)) + "'");
                        }
                        else {
                            output.add("to_char(" + getWMExpression() + ", 'YYYY-MM-DD HH24:MI:SS') > '" + escapeLiteral(watermarkBucket.get(i)) + "' and to_char(" + getWMExpression() + ", 'YYYY-MM-DD HH24:MI:SS') <= '" + escapeLiteral(watermarkBucket.get(i+1)) + "'");
                        }
                    }
                }
            }
            else {

                if (! Helper.valueExists(watermarkBucket, max_value)) {
                    watermarkBucket.add(max_value);
                }

                // The text holds numbers, and the bounds are numbers, so both are compared as numbers.
                for(int i=0; i < watermarkBucket.size() - 1; i++) {
                    if (i == 0) {
                        output.add("cast(" + getWMExpression() + " as numeric) between '" + escapeLiteral(watermarkBucket.get(i)) + "' and '" + escapeLiteral(watermarkBucket.get(i+1)) + "'");
                    }
                    else {
                        output.add("cast(" + getWMExpression() + " as numeric) > '" + escapeLiteral(watermarkBucket.get(i)) + "' and cast(" + getWMExpression() + " as numeric) <= '" + escapeLiteral(watermarkBucket.get(i+1)) + "'");
                    }
                }

            }
        }
        return output;
    }

    /**
     * Returns the incremental predicate: rows whose watermark is strictly greater than the target
     * max, so rows equal to it are not loaded again. It returns empty text when either side is
     * empty or the bucket was never filled. Numeric types compare unquoted, and every other type
     * compares against a quoted, escaped literal in the driver's format.
     */
    public String getDeltaMarker() {
        if(! is_target_empty && ! is_source_empty && watermarkBucket.size() > 0) {
            if (sqlType == SQLTypes.TINYINT
                    || sqlType == SQLTypes.SMALLINT
                    || sqlType == SQLTypes.INTEGER
                    || sqlType == SQLTypes.BIGINT
                    || sqlType == SQLTypes.FLOAT
                    || sqlType == SQLTypes.REAL
                    || sqlType == SQLTypes.DOUBLE
                    || sqlType == SQLTypes.NUMERIC
                    || sqlType == SQLTypes.DECIMAL) {
                // With a target max of 85 this yields the expression followed by > 85.
                return getWMExpression() + " > " + watermarkBucket.get(0);
            }
            else if (sqlType == SQLTypes.DATE) {
                if (sourceConnectionMetaOnly.jdbcClassName.toLowerCase().trim().contains("sqlserver")) {
                    return "convert(datetime, " + getWMExpression() + ", 120) > '" + escapeLiteral(watermarkBucket.get(0)) + "'";
                }
                else if (sourceConnectionMetaOnly.jdbcClassName.toLowerCase().contains("mariadb") || sourceConnectionMetaOnly.jdbcClassName.toLowerCase().contains("mysql")) {
                    return "date_format(" + getWMExpression() + ", '%Y-%m-%d') > '" + escapeLiteral(watermarkBucket.get(0)) + "'";
                }
                else {
                    return "to_char(" + getWMExpression() + ", 'YYYY-MM-DD') > '" + escapeLiteral(watermarkBucket.get(0)) + "'";
                }
            }
            else if (sqlType == SQLTypes.TIMESTAMP) {
                if (sourceConnectionMetaOnly.jdbcClassName.toLowerCase().trim().contains("sqlserver")) {
                    return "convert(datetime, " + getWMExpression() + ", 120) > '" + escapeLiteral(watermarkBucket.get(0)) + "'";
                }
                else if (sourceConnectionMetaOnly.jdbcClassName.toLowerCase().contains("mariadb") || sourceConnectionMetaOnly.jdbcClassName.toLowerCase().contains("mysql")) {
                    return "date_format(" + getWMExpression() + ", '%Y-%m-%d %H:%i:%S') > '" + escapeLiteral(watermarkBucket.get(0)) + "'";
                }
                else {
                    return "to_char(" + getWMExpression() + ", 'YYYY-MM-DD HH24:MI:SS') > '" + escapeLiteral(watermarkBucket.get(0)) + "'";
                }
            }
            else {
                return getWMExpression() + " > '" + escapeLiteral(watermarkBucket.get(0)) + "'";
            }
        }
        else {
            return "";
        }
    }
}
