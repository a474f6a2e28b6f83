/*
 * Holds two strings, mapped by Gson to prev_page_context and next_page_context. Either may be
 * null, for example when the JSON omits that key.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;

public class PaginationContext {
    @SerializedName("prev_page_context")
    private String prevPageContext;

    @SerializedName("next_page_context")
    private String nextPageContext;

    public String getPrevPageContext() {
        return prevPageContext;
    }

    public void setPrevPageContext(String prevPageContext) {
        this.prevPageContext = prevPageContext;
    }

    public String getNextPageContext() {
        return nextPageContext;
    }

    public void setNextPageContext(String nextPageContext) {
        this.nextPageContext = nextPageContext;
    }
}
