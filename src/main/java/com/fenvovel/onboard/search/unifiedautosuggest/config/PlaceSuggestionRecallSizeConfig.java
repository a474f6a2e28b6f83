/*
 * Keeps recall sizes for the place suggestion commands and maps a search mode to the size for the
 * prominent, plain and multifield place recalls. Each getter returns the _CLOUD value only when
 * the mode equals SearchMode.Cloud, and the plain value otherwise, null included. Chain, category
 * and chain-discovery sizes have no mode split and are read directly.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.config;

import com.fenvovel.search.commons.types.SearchMode;

public class PlaceSuggestionRecallSizeConfig {

    public static final int SUGGESTION_PROMINENT_PLACE_RECALL_SIZE = 5;
    public static final int SUGGESTION_PROMINENT_PLACE_RECALL_SIZE_CLOUD = 5;

    public static final int SUGGESTION_PLACE_RECALL_SIZE = 10;
    /**
     * Plain place recall doubles in Cloud mode, 10 against 20, while prominent recall stays at 5
     * in both.
     */
    public static final int SUGGESTION_PLACE_RECALL_SIZE_CLOUD = 20;

    public static final int SUGGESTION_MULTIFIELD_PLACE_RECALL_SIZE = 5;
    public static final int SUGGESTION_MULTIFIELD_PLACE_RECALL_SIZE_CLOUD = 10;

    public static final int SUGGESTION_CHAIN_LABEL_RECALL_SIZE = 5;
    /**
     * Label recalls fetch 5, while the place recalls for chains and categories fetch 15.
     */
    public static final int SUGGESTION_CHAIN_PLACE_RECALL_SIZE = 15;

    public static final int SUGGESTION_CATEGORY_LABEL_RECALL_SIZE = 5;
    public static final int SUGGESTION_CATEGORY_PLACE_RECALL_SIZE = 15;

    public static final int SUGGESTION_CHAIN_DISCOVERY_RECALL_SIZE = 10;

    public static int getMultifiedPlaceRecallSize(SearchMode searchMode) {

        if (SearchMode.Cloud == searchMode)
            return SUGGESTION_MULTIFIELD_PLACE_RECALL_SIZE_CLOUD;

        return SUGGESTION_MULTIFIELD_PLACE_RECALL_SIZE;
    }

    public static int getProminentPlaceRecallSize(SearchMode searchMode) {

        if (SearchMode.Cloud == searchMode)
            return SUGGESTION_PROMINENT_PLACE_RECALL_SIZE_CLOUD;

        return SUGGESTION_PROMINENT_PLACE_RECALL_SIZE;
    }

    public static int getPlaceRecallSize(SearchMode searchMode) {

        if (SearchMode.Cloud == searchMode)
            return SUGGESTION_PLACE_RECALL_SIZE_CLOUD;

        return SUGGESTION_PLACE_RECALL_SIZE;
    }

}
