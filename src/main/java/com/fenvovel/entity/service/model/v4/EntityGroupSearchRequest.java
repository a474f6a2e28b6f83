/*
 * Holds the parameters of a group search on top of the shared request fields: a point, a bounding
 * box, category ids, and an optional level and limit. It meets LocationAware through getLocation.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.BoundingBox;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class EntityGroupSearchRequest extends EntityRequest implements LocationAware {
    private GeoPoint location;

    /**
     * The point and the box are independent fields, and nothing here checks that they agree or
     * that only one is set.
     */
    private BoundingBox bbox;

    @SerializedName("category_ids")
    private List<String> categoryIds;

    /**
     * Integer rather than int, so null marks a level the caller left out.
     */
    private Integer level;

    /**
     * Boxed too, unlike the int limit of EntitySearchRequest, so an omitted limit stays null
     * rather than becoming 0.
     */
    private Integer limit;

    public GeoPoint getLocation() {
        return location;
    }

    public void setLocation(GeoPoint location) {
        this.location = location;
    }

    public BoundingBox getBbox() {
        return bbox;
    }

    public void setBbox(BoundingBox bbox) {
        this.bbox = bbox;
    }

    public List<String> getCategoryIds() {
        return categoryIds;
    }

    public void setCategoryIds(List<String> categoryIds) {
        this.categoryIds = categoryIds;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }
}
