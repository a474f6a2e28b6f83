/*
 * Holds the parameters of an entity search on top of the shared request fields: a free-text query,
 * spatial inputs (point, bounding box, polygon, route points and radius), category and brand
 * filters, Filters, an intent, match and sort types, and paging by offset and limit. Nothing here
 * checks which spatial fields are set or whether they agree, so validation belongs to the code
 * that reads the request. It meets LocationAware through getLocation.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.BoundingBox;
import com.fenvovel.entity.service.model.common.GeoPoint;
import com.fenvovel.entity.service.model.common.Polygon;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class EntitySearchRequest extends EntityRequest implements LocationAware {
    private String query;

    private GeoPoint location;

    private BoundingBox bbox;

    private Polygon polygon;

    /**
     * A list of GeoPoint values, stored in the order given.
     */
    private List<GeoPoint> routes;

    private List<String> categories;

    /**
     * Gson maps this field to brand_ids, the same key EntityPlace uses for its brand ids.
     */
    @SerializedName("brand_ids")
    private List<String> brandIds;

    private Filters filters;

    private Intent intent;

    @SerializedName("match_type")
    private MatchType matchType;

    private SortType sort;

    /**
     * A boxed Double, so null means no radius was given, as distinct from 0.0.
     */
    private Double radius;

    /**
     * A primitive int, so an omitted offset reads as 0.
     */
    private int offset;

    /**
     * Also a primitive int, so an unset limit reads as 0. This differs from the Integer limit of
     * the suggestion and group requests, where an unset limit is null.
     */
    private int limit;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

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

    public Polygon getPolygon() {
        return polygon;
    }

    public void setPolygon(Polygon polygon) {
        this.polygon = polygon;
    }

    public List<GeoPoint> getRoutes() {
        return routes;
    }

    public void setRoutes(List<GeoPoint> routes) {
        this.routes = routes;
    }

    public List<String> getCategories() {
        return categories;
    }

    public void setCategories(List<String> categories) {
        this.categories = categories;
    }

    public List<String> getBrandIds() {
        return brandIds;
    }

    public void setBrandIds(List<String> brandIds) {
        this.brandIds = brandIds;
    }

    public Filters getFilters() {
        return filters;
    }

    public void setFilters(Filters filters) {
        this.filters = filters;
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public MatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(MatchType matchType) {
        this.matchType = matchType;
    }

    public SortType getSort() {
        return sort;
    }

    public void setSort(SortType sort) {
        this.sort = sort;
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
