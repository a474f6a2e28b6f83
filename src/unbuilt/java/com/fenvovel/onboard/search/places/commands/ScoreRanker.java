/*
 * Sorts the context's candidate list in place unless the data source is CLOUD. Requests asking for
 * distance sort that are not keyword searches are ordered by ranking distance alone; all others go
 * by ascending score, then ranking distance.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.entity.service.model.v4.SortType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This command will rank the searching results:
 * If the score is same, then use distance to rank.
 * Cloud results are left in their order.
 */
public class ScoreRanker extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    /**
     * Ascending order, so the lowest score sorts first. For example, scores 2.0 and 5.0 put the
     * 2.0 POI first whatever the distances. Two POIs both scored 3.0, at ranking distances 120 and
     * 40, put the 40 one first.
     */
    public static Comparator<POI> SCORE_DISTANCE_COMPARATOR = new Comparator<POI>() {
        @Override
        public int compare(POI poi, POI poi1) {
            if (poi.getScore() < poi1.getScore()) {
                return -1;
            } else if (poi.getScore() > poi1.getScore()) {
                return 1;
            } else if (poi.getDistance4Ranking() < poi1.getDistance4Ranking()) {
                return -1;
            } else if (poi.getDistance4Ranking() > poi1.getDistance4Ranking()) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    /**
     * Orders by getDistance4Ranking alone, nearest first, and ignores score. Equal distances
     * return 0, and since Collections.sort is stable, such POIs keep their incoming relative
     * order.
     */
    private static Comparator<POI> DISTANCE_COMPARATOR = new Comparator<POI>() {
        @Override
        public int compare(POI o1, POI o2) {
            if (o1.getDistance4Ranking() < o2.getDistance4Ranking()) {
                return -1;
            } else if (o1.getDistance4Ranking() > o2.getDistance4Ranking()) {
                return 1;
            }
            return 0;
        }
    };

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchContext context = contextWrapper.getContext();

        PlaceSearchRequest request = requestWrapper.getRequest();


        List<POI> candidates = context.getCandidates();

        // Checked before the sort type, so a CLOUD data source wins even when the request asks for
        // distance sort.
        if (context.getDataSource() == PlaceSearchContext.DataSource.CLOUD) {
            return;
        } else if (request.getSort() == SortType.distance && !context.isKeywordSearch())
            Collections.sort(candidates, DISTANCE_COMPARATOR);
        else
            Collections.sort(candidates, SCORE_DISTANCE_COMPARATOR);
    }

}
