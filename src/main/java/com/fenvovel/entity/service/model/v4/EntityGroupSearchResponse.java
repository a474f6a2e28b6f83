/*
 * Wraps group search results, one EntityGroup per entry, with the status, reference id, timing and
 * debug fields of the base response.
 */
package com.fenvovel.entity.service.model.v4;

import java.util.List;

public class EntityGroupSearchResponse extends EntityResponseBasic {
    private List<EntityGroup> results;

    public List<EntityGroup> getResults() {
        return results;
    }

    public void setResults(List<EntityGroup> results) {
        this.results = results;
    }
}
