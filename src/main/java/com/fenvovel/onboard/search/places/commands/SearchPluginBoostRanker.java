/*
 * Reorders the place-search candidates held in the shared context so that the leading results from
 * every plugin come first, followed by the original candidates with those boosted POIs removed. It
 * reads plugin results and candidates from the context and writes the merged list back, doing
 * nothing when no plugin results exist.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Puts up to PLUGIN_BOOST_NUM leading POIs from each plugin in front of the existing candidates.
 */
public class SearchPluginBoostRanker extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{
    /**
     * Per-plugin cap; with three plugins returning five POIs each, at most nine POIs are boosted.
     */
    private static int PLUGIN_BOOST_NUM = 3;
    @Override
    protected void doExecute(final RequestWrapper<PlaceSearchRequest> requestWrapper,
            final ContextWrapper<PlaceSearchContext> contextWrapper,
            final ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {
        PlaceSearchContext context = contextWrapper.getContext();
        Map<String, List<POI>> pluginSearchCandidates = context.getPluginSearchCandidates();
        // With no plugin results, the context's candidate list is left untouched.
        if (pluginSearchCandidates == null || pluginSearchCandidates.isEmpty())
            return;

        List<POI> sourceCandidates = context.getCandidates();
        List<POI> pluginBoostCandidates = new ArrayList<>();
        List<POI> finalCandidates = new ArrayList<>();
        // Boosted ids serve twice: to drop repeats across plugins and to filter the original
        // candidates below.
        Set<String> pluginBoostPoiIds = new HashSet<>();

        //拿plugin的top3
        for (String pluginName : pluginSearchCandidates.keySet()) {
            List<POI> pluginSearchPois = pluginSearchCandidates.get(pluginName);
            // Each plugin's list must be non-null. Shorter lists contribute all of their entries.
            for (int i = 0; i < pluginSearchPois.size() && i<PLUGIN_BOOST_NUM; i++) {
                // A repeated id is skipped but still uses one of this plugin's slots, and the
                // plugin reached first in the map's key order decides where a shared POI sits.
                if (pluginBoostPoiIds.add(pluginSearchPois.get(i).getId()))
                    pluginBoostCandidates.add(pluginSearchPois.get(i));
            }
        }

        finalCandidates.addAll(pluginBoostCandidates);

        //合并扣除plugin候选后的原始候选
        for (POI poi : sourceCandidates) {
            // Drops original candidates whose id was boosted, so a boosted POI is not listed again
            // further down.
            if (pluginBoostPoiIds.contains(poi.getId()))
                continue;
            finalCandidates.add(poi);
        }

        // The original list is only read, never modified; the context receives a new list.
        context.setCandidates(finalCandidates);
    }


}
