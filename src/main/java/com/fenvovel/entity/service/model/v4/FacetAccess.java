/*
 * Holds an access type code and a private-access flag.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;

public class FacetAccess {
    /**
     * Both fields are boxed, so null marks a value that was never given, as distinct from 0 or
     * false.
     */
    @SerializedName("access_type")
    private Integer accessType;

    @SerializedName("private_access")
    private Boolean privateAccess;

    public Integer getAccessType() {
        return accessType;
    }

    public void setAccessType(Integer accessType) {
        this.accessType = accessType;
    }

    public Boolean getPrivateAccess() {
        return privateAccess;
    }

    public void setPrivateAccess(Boolean privateAccess) {
        this.privateAccess = privateAccess;
    }
}
