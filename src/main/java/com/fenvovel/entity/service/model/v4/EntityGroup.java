/*
 * Extends Entity with a coordinate under geo_coordinates and a list of CategoryGroup values. It is
 * the element type of EntityGroupSearchResponse's result list.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.GeoPoint;
import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * One point of a group search: the places near it, grouped by category.
 */
public class EntityGroup extends Entity {
    /**
     * Gson reads and writes this field under geo_coordinates, so renaming the Java field leaves
     * the JSON key unchanged.
     */
    @SerializedName("geo_coordinates")
    private GeoPoint geoCoordinates;

    /**
     * The list is stored as given by setCategoryGroups, with no copy and no sorting.
     */
    @SerializedName("category_groups")
    private List<CategoryGroup> categoryGroups;

    public GeoPoint getGeoCoordinates() {
        return geoCoordinates;
    }

    public void setGeoCoordinates(GeoPoint geoCoordinates) {
        this.geoCoordinates = geoCoordinates;
    }

    public List<CategoryGroup> getCategoryGroups() {
        return categoryGroups;
    }

    public void setCategoryGroups(List<CategoryGroup> categoryGroups) {
        this.categoryGroups = categoryGroups;
    }
}
