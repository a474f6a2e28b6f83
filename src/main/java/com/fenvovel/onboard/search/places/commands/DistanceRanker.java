/*
 * Sorts the context's candidate list in place by the ranking distance that DistanceCaculator
 * stores on each POI, so it needs that command to have run first.
 */
package com.fenvovel.onboard.search.places.commands;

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

/**
 * Rank POIs by their ranking distance, nearest first
 */
public class DistanceRanker extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper,
                            ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        // Collections.sort is stable, so candidates at equal ranking distance keep their earlier
        // relative order; the candidate list must be mutable.
        Collections.sort(contextWrapper.getContext().getCandidates(), new Comparator<POI>() {
            @Override
            public int compare(POI o1, POI o2) {
                // Explicit comparisons return -1, 1 or 0 rather than a double difference cast to
                // int, so distances less than 1 apart still order correctly.
                if (o1.getDistance4Ranking() < o2.getDistance4Ranking())
                    return -1;
                if (o1.getDistance4Ranking() > o2.getDistance4Ranking())
                    return 1;
                return 0;
            }
        });
    }
}
