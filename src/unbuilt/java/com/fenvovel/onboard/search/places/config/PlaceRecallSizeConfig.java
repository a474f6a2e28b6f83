/*
 * Fixed recall limits for place searches, where only the bounding-box limit depends on the search
 * mode.
 */
package com.fenvovel.onboard.search.places.config;

import com.fenvovel.search.commons.types.SearchMode;

public class PlaceRecallSizeConfig {

    public static final int MAX_RECALL_NEARSTREET = 20;
    public static final int MAX_RECALL_GOODADMIN = 20;

    public static final int MAX_RECALL_BOUNDINGBOX_ONBOARD = 100;
    public static final int MAX_RECALL_BOUNDINGBOX_CLOUD = 200;
    public static final int SUGGESTION_CHAIN_LABEL_RECALL_SIZE = 3;
    public static final int SUGGESTION_CHAIN_PLACE_RECALL_SIZE = 10;
    public static final int SUGGESTION_CATEGORY_LABEL_RECALL_SIZE = 3;
    public static final int SUGGESTION_CATEGORY_PLACE_RECALL_SIZE = 10;

    /**
     * Only Cloud gets 200; any other mode, including null, gets 100.
     */
    public static int getBoundingBoxRecallSize(SearchMode mode) {
        return SearchMode.Cloud == mode ? MAX_RECALL_BOUNDINGBOX_CLOUD : MAX_RECALL_BOUNDINGBOX_ONBOARD;
    }
}
