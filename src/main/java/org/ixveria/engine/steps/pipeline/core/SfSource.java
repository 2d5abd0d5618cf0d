package org.ixveria.engine.steps.pipeline.core;

import static org.ixveria.share.Helper.isNullOrEmptyStr;
import static org.ixveria.share.Helper.isTrue;
import static org.ixveria.share.Helper.match;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.ixveria.engine.core.parts.Job;
import org.ixveria.meta.connection.ConnectForce;
import org.ixveria.meta.connection.GeneralConnection;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Salesforce source step. Reads its delta, bulk and auto-partition settings from the step definition and can
 * replace the static partition list with date ranges discovered from the source itself.
 */
public class SfSource extends DataSource
{
    /** Selected columns, read from the step's selectedColumn elements (order-preserving). */
    public List<String> selectedColumns = new ArrayList<>();

    /** Schema-evolution flag read from the step definition. */
    public boolean schemaEvolve = false;

    /** Delta mode: the pull is bounded by a rolling window on deltaColumn. When on, auto-partitioning is skipped. */
    public boolean deltaMode = false;

    /** Delta rolling window in days; non-positive values fall back to 3. */
    public int deltaDays = 3;

    /** Delta watermark column. */
    public String deltaColumn = "SystemModstamp";

    /** Bulk API mode flag. */
    public boolean bulkMode = false;

    /** Bulk page knob: maximum records per result page; non-positive values fall back to 100000. */
    public int bulkPageMaxRecords = 100000;

    // ==================================================================================
    // AUTO-PARTITION
    // ==================================================================================

    /** When true, prepareSourcePartitions replaces the entries in 'sourcePartition' with date ranges on
        partitionDateColumn, discovered from Salesforce at runtime. Default false. */
    public boolean autoPartition = false;

    /** Partition grain: YEAR, WEEK, DAY or MONTH (any other value is treated as MONTH), or AUTO, which counts rows
        per calendar year and drills down to months and days only where a bucket exceeds targetRowsPerBucket. */
    public String partitionGrain = "MONTH";

    /** Column used to scope the partitions.
        Use an immutable field such as CreatedDate -- a mutable key can duplicate or drop rows edited mid-run. */
    public String partitionDateColumn = "CreatedDate";

    /** AUTO grain only: a year or month holding more rows than this is split into finer buckets.
        Non-positive values fall back to 100000. */
    public int targetRowsPerBucket = 100000;

    /** Partition ceiling: every partition is a separate Bulk job. */
    private static final int MAX_AUTO_PARTITIONS = 1000;

    /** SOQL DATETIME literal format, in UTC. */
    private static final DateTimeFormatter SOQL_DT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZoneUTC();

    public SfSource(String step_type,
                    int step_id,
                    String step_name,
                    Element step_element,
                    Job job_input)
    {
        super(step_type, step_id, step_name, step_element, job_input);
    }

