/*
 * Removes duplicate POIs from the context candidates by building a text key for each POI and
 * keeping the first POI seen for each key. POIs with both a door number and a street get a loose
 * key from a geohash cell, name, door, street and city. The others get a strict key on exact
 * coordinates. Loose and strict keys live in separate sets, so a POI of one kind never removes a
 * POI of the other.
 */
package com.fenvovel.onboard.search.places.commands;

import com.spatial4j.core.io.GeohashUtils;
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
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Post place search Command to de-dup docs
 *
 */
public class DedupDocCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{

    /**
     * Loose-key cell size. Five geohash characters give a cell of roughly 4.9 by 4.9 km.
     */
    private static final int DEDUP_GEOHASH_LENGTH = 5;

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper,
            ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {
        PlaceSearchContext context = contextWrapper.getContext();
        context.setCandidates(dedup(context.getCandidates()));
    }

    /**
     * Keeps the first POI for each key, so earlier POIs take precedence.
     */
    protected List<POI> dedup(List<POI> pois)
    {
        List<POI> ret = new ArrayList<>();
        // Null or empty input yields a new empty list, so the candidates are never set to null
        // here.
        if (CollectionUtils.sizeIsEmpty(pois))
        {
            return ret;
        }
        Set<String> keys = new HashSet<>();
        // when poi doesn't have houseNum or street, use strict compare
        Set<String> strictKeys = new HashSet<>();
        for (POI poi : pois)
        {
            String key = getKeyString(poi);
            String strictKey = getStrictKey(poi);
            // A null key means the door or street is blank, so only an exact-coordinate match
            // counts as a duplicate.
            if (key == null) {
                if (strictKeys.contains(strictKey)) {
                    continue;
                } else {
                    ret.add(poi);
                    strictKeys.add(strictKey);
                }
            } else {
                if (keys.contains(key)){
                    continue;
                } else {
                    ret.add(poi);
                    keys.add(key);
                }
            }
        }
        return ret;
    }

    protected String getKeyString(POI poi)
    {
        if (!StringUtils.isBlank(poi.getDoorNum()) && !StringUtils.isBlank(poi.getStreet()))
        {
            String geohash = GeohashUtils.encodeLatLon(poi.getLat(), poi.getLon(), DEDUP_GEOHASH_LENGTH);
            // Parts are joined with '-' and lower-cased, and join writes a null name or city as an
            // empty string. So "Cafe" and "CAFE" at the same door, street and city in one cell
            // collapse. Two matching POIs on opposite sides of a cell boundary get different
            // geohashes and are both kept.
            return StringUtils.lowerCase(StringUtils.join(new String[] { geohash, poi.getName(), poi.getDoorNum(), poi.getStreet(), poi.getCity() }, '-'));
        }
        else
        {
            return null;
        }
    }

    private String getStrictKey(POI poi) {
        // Uses the full String.valueOf of lat and lon, so 52.5 and 52.50001 do not match. A null
        // or blank door or street is trimmed to empty.
        return StringUtils.lowerCase(StringUtils.join(new String[] {
                String.valueOf(poi.getLat()),
                String.valueOf(poi.getLon()),
                poi.getName(),
                StringUtils.trimToEmpty(poi.getDoorNum()),
                StringUtils.trimToEmpty(poi.getStreet()),
                poi.getCity() }, '-'));
    }
}
