/*
 * Sets each search result's distance in meters from the request location. decorator returns early
 * when there are no results or no request location. calculateDistance then picks the entity's
 * coordinates by type and hands both points to LatlonUtil.
 */
package com.fenvovel.entity.bindings.android.embedded.command.post;

import com.fenvovel.entity.bindings.android.embedded.util.LatlonUtil;
import com.fenvovel.entity.service.model.common.Address;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.v4.Entity;
import com.fenvovel.entity.service.model.v4.EntitySearchResponse;
import com.fenvovel.entity.service.model.v4.EntityType;
import com.fenvovel.entity.service.model.v4.LocationAware;

/**
 * Add distance to entity. 
 * 
 *
 */
public class DistanceDecorator
{
    /**
     * Main method for distance decorator.
     * 
     * @param request
     * @param response
     */
    public static void decorator(LocationAware request, EntitySearchResponse response)
    {
        if (response == null || response.getResults() == null)
        {
            return;
        }
        // Without a location no result gets a distance, and existing distance values are left
        // untouched.
        if (request.getLocation() == null)
        {
            return;
        }
        for (Entity entity : response.getResults())
        {
            calculateDistance(entity, request.getLocation());
        }
    }

    /**
     * Calculate the distance for entity. Internal method.
     * 
     * @param entity
     *            The input entity.
     * @param location
     *            GeoPoint location from request.
     */
    static void calculateDistance(Entity entity, GeoPoint location)
    {
        if (entity == null)
        {
            return;
        }
        // Coordinates come from the first address of a place or event, or from the entity's own
        // address; any other type, or a missing address, leaves this null.
        GeoPoint entityLocation = null;
        if (entity.getType() == EntityType.place)
        {
            if (entity.getPlace() != null && entity.getPlace().getAddress() != null
                    && entity.getPlace().getAddress().size() > 0)
            {
                entityLocation = entity.getPlace().getAddress().get(0).getGeoCoordinates();
            }
        }
        else if (entity.getType() == EntityType.address)
        {
            if (entity.getAddress() != null)
            {
                entityLocation = entity.getAddress().getGeoCoordinates();
            }
        }
        else if (entity.getType() == EntityType.event)
        {
            if (entity.getEvent() != null && entity.getEvent().getAddress() != null
                    && entity.getEvent().getAddress().size() > 0)
            {
                entityLocation = entity.getEvent().getAddress().get(0).getGeoCoordinates();
            }
        }
        // The location is checked again because this package-visible method can be called
        // directly, not only through decorator.
        if (entityLocation != null && location != null)
        {
            // Entity latitude and longitude go first, then the request's; the result is an int
            // distance in meters.
            int distance = LatlonUtil.getDistanceInMeter(entityLocation.getLatitude(), entityLocation.getLongitude(),
                    location.getLatitude(), location.getLongitude());
            entity.setDistance(distance);
        }
    }
}
