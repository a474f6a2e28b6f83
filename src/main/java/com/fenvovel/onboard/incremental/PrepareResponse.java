/*
 * Result of a prepare call: a Status paired with a data context string, set either through the
 * two-argument constructor or through the setters.
 */
package com.fenvovel.onboard.incremental;

/**
 * <pre>
 * return Object for prepare request
 *
 */

public class PrepareResponse {

    Status status;

    String dataContext;

    public PrepareResponse() {
    }

    public PrepareResponse(Status status, String dataContext) {
        this.status = status;
        this.dataContext = dataContext;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getDataContext() {
        return dataContext;
    }

    public void setDataContext(String dataContext) {
        this.dataContext = dataContext;
    }
}
