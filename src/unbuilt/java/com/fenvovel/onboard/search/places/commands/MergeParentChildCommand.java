package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <pre>
 * This command is used to merge duplicate parent-child POIs.
 * The procedure of merging as below:
 * a) Collect the candidate POIs by id
 * b) Keep the parent POI in the list
 * c) Remove a child POI whose parent is also in the list
 * </pre>
 */
public class MergeParentChildCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper) {

        // These cases skip the merge entirely and leave the candidates untouched: isFord(),
        // brand-tag queries, and CN keyword searches.
        return QueryIdentifierHelper.isFord()
                || (contextWrapper.getContext().getQueryIdentifier().matchBrandTag())
                || (Region.is(Region.CN) && contextWrapper.getContext().isKeywordSearch());
    }

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
                             ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper)
            throws SearchFlowException {

        PlaceSearchContext context = contextWrapper.getContext();
        // A null or empty candidate list becomes an empty list, never null.
        context.setCandidates(merge(context.getCandidates()));
    }

    /**
     * Remove the child pois whose parent is also in the list, so the parent pois are kept instead.
     */
    private List<POI> merge(List<POI> pois) {
        List<POI> mergedPois = new ArrayList<>();
        // sizeIsEmpty also treats null as empty.
        if(CollectionUtils.sizeIsEmpty(pois)) {
            return mergedPois;
        }

        // Insertion order keeps the merged list in candidate order. A repeated id keeps its first
        // position, but the later POI object replaces the stored one.
        Map<String, POI> map = new LinkedHashMap<>();
        // Rule 1: Add each poi, unless all of its parents are already in the map
        for (POI poi : pois) {
            if (poi.getParentIds() == null || poi.getParentIds().length == 0) {
                map.put(poi.getId(), poi);
                continue;
            }

            // This depends on order: a child listed before its parent is added here. Rule 2 still
            // drops it. Example: [C (parent P), P] gives map {C, P}, and Rule 2 reduces it to [P].
            for (String pid : poi.getParentIds()) {
                if (!map.containsKey(pid)) {
                    map.put(poi.getId(), poi);
                }
            }
        }

        // Rule 2: If both pid and cid are in the list, remove the cid.
        for (POI poi : pois) {
            if (poi.getParentIds() == null || poi.getParentIds().length <= 0) {
                continue;
            }
            // One parent present is enough to drop the child, even when its other parents are
            // absent.
            for (String pid : poi.getParentIds()) {
                if (map.containsKey(pid)) {
                    map.remove(poi.getId());
                    break;
                }
            }
        }

        mergedPois.addAll(map.values());
        return mergedPois;
    }
}
