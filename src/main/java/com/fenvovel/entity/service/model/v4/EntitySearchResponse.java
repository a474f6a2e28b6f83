/*
 * Extends the paged entity results with action URLs, held as name and value pairs, and a
 * force_data_locally flag.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.NameValue;
import com.google.gson.annotations.SerializedName;
import java.util.List;

public class EntitySearchResponse extends EntityResponseWithResults {
    @SerializedName("action_urls")
    private List<NameValue> actionUrls;

    /**
     * Uses the same key as the request's force_data_locally field, but it is a separate value and
     * stays false unless set here.
     */
    @SerializedName("force_data_locally")
    private boolean forceDataLocally;

    public List<NameValue> getActionUrls() {
        return actionUrls;
    }

    public void setActionUrls(List<NameValue> actionUrls) {
        this.actionUrls = actionUrls;
    }

    public boolean isForceDataLocally() {
        return forceDataLocally;
    }

    public void setForceDataLocally(boolean forceDataLocally) {
        this.forceDataLocally = forceDataLocally;
    }
}
