/*
 * Holds a word suggestion query on top of the shared request fields: text, a location, an Intent,
 * an optional limit and a wtag string.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.GeoPoint;

public class EntityWordSuggestionRequest extends EntityRequest implements LocationAware {
    private String query;

    private GeoPoint location;

    /**
     * Uses the same Intent type as EntitySearchRequest, not the SuggestionIntent used by
     * EntitySuggestionRequest.
     */
    private Intent intent;

    /**
     * A boxed Integer, so null marks a limit that was left out.
     */
    private Integer limit;

    private String wtag;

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

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public String getWtag() {
        return wtag;
    }

    public void setWtag(String wtag) {
        this.wtag = wtag;
    }
}
