/*
 * Holds a suggestion query on top of the shared request fields: text, a location, a
 * SuggestionIntent and an optional limit.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.GeoPoint;

public class EntitySuggestionRequest extends EntityRequest implements LocationAware {
    private String query;

    private GeoPoint location;

    private SuggestionIntent intent;

    /**
     * A boxed Integer, so null separates an omitted limit from an explicit 0.
     */
    private Integer limit;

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

    public SuggestionIntent getIntent() {
        return intent;
    }

    public void setIntent(SuggestionIntent intent) {
        this.intent = intent;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }
}
