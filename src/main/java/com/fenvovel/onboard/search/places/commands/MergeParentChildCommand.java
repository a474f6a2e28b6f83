/*
 * Drops candidates that are children of another candidate, keeping parents and any POI whose
 * parents are not among the candidates, and writes the result back as a new candidate list. merge
 * makes two passes over the candidates into an id-keyed LinkedHashMap, so surviving POIs keep the
 * order in which they were first inserted. isSkipped leaves the list untouched for airport
 * terminal queries, the isFord case, brand-tagged queries, and keyword or category searches under
 * strict admin.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.queryunderstanding.AirportQueryUnderstander;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * This command is used to merge parent and children candidates.
 */
public class MergeParentChildCommand
        extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {
    @Override protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper,
            ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchContext context = contextWrapper.getContext();
        // The context's candidate list is replaced rather than edited, and a null or empty list
        // becomes an empty list.
        context.setCandidates(merge(context.getCandidates()));
    }

    private List<POI> merge(List<POI> candidates) {
        List<POI> parentChildMergedCandidates = new ArrayList<>();
        if (!CollectionUtils.sizeIsEmpty(candidates)) {
            // put all poi as parent
            Map<String, POI> poisMap = new LinkedHashMap<>();
            // In the first pass, POIs with no parents are always added. A POI with parents is
            // added only if one of its parent ids is not yet in the map at that moment, so a child
            // listed after its parent is left out here.
            for (POI poi : candidates) {
                if (poi.getParentIds() == null || poi.getParentIds().length == 0) {
                    // Ids are the keys, so a later POI with the same id replaces the earlier value
                    // but keeps the earlier position.
                    poisMap.put(poi.getId(), poi);
                } else {
                    String[] parentIds = poi.getParentIds();
                    for (String parentId : parentIds) {
                        if (!poisMap.containsKey(parentId)) {
                            poisMap.put(poi.getId(), poi);
                        }
                    }
                }
            }
            //remove the pois that are other pois' children
            for (POI poi : candidates) {
                // The second pass removes any POI with at least one parent id present in the map,
                // which catches children that were listed before their parents.
                if (poi.getParentIds() == null || poi.getParentIds().length <= 0) {
                    continue;
                }
                String[] parentIds = poi.getParentIds();
                for (String parentId : parentIds) {
                    if (poisMap.containsKey(parentId)) {
                        poisMap.remove(poi.getId());
                        break;
                    }
                }
            }
            // For [C with parent p, P with id p], the first pass adds c and then p, and the second
            // pass removes c, leaving [P]. For [P, C], C is never added, which also leaves [P]. A
            // child whose parent is not a candidate stays in the result.
            parentChildMergedCandidates.addAll(poisMap.values());
        }
        return parentChildMergedCandidates;
    }

    /**
     * Returning true leaves the candidate list exactly as earlier commands left it.
     */
    @Override protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper,
            ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        PlaceSearchContext context = contextWrapper.getContext();
        if (AirportQueryUnderstander
                .hasTerminalToken(context.getQueryIdentifier().getQueryTokenUnderstanding())) {
            //AirportCommand will set the candidate to be only the airport entry, so if we still merge,
            //it will mistakenly remove the airport entry
            return true;
        }
        // like macdonald, only need to return parent company, no need to merge.
        return QueryIdentifierHelper.isFord() || context.getQueryIdentifier().matchBrandTag()
                || (FeatureManager.isStrictAdmin() && (context.isKeywordSearch() || context.isCategorySearch()));
    }
}
