/*
 * Removes duplicates between HERE_CLOUD results and results from other sources by comparing PVIDs.
 * doExecute replaces the context candidates with the output of dedup, which keeps the input order
 * and keeps every HERE_CLOUD POI.
 */
package com.fenvovel.onboard.search.places.commands;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Post place search Command to de-dup docs from here and poi dps based on TA PVID
 *
 */
public class DedupDocByPVIDCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{
    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper,
            ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {
        PlaceSearchContext context = contextWrapper.getContext();
        context.setCandidates(dedup(context.getCandidates()));
    }

    /**
     * Drops non-HERE_CLOUD POIs whose PVIDs overlap those of any HERE_CLOUD POI.
     */
    protected List<POI> dedup(List<POI> pois)
    {
        List<POI> ret = new ArrayList<>();
        // Null or empty input yields a new empty list, so the candidates are set to an empty list
        // rather than null.
        if (CollectionUtils.sizeIsEmpty(pois))
        {
            return ret;
        }
        // First pass collects every primary and alternative PVID of the HERE_CLOUD POIs. It must
        // finish before filtering so a HERE_CLOUD POI late in the list still removes earlier
        // duplicates.
        Set<String> pvids = new HashSet<>();
        for (POI poi : pois) {
            if (poi.getMatchType() == MatchType.HERE_CLOUD) {
                if (CollectionUtils.isNotEmpty(poi.getPvIDs())) {
                    pvids.addAll(poi.getPvIDs());
                }
                if (poi.getAlternativePVIDs() != null && poi.getAlternativePVIDs().size() > 0) {
                    pvids.addAll(poi.getAlternativePVIDs());
                }
            }
        }
        for (POI poi : pois) {
            if (poi.getMatchType() != MatchType.HERE_CLOUD) {
                // A non-HERE_CLOUD POI is dropped when any of its primary PVIDs is in the set, and
                // its own alternative PVIDs are not checked. For example, a HERE_CLOUD POI with
                // alternative PVID "p2" drops another POI with PVIDs ["p1","p2"], while a POI with
                // no PVIDs is always kept.
                if (!CollectionUtils.isEmpty(pvids) && !CollectionUtils.isEmpty(poi.getPvIDs()) && !Collections.disjoint(pvids, poi.getPvIDs())) {
                    continue;
                }
            }
            ret.add(poi);
        }
        return ret;
    }
}
