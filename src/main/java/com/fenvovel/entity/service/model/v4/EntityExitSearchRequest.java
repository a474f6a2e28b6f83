/*
 * Holds the parameters of an exit search on top of the shared request fields: a point, an optional
 * radius, category filters, a list of exits and a result limit, with LocationAware met through
 * getLocation.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.GeoPoint;
import java.util.List;

public class EntityExitSearchRequest extends EntityRequest implements LocationAware {
    private GeoPoint location;

    /**
     * A boxed Double, so null shows that no radius was given, which a value of 0.0 could not show.
     */
    private Double radius;

    private List<String> categories;

    private List<EntityExit> exits;

    /**
     * A primitive int, so a request that never sets it has limit 0, and unset cannot be told apart
     * from an explicit zero.
     */
    private int limit;

    public GeoPoint getLocation() {
        return location;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public List<EntityExit> getExits() {
        return exits;
    }

    public void setExits(List<EntityExit> exits) {
        this.exits = exits;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
