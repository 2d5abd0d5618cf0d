/*
 * Works out the load window for one source column whose rows go to a Spark Parquet target, and
 * turns it into SQL filter text for the source. initialize reads the column's SQL type and the
 * source max. It then reads the last loaded value, from the target Parquet max on import or from a
 * stored profile row on export. With a previous value it keeps a single lower bound for a delta
 * load; with none it fetches the source min and splits min..max into ordered split points for a
 * first load. initialize must run first, because getRefreshMarkers and getDeltaMarker read the
 * type, the two empty flags, the bucket and the source connection it sets.
 */
package org.ixveria.engine.metadata;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.meta.connection.SparkEngine;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class WatermarkSpark {

    public String columnName;
    String min_value = null;
    String max_value = null;

    public boolean is_source_empty = false;
    public boolean is_target_empty = false;

    /**
     * In delta mode this holds only the last loaded value; in refresh mode it holds the ascending
     * split points, deduplicated.
     */
    List<String> watermarkBucket = new ArrayList<>();
    /**
     * The VARCHAR default matches neither the numeric nor the date branches, so such columns
     * produce no markers at all.
     */
    int sqlType = SQLTypes.VARCHAR;

    OnstageRecordSpark record = null;

    JdbcConnection sourceConnectionMetaOnly;

    public WatermarkSpark(OnstageRecordSpark record_in, String column_name) {
        record = record_in;
        columnName = column_name;
    }

    /**
     * These stay "none" on import; only the export path sets them, to the stored value and to the
     * source max.
     */
    public String CURRENT_WATERMARK = "none";
    public String NEXT_WATERMARK = "none";

    public void initialize(BaseStep step, JdbcConnection source, SparkEngine target, int parts, String growth) throws Exception {
        sourceConnectionMetaOnly = source;
        // Returning here leaves both empty flags false and the bucket empty, so getDeltaMarker
        // returns "" and getRefreshMarkers returns nothing.
        if (!Helper.isNullOrEmptyStr(record.staticFilter)) {
            record.info("Watermark initialization not required for static filter conditions");
            return;
        }

        String target_max = "null";
        String source_max = "null";
        String source_min = "null";

        // The column type is read from the metadata of an empty result set ("name|type")
        String typeQuery = "select " + Helper.dQuoteStr(columnName) + " from " + Helper.dQuoteStr(record.sourceSchema) + "." + Helper.dQuoteStr(record.sourceTable) + " where 1=0";
        String typeStr = source.getOnstageIntegratorColumnNamesFromQuery(record.sourceCatalog, typeQuery).get(0);
        // The type code is the part after "|", so "id|4" gives 4.
        sqlType = Integer.parseInt(typeStr.split("\\|")[1]);

        String sourceMinQuery = "select min(" + Helper.dQuoteStr(columnName) + ") from " + Helper.dQuoteStr(record.sourceSchema) + "." + Helper.dQuoteStr(record.sourceTable);
        String sourceMaxQuery = "select max(" + Helper.dQuoteStr(columnName) + ") from " + Helper.dQuoteStr(record.sourceSchema) + "." + Helper.dQuoteStr(record.sourceTable);
        String targetMaxQuery = "select max(" + record.quoteTarget(columnName) + ") from parquet.`$path`";

        if (sqlType == SQLTypes.TINYINT
                || sqlType == SQLTypes.SMALLINT
                || sqlType == SQLTypes.INTEGER
                || sqlType == SQLTypes.BIGINT
                || sqlType == SQLTypes.FLOAT
                || sqlType == SQLTypes.REAL
                || sqlType == SQLTypes.DOUBLE
                || sqlType == SQLTypes.NUMERIC
                || sqlType == SQLTypes.DECIMAL) {

            sourceMinQuery = "select min(" + Helper.dQuoteStr(columnName) + ") from " + Helper.dQuoteStr(record.sourceSchema) + "." + Helper.dQuoteStr(record.sourceTable);
            sourceMaxQuery = "select max(" + Helper.dQuoteStr(columnName) + ") from " + Helper.dQuoteStr(record.sourceSchema) + "." + Helper.dQuoteStr(record.sourceTable);
            targetMaxQuery = "select max(" + record.quoteTarget(columnName) + ") from parquet.`$path`";
        }
        // Dates are compared as 'YYYY-MM-DD HH24:MI:SS' text on non-SQL Server sources, and the
        // Parquet max is formatted the same way, so the target max can be used directly as the
        // lower bound in the source filter.
        if (sqlType == SQLTypes.DATE || sqlType == SQLTypes.TIMESTAMP) {
            if (sourceConnectionMetaOnly.jdbcClassName.toLowerCase().trim().contains("sqlserver")) {
                sourceMinQuery = "select min(convert(datetime, " + Helper.dQuoteStr(columnName) + ", 120)) from " + Helper.dQuoteStr(record.sourceSchema) + "." + Helper.dQuoteStr(record.sourceTable);
                sourceMaxQuery = "select max(convert(datetime, " + Helper.dQuoteStr(columnName) + ", 120)) from " + Helper.dQuoteStr(record.sourceSchema) + "." + Helper.dQuoteStr(record.sourceTable);
            } else {
                sourceMinQuery = "select min(to_char(" + Helper.dQuoteStr(columnName) + ", 'YYYY-MM-DD HH24:MI:SS')) from " + Helper.dQuoteStr(record.sourceSchema) + "." + Helper.dQuoteStr(record.sourceTable);
                sourceMaxQuery = "select max(to_char(" + Helper.dQuoteStr(columnName) + ", 'YYYY-MM-DD HH24:MI:SS')) from " + Helper.dQuoteStr(record.sourceSchema) + "." + Helper.dQuoteStr(record.sourceTable);
            }
            targetMaxQuery = "select max(date_format(" + record.quoteTarget(columnName) + ", 'yyyy-MM-dd HH:mm:ss')) from parquet.`$path`";
        }
        record.info("Running Source Max Query: " + sourceMaxQuery);
        try {
            // A failing max query is passed on to the caller, so only a real empty result skips
            // the load.
            source_max = source.getQueryTuple(record.sourceCatalog, sourceMaxQuery);
        } catch (Exception e) {
            throw e;
        }

        // An empty source max marks the column empty and stops here, so no bucket is built and
        // neither marker method produces a condition.
        if (Helper.isNullOrEmptyStr(source_max)) {
            is_source_empty = true;
            record.info("Source max value is empty for [" + columnName + "], this load will be SKIPPED with success status");
            return;
        }
        if (!record.step.isExport) {
            try {
                Dataset<Row> df = target.getParquetFileDataFrame(targetMaxQuery, record.targetObject);
                String tupleValue = null;

                // A null max makes r.get(0).toString() throw, and the catch below turns that into
                // an empty target too.
                for (Row r : df.limit(1).collectAsList()) {
                    tupleValue = r.get(0).toString();
                }

                target_max = tupleValue;

            } catch (Exception e) {
                // no Parquet at the target yet (first load) or no max: an empty target
                target_max = null;
            }

            if (Helper.isNullOrEmptyStr(target_max)) {
                is_target_empty = true;
            }

            // Delta load: the bucket's only entry is the target max, which getDeltaMarker uses as
            // a strict lower bound.
            if (!is_target_empty && !is_source_empty) {
                min_value = target_max;
                max_value = source_max;

                watermarkBucket.add(min_value);
            }

            // First load: if the min query fails, the catch leaves source_min as it was and the
            // split still runs.
            if (is_target_empty && !is_source_empty) {
                try {
                    source_min = source.getQueryTuple(record.sourceCatalog, sourceMinQuery);
                } catch (Exception e) {
                }

                min_value = source_min;
                max_value = source_max;

                initRefreshBucket(record, parts, growth);
            }
            record.info("Watermark interval for [" + columnName + "] is between [" + min_value + "] and [" + max_value + "]");
        } else {
            // Export keeps its last watermark in a table keyed by profile name; quotes in the name
            // are doubled before it goes into the literal.
            target_max = PG.getTuple("select wm_value from public.pipe_schema2s3 where profile_name='" + escapeLiteral(record.profileName) + "'");

            if (Helper.isNullOrEmptyStr(target_max)) {
                is_target_empty = true;
            } else {
                CURRENT_WATERMARK = target_max;
            }

            if (!is_target_empty && !is_source_empty) {
                min_value = target_max;
                max_value = source_max;

                watermarkBucket.add(min_value);
            }

            if (is_target_empty && !is_source_empty) {
                try {
                    source_min = source.getQueryTuple(record.sourceCatalog, sourceMinQuery);
                } catch (Exception e) {
                }

                min_value = source_min;
                max_value = source_max;

                initRefreshBucket(record, parts, growth);
            }
            record.info("Watermark interval for [" + columnName + "] is between [" + min_value + "] and [" + max_value + "]");
            // Recorded so the caller can store the new high point after the export.
            NEXT_WATERMARK = max_value;
        }
    }

    /**
     * Fills the bucket with split points from min_value up to, but not including, max_value;
     * getRefreshMarkers appends the max later.
     */
    void initRefreshBucket(OnstageRecordSpark record, int parts_input, String growth) {
        if (sqlType == SQLTypes.TINYINT
                || sqlType == SQLTypes.SMALLINT
                || sqlType == SQLTypes.INTEGER
                || sqlType == SQLTypes.BIGINT
                || sqlType == SQLTypes.FLOAT
                || sqlType == SQLTypes.REAL
                || sqlType == SQLTypes.DOUBLE
                || sqlType == SQLTypes.NUMERIC
                || sqlType == SQLTypes.DECIMAL
        ) {
            int parts = parts_input;
            double start = Double.parseDouble(min_value);
            double end = Double.parseDouble(max_value);

            double diff = end - start;

            // Equal bounds give the points start-1 and start, e.g. 7 gives 6 and 7, which later
            // becomes "between 6 and 7".
            if (start == end) {
                watermarkBucket.add("" + ((long) start - 1));
                watermarkBucket.add("" + (long) start);
                return;
            }

            // Caps the part count below the span, e.g. min 0, max 3, parts 10 gives parts 2,
            // interval 1 and points 0 and 1, so the ranges become 0..1 and 1..3.
            if (parts >= diff)
                parts = ((int) diff) - 1;

            // Example: min 0, max 100, parts 4 gives interval 25 and points 0, 25, 50 and 75.
            long interval = ((long) (diff / parts));

            long marker = 0;

            watermarkBucket.add("" + (long) Math.floor(start));
            for (int i = 1; i < parts; i++) {
                marker = (long) (start + i * interval);
                watermarkBucket.add("" + marker);
            }
        } else {
            if (sqlType == SQLTypes.DATE || sqlType == SQLTypes.TIMESTAMP) {
                // Splits the daily series between start and stop into roughly $PARTS chunks
                String tsQuery = "with series as(select * from generate_series('$START'::timestamp, '$STOP', '1 day') as serval), series_row as(select row_number() over (order by serval)::bigint as id,count(1) over() as max_rows,greatest(count(1) over ()/$PARTS, 1) as chunk_id,serval from series), series_row_range as(select id,serval as marker from series_row where mod(id, chunk_id) = 0 or id = 1 order by 1) select * from series_row_range order by 1";
                String query = tsQuery.replace("$INDEX", growth)
                        .replace("$PARTS", "" + parts_input)
                        .replace("$START", escapeLiteral(min_value))
                        .replace("$STOP", escapeLiteral(max_value));

                // For a single-instant range, the epoch point makes the first range start below
                // min_value. The query also returns min_value, and dedupeRefreshBucket removes
                // that repeat.
                if (min_value.equals(max_value)) {
                    watermarkBucket.add("1970-01-01 00:00:00.000");
                    watermarkBucket.add(min_value);
                }

                JdbcConnection abc = null;
                ResultSet rs = null;
                try {
                    abc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
                    rs = abc.getResultSet(query);

                    while (rs.next()) {
                        // Column 2 is the marker timestamp from series_row_range.
                        watermarkBucket.add(rs.getString(2));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the query fails, the bucket falls back to the whole range as a single
                    // span.
                    watermarkBucket.add(min_value);
                    watermarkBucket.add(max_value);
                } finally {
                    // Releases the borrowed connection and result set whether or not the query
                    // succeeded.
                    Helper.unlock(abc, rs);
                }
            }
        }

        // Removes repeats such as min_value added twice in the equal-bounds date case.
        dedupeRefreshBucket();
    }

    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Keeps the first occurrence of each value in its original order, so the split points stay
     * ascending.
     */
    void dedupeRefreshBucket() {
        List<String> copyBucket = new ArrayList<String>();
        for (String str : watermarkBucket) {
            if (!Helper.valueExists(copyBucket, str))
                copyBucket.add(str);
        }

        watermarkBucket.clear();
        for (String str : copyBucket) {
            watermarkBucket.add(str);
        }
        copyBucket.clear();

    }

    public List<String> getRefreshMarkers() {
        List<String> output = new ArrayList<>();

        // Only a first load with source rows gets ranges; in any other state the list is empty.
        if (is_target_empty && !is_source_empty) {
            if (sqlType == SQLTypes.TINYINT
                    || sqlType == SQLTypes.SMALLINT
                    || sqlType == SQLTypes.INTEGER
                    || sqlType == SQLTypes.BIGINT
                    || sqlType == SQLTypes.FLOAT
                    || sqlType == SQLTypes.REAL
                    || sqlType == SQLTypes.DOUBLE
                    || sqlType == SQLTypes.NUMERIC
                    || sqlType == SQLTypes.DECIMAL
            ) {
                // Appending the max closes the last range. Adjacent points become ranges whose
                // first one includes both ends and whose later ones exclude the lower end, so a
                // row on a boundary falls into one range only. For example, 0, 25 and 100 give
                // "between 0 and 25" and "> 25 and <= 100".
                if (!Helper.valueExists(watermarkBucket, max_value))
                    watermarkBucket.add(max_value);
                for (int i = 0; i < watermarkBucket.size() - 1; i++) {
                    if (i == 0)
                        output.add(Helper.dQuoteStr(columnName) + " between " + watermarkBucket.get(i) + " and " + watermarkBucket.get(i + 1));
                    else
                        output.add(Helper.dQuoteStr(columnName) + " > " + watermarkBucket.get(i) + " and " + Helper.dQuoteStr(columnName) + " <= " + watermarkBucket.get(i + 1));
                }
            } else if (sqlType == SQLTypes.DATE || sqlType == SQLTypes.TIMESTAMP) {
                if (!Helper.valueExists(watermarkBucket, max_value))
                    watermarkBucket.add(max_value);
                for (int i = 0; i < watermarkBucket.size() - 1; i++) {
                    if (i == 0) {
                        if (sourceConnectionMetaOnly.jdbcClassName.toLowerCase().trim().contains("sqlserver"))
                            output.add("convert(datetime, " + Helper.dQuoteStr(columnName) + ", 120) between '" + escapeLiteral(watermarkBucket.get(i)) + "' and '" + escapeLiteral(watermarkBucket.get(i + 1)) + "'");
                        else
                            output.add("to_char(" + Helper.dQuoteStr(columnName) + ", 'YYYY-MM-DD HH24:MI:SS') between '" + escapeLiteral(watermarkBucket.get(i)) + "' and '" + escapeLiteral(watermarkBucket.get(i + 1)) + "'");
                    } else {
                        if (sourceConnectionMetaOnly.jdbcClassName.toLowerCase().trim().contains("sqlserver"))
                            output.add("convert(datetime, " + Helper.dQuoteStr(columnName) + ", 120) > '" + escapeLiteral(watermarkBucket.get(i)) + "' and convert(datetime, " + Helper.dQuoteStr(columnName) + ", 120) <= '" + escapeLiteral(watermarkBucket.get(i + 1)) + "'");
                        else
                            output.add("to_char(" + Helper.dQuoteStr(columnName) + ", 'YYYY-MM-DD HH24:MI:SS') > '" + escapeLiteral(watermarkBucket.get(i)) + "' and to_char(" + Helper.dQuoteStr(columnName) + ", 'YYYY-MM-DD HH24:MI:SS') <= '" + escapeLiteral(watermarkBucket.get(i + 1)) + "'");
                    }
                }
            }
        }
        return output;
    }

    /**
     * Builds one strict "greater than" filter, taken from the bucket's first entry on import and
     * from CURRENT_WATERMARK on export. It returns "" when there was no previous value, the source
     * is empty, or the type is neither numeric nor date, and the container's OR join skips "".
     */
    public String getDeltaMarker() {
        if (!record.step.isExport) {
            if (!is_target_empty && !is_source_empty && watermarkBucket.size() > 0) {
                if (sqlType == SQLTypes.TINYINT
                        || sqlType == SQLTypes.SMALLINT
                        || sqlType == SQLTypes.INTEGER
                        || sqlType == SQLTypes.BIGINT
                        || sqlType == SQLTypes.FLOAT
                        || sqlType == SQLTypes.REAL
                        || sqlType == SQLTypes.DOUBLE
                        || sqlType == SQLTypes.NUMERIC
                        || sqlType == SQLTypes.DECIMAL
                ) {
                    // Numeric values are written without quotes; date values are quoted with their
                    // single quotes doubled.
                    return Helper.dQuoteStr(columnName) + " > " + watermarkBucket.get(0);
                } else if (sqlType == SQLTypes.DATE || sqlType == SQLTypes.TIMESTAMP) {
                    if (sourceConnectionMetaOnly.jdbcClassName.toLowerCase().trim().contains("sqlserver"))
                        return "convert(datetime, " + Helper.dQuoteStr(columnName) + ", 120) > '" + escapeLiteral(watermarkBucket.get(0)) + "'";
                    else
                        return "to_char(" + Helper.dQuoteStr(columnName) + ", 'YYYY-MM-DD HH24:MI:SS') > '" + escapeLiteral(watermarkBucket.get(0)) + "'";
                }
            }

            return "";
        } else {
            if (!is_target_empty && !is_source_empty && watermarkBucket.size() > 0) {
                if (sqlType == SQLTypes.TINYINT
                        || sqlType == SQLTypes.SMALLINT
                        || sqlType == SQLTypes.INTEGER
                        || sqlType == SQLTypes.BIGINT
                        || sqlType == SQLTypes.FLOAT
                        || sqlType == SQLTypes.REAL
                        || sqlType == SQLTypes.DOUBLE
                        || sqlType == SQLTypes.NUMERIC
                        || sqlType == SQLTypes.DECIMAL
                ) {
                    return Helper.dQuoteStr(columnName) + " > " + CURRENT_WATERMARK;
                } else if (sqlType == SQLTypes.DATE || sqlType == SQLTypes.TIMESTAMP) {
                    if (sourceConnectionMetaOnly.jdbcClassName.toLowerCase().trim().contains("sqlserver"))
                        return "convert(datetime, " + Helper.dQuoteStr(columnName) + ", 120) > '" + escapeLiteral(CURRENT_WATERMARK) + "'";
                    else
                        return "to_char(" + Helper.dQuoteStr(columnName) + ", 'YYYY-MM-DD HH24:MI:SS') > '" + escapeLiteral(CURRENT_WATERMARK) + "'";
                }
            }

            return "";
        }
    }
}
