/*
 * Picks one representative point for an entity request: the request's own location if it exposes
 * one, otherwise, for search requests, a point taken from its bounding box, route or polygon.
 */
package com.fenvovel.entity.bindings.android.embedded.util;

import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.v4.EntityRequest;
import com.fenvovel.entity.service.model.v4.EntitySearchRequest;
import com.fenvovel.entity.service.model.v4.LocationAware;

import org.apache.commons.collections4.CollectionUtils;

public class LocationHelper {
    public static GeoPoint getLocation(EntityRequest entityRequest) {
        GeoPoint engineLocation = null;
        if (entityRequest instanceof LocationAware) {
            engineLocation = ((LocationAware) entityRequest).getLocation();
        }
        // Also reached when a LocationAware request returned null, so a search request still gets
        // its fallbacks.
        if (engineLocation == null && entityRequest instanceof EntitySearchRequest) {
            engineLocation = getLocationFromSearchRequest((EntitySearchRequest)entityRequest);
        }
        return engineLocation;
    }

    /**
     * Priority is fixed: explicit location, then the bbox bottom-left corner, then the first route
     * point, then the first polygon point; null when none is set. The request itself must not be
     * null.
     */
    public static GeoPoint getLocationFromSearchRequest(EntitySearchRequest searchRequest) {
        GeoPoint engineLocation = null;
        if (searchRequest.getLocation() != null) {
            engineLocation = searchRequest.getLocation();
        } else if (searchRequest.getBbox() != null && searchRequest.getBbox().getBottomLeft() != null) {
            engineLocation = searchRequest.getBbox().getBottomLeft();
        } else if (CollectionUtils.isNotEmpty(searchRequest.getRoutes())) {
            engineLocation = searchRequest.getRoutes().get(0);
        } else if (searchRequest.getPolygon() != null && CollectionUtils.isNotEmpty(searchRequest.getPolygon().getPoints())) {
            engineLocation = searchRequest.getPolygon().getPoints().get(0);
        }
        return engineLocation;
    }
}
