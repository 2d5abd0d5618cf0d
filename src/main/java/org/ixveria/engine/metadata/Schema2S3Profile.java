/*
 * Carries settings for one profile: the owning step, profile name, database, object path and
 * watermark column, all set by the constructor. The other fields keep their initial values:
 * SELECT_STATEMENT and additionalExpression start empty, highWatermark starts as 'none',
 * EXPORT_DATE starts at a fixed value, and columns starts as an empty list. No code in this class
 * changes them.
 */
package org.ixveria.engine.metadata;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.engine.core.parts.BaseStep;

public class Schema2S3Profile {
    public String profileName;
    public String objectPath;
    public String database = "default";
    public String watermarkColumn = "none";
    BaseStep step = null;
    List<Column> columns = new ArrayList<Column>();
    public String SELECT_STATEMENT = "";
    String currentWatermark = "";
    public String highWatermark = "none";

    public String EXPORT_DATE = "2022-01-01";

    public Schema2S3Profile(BaseStep step_in, String profile_name, String database_in, String object_path, String wm_field_name) {
        this.step = step_in;
        this.profileName = profile_name;
        this.database = database_in;
        this.objectPath = object_path;
        this.watermarkColumn = wm_field_name;
    }

    String additionalExpression = "";

}
