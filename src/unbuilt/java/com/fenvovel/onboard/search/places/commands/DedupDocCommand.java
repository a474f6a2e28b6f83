/*
 * Removes place candidates that share a lowercased key of name, door number, street, city and
 * state, keeping the first of each key, and writes the result back to the search context.
 * Candidates lacking a door number or street have no key and are always kept.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <code>DedupDocCommand</code> aims to de-dup POIs which have same POI name,
 * house number, street name, city and state, keeping the first one
 * 
 */
public class DedupDocCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> input,
                             ContextWrapper<PlaceSearchContext> context,
                             ResponseWrapper<PlaceSearchResponse> response) throws SearchFlowException {

        PlaceSearchContext searchContext = context.getContext();

        searchContext.setCandidates(dedup(searchContext.getCandidates()));
    }

    private List<POI> dedup(List<POI> pois) {
        List<POI> dedupedPois = new ArrayList<>();
        // A null or empty candidate list yields a new empty list.
        if (!CollectionUtils.sizeIsEmpty(pois)) {
            //<key string, poi>
            Map<String, POI> map = new LinkedHashMap<>();
            for (POI poi : pois) {
                String key = getKeyString(poi);
                if (key == null) {
                    dedupedPois.add(poi);
                } else if (!map.containsKey(key)) {
                    map.put(key, poi);
                }
            }
            // Keyless POIs were added in input order first, so they end up ahead of all keyed
            // ones; for example, A (key k1), B (no key), C (k1), D (k2) become B, A, D.
            dedupedPois.addAll(map.values());
        }
        return dedupedPois;
    }

    private String getKeyString(POI poi) {
        if (StringUtils.isBlank(poi.getDoorNum()) || StringUtils.isBlank(poi.getStreet())) {
            return null;
        }
        // Null name, city or state parts are joined as empty strings, so two POIs that both lack a
        // city can still share a key.
        String address = StringUtils.join(
                new String[]{ poi.getName(), poi.getDoorNum(), poi.getStreet(), poi.getCity(), poi.getState() },
                '-');
        address = StringUtils.lowerCase(address);

        return address;
    }
}
