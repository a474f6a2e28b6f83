/*
 * Extracts the query text from the three request types that carry one, and recognizes a query that
 * is itself a latitude,longitude pair.
 */
package com.fenvovel.entity.bindings.android.embedded.util;

import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.v4.EntityRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchRequest;
import com.fenvovel.entity.service.model.v4.EntitySuggestionRequest;
import com.fenvovel.entity.service.model.v4.EntityWordSuggestionRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Query utility class.
 *
 */
public class QueryUtil {

    /**
     * Any other request type, or null, yields null because instanceof fails.
     */
    public static String getQueryFromEntityRequest(EntityRequest request) {
        String query = null;
        if (request instanceof EntitySearchRequest) {
            query = ((EntitySearchRequest)request).getQuery();
        } else if (request instanceof EntitySuggestionRequest) {
            query = ((EntitySuggestionRequest)request).getQuery();
        } else if (request instanceof EntityWordSuggestionRequest) {
        	query = ((EntityWordSuggestionRequest)request).getQuery();
        }
        
        return query;
    }
    
    /**
     * Parse the query string as latlon, if the query is not a valid latlon string, will return null.
     * <p> e.g. query: 1.2, 3.5 is a valid latlon string which means lat : 1.2, lon: 3.5
     * @param query
     * @return
     */
    public static GeoPoint parseQueryAsLatLon(String query) {
        GeoPoint latlon = null;
        if (StringUtils.isNotEmpty(query)) {
            // Exactly one comma is required: "1.2, 3.5" splits into two parts that are trimmed and
            // parsed to lat 1.2 and lon 3.5, while "1,2,3" or text without a comma returns null.
            String[] latlonStr = query.split(",");
            if (latlonStr.length == 2) {
                try {
                    double lat = Double.parseDouble(StringUtils.trim(latlonStr[0]));
                    double lon = Double.parseDouble(StringUtils.trim(latlonStr[1]));
                    // Values outside the degree limits are rejected; "95, 10" yields null.
                    if (LatlonUtil.isValidLat(lat) && LatlonUtil.isValidLon(lon)) {
                        latlon = new GeoPoint();
                        latlon.setLatitude(lat);
                        latlon.setLongitude(lon);
                    }
                } catch (NumberFormatException e) {

                }
            }
        }
        return latlon;
    }
}
