/*
 * Maps a search mode to how many candidates each geocoding suggestion recall should fetch, for
 * street, multifield street, admin and multifield admin recalls. Each getter returns the _CLOUD
 * constant only when the mode is SearchMode.Cloud. Any other mode, including null, gets the plain
 * constant, because the comparison uses == with the enum constant on the left. Street recalls get
 * 10 in both modes, while admin recalls get 5 normally and 10 in Cloud mode.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.config;

import com.fenvovel.search.commons.types.SearchMode;

public class GeocodingSuggestionRecallSizeConfig {

    public static final int SUGGESTION_MULTIFIELD_STREET_RECALL_SIZE =  10;
    public static final int SUGGESTION_MULTIFIELD_STREET_RECALL_SIZE_CLOUD =  10;

    public static final int SUGGESTION_STREET_RECALL_SIZE =  10;
    public static final int SUGGESTION_STREET_RECALL_SIZE_CLOUD =  10;

    /**
     * Admin recall doubles under Cloud mode: 5 here against 10 for the _CLOUD value.
     */
    public static final int SUGGESTION_ADMIN_RECALL_SIZE =  5;
    public static final int SUGGESTION_ADMIN_RECALL_SIZE_CLOUD =  10;

    public static final int SUGGESTION_MULTIFIELD_ADMIN_RECALL_SIZE = 5;
    public static final int SUGGESTION_MULTIFIELD_ADMIN_RECALL_SIZE_CLOUD = 10;

    public static int getMultifiedStreetRecallSize(SearchMode searchMode) {

        if (SearchMode.Cloud == searchMode)
            return SUGGESTION_MULTIFIELD_STREET_RECALL_SIZE_CLOUD;

        return SUGGESTION_MULTIFIELD_STREET_RECALL_SIZE;
    }

    public static int getStreetRecallSize(SearchMode searchMode) {

        if (SearchMode.Cloud == searchMode)
            return SUGGESTION_STREET_RECALL_SIZE_CLOUD;

        return SUGGESTION_STREET_RECALL_SIZE;
    }

    public static int getAdminRecallSize(SearchMode searchMode) {

        if (SearchMode.Cloud == searchMode)
            return SUGGESTION_ADMIN_RECALL_SIZE_CLOUD;

        return SUGGESTION_ADMIN_RECALL_SIZE;
    }

    public static int getMultifieldAdminRecallSize(SearchMode searchMode) {

        if (SearchMode.Cloud == searchMode)
            return SUGGESTION_MULTIFIELD_ADMIN_RECALL_SIZE_CLOUD;

        return SUGGESTION_MULTIFIELD_ADMIN_RECALL_SIZE;
    }
}
