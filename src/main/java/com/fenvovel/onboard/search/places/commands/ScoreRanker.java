/*
 * Orders the candidate POIs in the place-search context in place, or leaves them as they are when
 * every candidate is a HERE cloud match or has no match type. A distance-only sort is used for
 * non-keyword searches that ask for distance sorting. Every other search uses a composite order:
 * super match types first, then score, then ranking distance, and in the CN region a priority
 * tie-break. The whole step is skipped for bounding-box category searches when prioritised
 * category search is configured.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.entity.service.model.v4.SortType;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.config.CategoryPriorityConfig;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScoreRanker extends SearchFlowCommand<PlaceSearchRequest,PlaceSearchContext,PlaceSearchResponse>
{
    /**
     * Read once when the class loads, so a config change takes effect only after the class is
     * loaded again.
     */
    private static boolean SEARCH_CATEGORY_WITH_PRIORITY = CategoryPriorityConfig
            .isCategorySearchWithPriority();

    /**
     * Sorts ascending by score, so a POI with score 2 comes before one with score 5. Distance only
     * decides between equal scores.
     */
    public final static Comparator<POI> SCORE_DISTANCE_COMPARATOR = new Comparator<POI>()
    {
        @Override
        public int compare(POI o1, POI o2)
        {
            boolean o1ST = MatchType.isSuperMatchType(o1.getMatchType());
            boolean o2ST = MatchType.isSuperMatchType(o2.getMatchType());
            // A super match type always comes before a non-super one, whatever the scores.
            if (o1ST != o2ST) {
                if (o1ST)
                    return -1;
                else if (o2ST)
                    return 1;
            }

            if (o1.getScore() < o2.getScore())
                return -1;
            else if (o1.getScore() > o2.getScore())
                return 1;

            if (o1.getDistance4Ranking() < o2.getDistance4Ranking())
                return -1;
            else if (o1.getDistance4Ranking() > o2.getDistance4Ranking())
                return 1;

            if (Region.is(Region.CN)) {
                // Higher priority comes first: priorities 3 and 7 give 7 - 3 = 4 > 0, so the
                // priority-7 POI comes first. Outside CN, ties stay equal, and Collections.sort
                // keeps their existing order.
                return o2.getPriority() - o1.getPriority();
            }

            return 0;
        }
    };

    private static Comparator<POI> DISTANCE_COMPARATOR = new Comparator<POI>()
    {
        @Override
        public int compare(POI o1, POI o2)
        {
            if (o1.getDistance4Ranking() < o2.getDistance4Ranking()) {
                return -1;
            } else if (o1.getDistance4Ranking() > o2.getDistance4Ranking()) {
                return 1;
            }
            return 0;
        }
    };

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
            throws SearchFlowException
    {
        PlaceSearchContext context = contextWrapper.getContext();
        PlaceSearchRequest request = requestWrapper.getRequest();

        //if all POIs from here cloud, we are not going to reRank them
        List<POI> candidates = context.getCandidates();
        // A null match type does not clear the flag, and an empty list leaves it true, so an empty
        // candidate list is returned unsorted.
        boolean allCloud = true;
        for (POI poi : candidates) {
            if (poi.getMatchType() != null && poi.getMatchType() != MatchType.HERE_CLOUD) {
                allCloud = false;
                break;
            }
        }

        if (allCloud) {
            return;
        }


        if (request.getSort() == SortType.distance && !context.isKeywordSearch()) {
            Collections.sort(candidates, DISTANCE_COMPARATOR);
        } else {
            Collections.sort(candidates, SCORE_DISTANCE_COMPARATOR);
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
    {
        PlaceSearchContext context = contextWrapper.getContext();
        if (SEARCH_CATEGORY_WITH_PRIORITY && context.isBoundingBoxSearch() && context.isCategorySearch())
            return true;

        return false;
    }
}
