/*
 * Request for a search that carries two separate queries, an admin query and a content query, on
 * top of everything a onebox request holds; TwoboxService folds both into the inherited query
 * before searching.
 */
package com.fenvovel.onboard.search.twobox;

import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.search.onebox.OneboxRequest;

public class TwoboxRequest extends OneboxRequest {
    private String adminQuery;
    private String contentQuery;

    public TwoboxRequest(ServiceRequest serviceRequest) {
        super(serviceRequest);
    }

    public String getAdminQuery() {
        return adminQuery;
    }

    public void setAdminQuery(String adminQuery) {
        this.adminQuery = adminQuery;
    }

    public String getContentQuery() {
        return contentQuery;
    }

    public void setContentQuery(String contentQuery) {
        this.contentQuery = contentQuery;
    }
}
