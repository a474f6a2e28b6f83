/*
 * Holds the minimum query lengths that geocoding suggestion tasks require, either per task type or
 * per task type and tag type. The two-argument getMinQueryLength picks a fixed length by task. The
 * three-argument one first looks up the tag type in a per-task map and falls back to a per-task
 * default. Any other task type gets DEFAULT_MIN_LENGTH of 2. The maps are public, mutable statics
 * filled once by the static initializer.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.config;

import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.query.knowledge.Tag;

import java.util.HashMap;
import java.util.Map;

public class GeocodingSuggestionConfConfig {

    // min query length
    public static final int LOCAL_ADMIN_MIN_LENGTH = 3;
    public static final int GLOBAL_ADMIN_MIN_LENGTH = 4;
    public static final int DEFAULT_MIN_LENGTH = 2;
    public static final int NEARBY_RADIUS_MIN_QUERY_LENGTH = 5;
    public static Map<Tag.TagType, Integer> LOCAL_ADMIN_MIN_LENGTH_BY_TYPE = new HashMap<>();
    /**
     * No entries are put here, so GLOBAL_ADMIN lookups return GLOBAL_ADMIN_MIN_LENGTH unless other
     * code fills this map.
     */
    public static Map<Tag.TagType, Integer> GLOBAL_ADMIN_MIN_LENGTH_BY_TYPE = new HashMap<>();
    public static Map<Tag.TagType, Integer> TOP_ADMIN_MIN_LENGTH_BY_TYPE = new HashMap<>();

    static {

        LOCAL_ADMIN_MIN_LENGTH_BY_TYPE.put(Tag.TagType.CITY, 3);
        LOCAL_ADMIN_MIN_LENGTH_BY_TYPE.put(Tag.TagType.COUNTY, 3);
        LOCAL_ADMIN_MIN_LENGTH_BY_TYPE.put(Tag.TagType.LOCALITY, 4);

        TOP_ADMIN_MIN_LENGTH_BY_TYPE.put(Tag.TagType.CITY, 2);
        TOP_ADMIN_MIN_LENGTH_BY_TYPE.put(Tag.TagType.COUNTY, 3);
        TOP_ADMIN_MIN_LENGTH_BY_TYPE.put(Tag.TagType.LOCALITY, 4);

    }

    public static int getMinQueryLength(SuggestionRequest request, TaskType taskType) {

        if (taskType == TaskType.LOCAL_ADMIN) {
            return LOCAL_ADMIN_MIN_LENGTH;
        } else if (taskType == TaskType.GLOBAL_ADMIN) {
            return GLOBAL_ADMIN_MIN_LENGTH;
        }
        return DEFAULT_MIN_LENGTH;
    }

    /**
     * Tag-specific lookup: a null or unmapped tag type falls through to the per-task default, and
     * a task type that is not TOP_ADMIN, LOCAL_ADMIN or GLOBAL_ADMIN ignores the tag entirely.
     */
    public static int getMinQueryLength(SuggestionRequest request, TaskType taskType, Tag.TagType tagType) {

        if (taskType == TaskType.TOP_ADMIN) {
            Integer retValue = TOP_ADMIN_MIN_LENGTH_BY_TYPE.get(tagType);
            // Unmapped tag types under TOP_ADMIN fall back to a literal 3, not a named constant;
            // for example CITY gives 2, while a type absent from the map gives 3.
            return retValue != null ? retValue : 3;
        } else if (taskType == TaskType.LOCAL_ADMIN) {
            Integer retValue = LOCAL_ADMIN_MIN_LENGTH_BY_TYPE.get(tagType);
            return retValue != null ? retValue : LOCAL_ADMIN_MIN_LENGTH;
        } else if (taskType == TaskType.GLOBAL_ADMIN) {
            Integer retValue = GLOBAL_ADMIN_MIN_LENGTH_BY_TYPE.get(tagType);
            return retValue != null ? retValue : GLOBAL_ADMIN_MIN_LENGTH;
        }

        return DEFAULT_MIN_LENGTH;
    }
}
