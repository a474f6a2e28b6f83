/*
 * Reads from the shared search configuration whether category search uses priorities, and the
 * comma-separated list of priority categories.
 */
package com.fenvovel.onboard.search.places.config;

import com.fenvovel.onboard.commons.config.SearchConfig;

public class CategoryPriorityConfig {
    public static final String CATEGORY_SEARCH_PRIORITY = "category_search.priority";
    public static final String PRIORITY_CATEGORIES = "priority_categories";

    public static boolean isCategorySearchWithPriority() {
        return SearchConfig.getConf()
                           .getBoolean(CATEGORY_SEARCH_PRIORITY);
    }

    /**
     * Splits on bare commas without trimming, so "a, b" gives "a" and " b". Returns null when
     * priority search is off, so callers must check for null.
     */
    public static String[] getPriorityCategories() {
        if (isCategorySearchWithPriority()) {
            return SearchConfig.getConf()
                               .getString(PRIORITY_CATEGORIES)
                               .split(",");
        }
        return null;
    }
}
