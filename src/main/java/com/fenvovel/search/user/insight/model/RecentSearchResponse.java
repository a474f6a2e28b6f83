/*
 * A plain holder pairing a response status with a list of entities. It does no validation or
 * copying.
 */
package com.fenvovel.search.user.insight.model;

import com.fenvovel.entity.service.model.v4.Entity;
import com.fenvovel.search.user.insight.model.common.ResponseStatus;
import java.util.List;

public class RecentSearchResponse {
    private ResponseStatus status;

    /**
     * The setter stores the caller's list reference as given, so later changes to that list show
     * through getResults.
     */
    private List<Entity> results;

    public ResponseStatus getStatus() {
        return status;
    }

    public void setStatus(ResponseStatus status) {
        this.status = status;
    }

    public List<Entity> getResults() {
        return results;
    }

    public void setResults(List<Entity> results) {
        this.results = results;
    }
}