    @Override
    public boolean initializeDerivative()
    {
        // Base initialization must succeed first. Its failure stops this step's settings from
        // being read.
        if (!super.initializeDerivative())
            return false;

        try
        {
            schemaEvolve = isTrue(getVarData(getValue("schemaEvolve", stepDetailElement)));

            deltaMode = isTrue(getVarData(getValue("deltaMode", stepDetailElement)));
            String dDays = getVarData(getValue("deltaDays", stepDetailElement));
            if (!isNullOrEmptyStr(dDays))
            {
                try
                {
                    deltaDays = Integer.parseInt(dDays.trim());
                }
                catch (Exception ex)
                {
                    // unparsable text keeps the current value
                }
            }
            // This also resets a parsed zero or negative value, not just a missing one.
            if (deltaDays <= 0) deltaDays = 3;
            String dCol = getVarData(getValue("deltaColumn", stepDetailElement));
            if (!isNullOrEmptyStr(dCol)) deltaColumn = dCol.trim();

            bulkMode = isTrue(getVarData(getValue("bulkMode", stepDetailElement)));
            String bpm = getVarData(getValue("bulkPageMaxRecords", stepDetailElement));
            if (!isNullOrEmptyStr(bpm))
            {
                try
                {
                    bulkPageMaxRecords = Integer.parseInt(bpm.trim());
                }
                catch (Exception ex)
                {
                    // unparsable text keeps the current value
                }
            }
            // A parsed zero or negative value also falls back to 100000.
            if (bulkPageMaxRecords <= 0) bulkPageMaxRecords = 100000;

            autoPartition = isTrue(getVarData(getValue("autoPartition", stepDetailElement)));
            String pGrain = getVarData(getValue("partitionGrain", stepDetailElement));
            // The grain is stored trimmed and upper-cased before it is compared with the grain
            // names.
            if (!isNullOrEmptyStr(pGrain)) partitionGrain = pGrain.trim().toUpperCase();
            String pDateCol = getVarData(getValue("partitionDateColumn", stepDetailElement));
            if (!isNullOrEmptyStr(pDateCol)) partitionDateColumn = pDateCol.trim();
            String tgt = getVarData(getValue("targetRowsPerBucket", stepDetailElement));
            if (!isNullOrEmptyStr(tgt))
            {
                try
                {
                    targetRowsPerBucket = Integer.parseInt(tgt.trim());
                }
                catch (Exception ex)
                {
                    // unparsable text keeps the current value
                }
            }
            // A non-positive target would force every non-empty year and month to split, so it
            // falls back to 100000.
            if (targetRowsPerBucket <= 0) targetRowsPerBucket = 100000;

            // Read the selected columns.
            selectedColumns.clear();
            NodeList selCols = stepDetailElement.getElementsByTagName("selectedColumn");
            // Columns keep document order, and blank entries after variable resolution are
            // skipped.
            for (int i = 0; i < selCols.getLength(); i++)
            {
                String cn = getVarData(selCols.item(i).getTextContent());
                if (!isNullOrEmptyStr(cn))
                    selectedColumns.add(cn.trim());
            }
        }
        catch (Exception e)
        {
            // Any failure while reading settings fails initialization. Fields already assigned
            // keep their new values.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // =========================================================================
    // AUTO-PARTITION
    // =========================================================================

    /**
     * Replaces the static entries of 'sourcePartition' with date ranges discovered at runtime.
     * <p>
     * Skipped when autoPartition is off, when delta mode is on (the rolling window already bounds the pull),
     * or when the connection is not Salesforce. When no rows or no ranges are found, the existing partition
     * list is left untouched.
     * <p>
     * Each range becomes one predicate: WHERE col >= X AND col < Y.
     */
    @Override
    protected void prepareSourcePartitions(GeneralConnection conn) throws Exception
    {
        if (!autoPartition) return;

        // Delta mode wins over autoPartition even when both are set. The connection type is not
        // checked in that case.
        if (deltaMode)
        {
            dbLogInfo("SFSOURCE auto-partition: SKIPPED -- delta mode is on, the rolling window already bounds the pull");
            return;
        }

        if (!(conn instanceof ConnectForce))
        {
            dbLogInfo("SFSOURCE auto-partition: SKIPPED -- source connection is not Salesforce");
            return;
        }

        // A mutable partition column can duplicate or drop rows; warn the designer.
        if (match(partitionDateColumn, deltaColumn))
        {
            dbLogInfo("SFSOURCE auto-partition: WARNING partition column [" + partitionDateColumn
                + "] is the delta column. A MUTABLE partition key can duplicate or drop rows edited mid-run -- " +
                "prefer an immutable field such as CreatedDate.");
        }

        List<String> ranges;
        // AUTO sizes the buckets from row counts. Every other grain uses fixed steps between the
        // min and max dates.
        if (match(partitionGrain, "AUTO"))
            ranges = buildAdaptiveRanges((ConnectForce) conn);
        else
        {
            DateTime[] bounds = ((ConnectForce) conn).getDateBounds(this, sourceTable, partitionDateColumn);

            // A null result means there are no rows to bound. Returning here keeps the configured
            // partitions instead of clearing them.
            if (bounds == null)
            {
                dbLogInfo("SFSOURCE auto-partition: no rows found for " + sourceTable + "." + partitionDateColumn
                    + "; leaving the existing partition list untouched");
                return;
            }
            // bounds[0] is taken as the minimum and bounds[1] as the maximum. Both are floored and
            // stepped in UTC.
            ranges = buildDateRanges(bounds[0], bounds[1]);
        }
        if (ranges.isEmpty())
        {
            dbLogInfo("SFSOURCE auto-partition: produced no ranges; leaving the existing partition list untouched");
            return;
        }

        // The list is cleared only after a complete, non-empty range list exists. Any earlier
        // return or exception leaves the static partitions in place.
        int priorCount = sourcePartition.size();
        sourcePartition.clear();
        sourcePartition.addAll(ranges);

        dbLogInfo("SFSOURCE auto-partition: replaced " + priorCount + " partition entry(ies) with "
            + ranges.size() + " " + partitionGrain + " bucket(s) on " + partitionDateColumn);

        for (int i = 0; i < ranges.size(); i++)
            dbLogInfo("SFSOURCE auto-partition:   [" + (i + 1) + "/" + ranges.size() + "] " + ranges.get(i));
    }

    /**
     * Adaptive partition builder (partition_grain = 'AUTO'): counts rows per calendar year, then drills down
     * to calendar months and calendar days only while a bucket still exceeds targetRowsPerBucket.
     */
    List<String> buildAdaptiveRanges(ConnectForce cf) throws Exception
    {
        List<String> out = new ArrayList<>();
        TreeMap<Integer, Long> years = cf.getDateHistogram(this, sourceTable, partitionDateColumn, "CALENDAR_YEAR", null);
        if (years.isEmpty())
        {
            dbLogInfo("SFSOURCE auto-partition[AUTO]: histogram returned no rows for " + sourceTable + "."
                + partitionDateColumn);
            return out;
        }

        // The total only feeds the log line and does not affect how buckets are chosen.
        long total = 0L;
        for (Long v : years.values())
            total += v;
        dbLogInfo("SFSOURCE auto-partition[AUTO]: source COUNT(queryAll) histogram total = " + total + " row(s) across "
            + years.size() + " year(s); target/bucket=" + targetRowsPerBucket);

        for (Map.Entry<Integer, Long> ye : years.entrySet())
        {
            int year = ye.getKey();
            long yc = ye.getValue();
            // Year starts are built in UTC to match the UTC SOQL literals. The end of each range
            // is exclusive.
            DateTime ys = new DateTime(year, 1, 1, 0, 0, DateTimeZone.UTC);
            DateTime yn = ys.plusYears(1);
            // A year at or below the target, including exactly equal, stays one bucket. Only a
            // strictly larger count triggers the month histogram query.
            if (yc <= targetRowsPerBucket)
            {
                addRange(out, ys, yn);
                continue;
            }

            TreeMap<Integer, Long> months = cf.getDateHistogram(this, sourceTable, partitionDateColumn, "CALENDAR_MONTH",
                "WHERE " + partitionDateColumn + " >= " + SOQL_DT.print(ys)
                    + " AND " + partitionDateColumn + " < " + SOQL_DT.print(yn));
            dbLogInfo("SFSOURCE auto-partition[AUTO]: " + year + " has " + yc
                + " row(s) (> target) -> splitting to months");

            // Ranges are built only for months the histogram returned. A month with no rows at
            // histogram time gets no range, so rows landing there later are not covered by any
            // partition.
            for (Map.Entry<Integer, Long> me : months.entrySet())
            {
                int month = me.getKey();
                long mc = me.getValue();
                DateTime ms = new DateTime(year, month, 1, 0, 0, DateTimeZone.UTC);
                DateTime mn = ms.plusMonths(1);
                if (mc <= targetRowsPerBucket)
                {
                    addRange(out, ms, mn);
                    continue;
                }

                TreeMap<Integer, Long> days = cf.getDateHistogram(this, sourceTable, partitionDateColumn, "DAY_IN_MONTH",
                    "WHERE " + partitionDateColumn + " >= " + SOQL_DT.print(ms)
                        + " AND " + partitionDateColumn + " < " + SOQL_DT.print(mn));
                dbLogInfo("SFSOURCE auto-partition[AUTO]: " + year + "-" + month + " has " + mc
                    + " row(s) (> target) -> splitting to days");

                // Only days present in the day histogram get a range. Empty days leave gaps
                // between ranges, and each kept day is the half-open span [day, day+1).
                for (Map.Entry<Integer, Long> de : days.entrySet())
                {
                    // The histogram key is used directly as the day of the month. The year and
                    // month come from the enclosing loops, so the date stays inside the month
                    // being split.
                    DateTime ds = new DateTime(year, month, de.getKey(), 0, 0, DateTimeZone.UTC);
                    addRange(out, ds, ds.plusDays(1));
                }
            }
        }

        return out;
    }

    // ---- low-level builders ----

    private void addRange(List<String> out, DateTime start, DateTime end) throws Exception
    {
        out.add("WHERE " + partitionDateColumn + " >= " + SOQL_DT.print(start)
            + " AND " + partitionDateColumn + " < " + SOQL_DT.print(end));
        // This is the same ceiling as in buildDateRanges, counted across all levels of the
        // adaptive split. It throws part-way through the build, before the caller touches
        // sourcePartition.
        if (out.size() > MAX_AUTO_PARTITIONS)
            throw new Exception("SFSOURCE auto-partition: more than " + MAX_AUTO_PARTITIONS
                + " buckets (each a separate Bulk job). Raise targetRowsPerBucket.");
    }

    /**
     * Builds one half-open [cursor, next) range per grain bucket, from the grain-floored minimum through the
     * bucket containing the maximum.
     */
    List<String> buildDateRanges(DateTime minUtc, DateTime maxUtc) throws Exception
    {
        List<String> out = new ArrayList<>();
        DateTime cursor = floorToGrain(minUtc);

        // The loop runs while the cursor is at or before the maximum, so the bucket that contains
        // the maximum is always emitted. With MONTH, a min of 2020-01-15 and a max of 2020-03-02
        // give the buckets Jan, Feb and Mar, which is three ranges.
        while (!cursor.isAfter(maxUtc))
        {
            DateTime next = addGrain(cursor);

            // A grain step that does not move the cursor forward would loop forever, so it is
            // rejected here rather than left to the partition ceiling.
            if (!next.isAfter(cursor))
                throw new Exception("SFSOURCE auto-partition: grain [" + partitionGrain + "] did not advance the cursor");

            out.add("WHERE " + partitionDateColumn + " >= " + SOQL_DT.print(cursor)
                + " AND " + partitionDateColumn + " < " + SOQL_DT.print(next));

            // The size is checked after the add, so exactly 1000 ranges pass and the 1001st
            // throws. Nothing has been written to sourcePartition yet, so the existing list
            // survives the exception.
            if (out.size() > MAX_AUTO_PARTITIONS)
                throw new Exception("SFSOURCE auto-partition: span ["
                    + SOQL_DT.print(minUtc) + " .. " + SOQL_DT.print(maxUtc) + "] at grain ["
                    + partitionGrain + "] yields more than " + MAX_AUTO_PARTITIONS
                    + " buckets (each is a separate Bulk job). Use a coarser grain.");

            cursor = next;
        }

        return out;
    }

    private DateTime floorToGrain(DateTime t)
    {
        // Flooring is done in UTC so the bucket edges match the UTC literals that SOQL_DT prints.
        // Flooring in another zone would shift the edges by the zone offset.
        DateTime u = t.withZone(DateTimeZone.UTC);
        if (match(partitionGrain, "YEAR"))
            return u.withMonthOfYear(1).withDayOfMonth(1).withTimeAtStartOfDay();
        if (match(partitionGrain, "WEEK"))
            return u.withDayOfWeek(DateTimeConstants.MONDAY).withTimeAtStartOfDay();
        if (match(partitionGrain, "DAY"))
            return u.withTimeAtStartOfDay();
        // Any grain other than YEAR, WEEK or DAY floors to a month. addGrain uses the same
        // fallback, so floor and step always agree.
        return u.withDayOfMonth(1).withTimeAtStartOfDay(); // MONTH
    }

    private DateTime addGrain(DateTime t)
    {
        if (match(partitionGrain, "YEAR"))
            return t.plusYears(1);
        if (match(partitionGrain, "WEEK"))
            return t.plusWeeks(1);
        if (match(partitionGrain, "DAY"))
            return t.plusDays(1);
        // This is the MONTH step and the fallback for unknown grains, matching floorToGrain.
        return t.plusMonths(1);
    }
}
