/*
 * Holds a list of MetadataItemDescriptor items and one QueryResolution, the latter under the Gson
 * key query_resolution.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

public class Metadata {
    private List<MetadataItemDescriptor> items;

    @SerializedName("query_resolution")
    private QueryResolution queryResolution;

    public List<MetadataItemDescriptor> getItems() {
        return items;
    }

    public void setItems(List<MetadataItemDescriptor> items) {
        this.items = items;
    }

    public QueryResolution getQueryResolution() {
        return queryResolution;
    }

    public void setQueryResolution(QueryResolution queryResolution) {
        this.queryResolution = queryResolution;
    }

    /**
     * Creates the list on the first add, so an object built without items can still collect them.
     * A list given to setItems is appended to directly.
     */
    public void addItem(MetadataItemDescriptor item) {
        if (items == null) {
            items = new ArrayList<MetadataItemDescriptor>();
        }
        items.add(item);
    }
}
