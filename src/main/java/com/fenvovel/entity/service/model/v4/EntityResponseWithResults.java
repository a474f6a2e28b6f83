/*
 * Adds a list of Entity results and paging data to the base response: a has_more flag, a
 * pagination context and metadata. EntitySearchResponse builds on it.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * A response whose results are entities.
 */
public class EntityResponseWithResults extends EntityResponseBasic {
    /**
     * Null until set. By default Gson leaves a null list out of the JSON but writes an empty one
     * as [].
     */
    private List<Entity> results;

    /**
     * A primitive boolean, so a response that never sets it reports false.
     */
    @SerializedName("has_more")
    private boolean hasMore;

    private Metadata metadata;

    @SerializedName("pagination_context")
    private PaginationContext paginationContext;

    public List<Entity> getResults() {
        return results;
    }

    public void setResults(List<Entity> results) {
        this.results = results;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    public PaginationContext getPaginationContext() {
        return paginationContext;
    }

    public void setPaginationContext(PaginationContext paginationContext) {
        this.paginationContext = paginationContext;
    }
}
