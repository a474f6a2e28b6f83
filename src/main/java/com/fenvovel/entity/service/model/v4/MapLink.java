/*
 * Pairs two strings, held under the Gson keys link_id and side_of_street. Both stay null unless
 * they are set or present in the parsed JSON.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;

public class MapLink {
    @SerializedName("link_id")
    private String linkId;

    @SerializedName("side_of_street")
    private String sideOfStreet;

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public String getSideOfStreet() {
        return sideOfStreet;
    }

    public void setSideOfStreet(String sideOfStreet) {
        this.sideOfStreet = sideOfStreet;
    }
}
