/*
 * Carries a GeoPoint location, category filters, a radius and a result limit on top of
 * EntityRequest's fields, and implements LocationAware.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.GeoPoint;
import java.util.List;

/**
 * Shared by the category and brand discovery requests.
 */
public class EntityDiscoverRequest extends EntityRequest implements LocationAware {
    private GeoPoint location;

    private List<String> categories;

    /**
     * A boxed Double, so null means no radius was given; this class does not fix its unit.
     */
    private Double radius;

    /**
     * A primitive int, so an absent limit reads as 0, and no bound is checked here.
     */
    private int limit;

    public GeoPoint getLocation() {
        return location;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
