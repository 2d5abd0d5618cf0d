/*
 * Builds the filter conditions for one record's incremental load from a "/"-separated list of
 * watermark columns, with one WatermarkV2 per column. The constructor creates the watermarks, and
 * initialize must run before getAllConditions so each watermark has its range and the refresh flag
 * is settled. If any column's target is empty, the whole record switches to a refresh. The
 * conditions are then a static filter if one is set, the first watermark's refresh ranges, or all
 * delta markers joined with OR.
 */
package org.ixveria.engine.metadata;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;

public class WatermarkContainerV2 {
    String minValue = "";
    String maxValue = "";
    public boolean is_refresh = false;

    public List<WatermarkV2> watermarks = new ArrayList<>();
    OnstageRecordV2 record = null;

    public WatermarkContainerV2(String watermarks_str, OnstageRecordV2 record_in) {
        record = record_in;

        // Each piece becomes one watermark column, so "id/updated_at" yields two; String.split
        // drops trailing empty pieces.
        String[] separate = watermarks_str.split("/");

        for (String str : separate) {
            WatermarkV2 wm = new WatermarkV2(record, str);
            watermarks.add(wm);
        }
    }

    public void initialize(BaseStep step, JdbcConnection source, JdbcConnection target, int parts, String growth) throws Exception {
        step.dbLogInfo("Calculating watermarks for source type: " + source.jdbcClassName + " --> target type: " + target.jdbcClassName);
        for (WatermarkV2 wm : watermarks) {
            wm.initialize(step, source, target, parts, growth);
            if (wm.is_target_empty)
                is_refresh = true;
        }
        // A full refresh is driven by the first watermark only
        if (is_refresh && watermarks.size() >= 2) {
            WatermarkV2 wm = watermarks.get(0);
            watermarks.clear();
            watermarks.add(wm);
        }
    }

    public String getCalculatedColumns() {
        if (watermarks.size() == 0)
            return "";

        String output = "";
        for (WatermarkV2 wm : watermarks) {
            output += wm.getAdditionalColumnsSeparated();
        }
        return output;
    }

    public List<String> getAllConditions() {
        List<String> conditions = new ArrayList<>();

        // A static filter replaces every watermark condition.
        if (!Helper.isNullOrEmptyStr(record.staticFilter)){
            conditions.add(record.staticFilter);
            return conditions;
        }

        if (is_refresh) {
            return watermarks.get(0).getRefreshMarkers();
        }

        // Joins the non-empty delta markers, so "a > 5" and "b > 9" become "a > 5 or b > 9".
        String str = "";
        for (WatermarkV2 wm : watermarks) {
            if (wm.getDeltaMarker().length() > 0) {
                if (str.length() > 0) {
                    str += " or " + wm.getDeltaMarker();
                } else
                    str = wm.getDeltaMarker();
            }
        }
        if (!Helper.valueExists(conditions, str))
            conditions.add(str);
        return conditions;
    }

    void printWatermarks(OnstageRecordV2 record) {
        for (String s:getAllConditions())
            record.info("Watermark: " + s);
    }

    /**
     * Returns true for an empty list; otherwise false as soon as one watermark's min and max
     * differ under Helper.match.
     */
    public boolean isWatermarkSame() {
        boolean result = true;
        for (WatermarkV2 wm : watermarks) {
            if (!Helper.match(wm.min_value, wm.max_value))
                return false;
        }
        return result;
    }

}
