package com.fenvovel.onboard.search.places.config;

import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.search.commons.types.SearchMode;

/**
 * Recall size limits for place search
 *
 */
public class PlaceRecallSizeConfig {

    /**
     * Max recall size for near street
     */
    public final static int MAX_RECALL_NEARSTREET = 20;
    /**
     * Max recall size for good admin
     */
     public final static int MAX_RECALL_GOODADMIN = 20;

    /**
     * Max recall size for bounding box context, used for onboard inference
     */
    public final static int MAX_RECALL_BOUNDINGBOX_ONBOARD = 100;

    /**
     * Max recall size for bounding box context, used for cloud query
     */
    public final static int MAX_RECALL_BOUNDINGBOX_CLOUD = 200;

    /**
     * Max recall size for other cases.
     */
    public static final int MAX_DOC_SIZE_AFTER_RANK = 100;

    /**
     * Defines the recall size for searching in the first segment
     */
    public static final int ALONG_ROUTE_FIRST_SEGMENT_RECALL_SIZE = SearchConfig.getConf().getInt("along.route.first.segment.recall.size");

    /**
     * Only Cloud gets 200. Every other mode, null included, gets MAX_DOC_SIZE_AFTER_RANK (100),
     * which is a separate constant from MAX_RECALL_BOUNDINGBOX_ONBOARD.
     */
    public static int getBoundingBoxRecallSize(SearchMode searchMode) {
        return SearchMode.Cloud == searchMode ? MAX_RECALL_BOUNDINGBOX_CLOUD : MAX_DOC_SIZE_AFTER_RANK;
    }
}
