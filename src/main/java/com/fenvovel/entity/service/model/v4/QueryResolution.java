/*
 * Holds a GeoPoint and a list of QueryTag objects, mapped by Gson to search_location and
 * query_tags. Metadata carries one of these as its queryResolution, and both fields are null until
 * set.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.GeoPoint;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class QueryResolution {
    @SerializedName("search_location")
    private GeoPoint searchLocation;

    @SerializedName("query_tags")
    private List<QueryTag> queryTags;

    public GeoPoint getSearchLocation() {
        return searchLocation;
    }

    public void setSearchLocation(GeoPoint searchLocation) {
        this.searchLocation = searchLocation;
    }

    public List<QueryTag> getQueryTags() {
        return queryTags;
    }

    public void setQueryTags(List<QueryTag> queryTags) {
        this.queryTags = queryTags;
    }
}
