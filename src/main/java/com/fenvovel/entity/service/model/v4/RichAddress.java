/*
 * Holds five RichField values, each with its own official and alternative name lists. Four use
 * their field names as JSON keys and subLocality uses sub_locality. Any of the five may be null
 * when absent from the JSON.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;

public class RichAddress {
    private RichField state;

    private RichField county;

    private RichField city;

    private RichField locality;

    @SerializedName("sub_locality")
    private RichField subLocality;

    public RichField getState() {
        return state;
    }

    public void setState(RichField state) {
        this.state = state;
    }

    public RichField getCounty() {
        return county;
    }

    public void setCounty(RichField county) {
        this.county = county;
    }

    public RichField getCity() {
        return city;
    }

    public void setCity(RichField city) {
        this.city = city;
    }

    public RichField getLocality() {
        return locality;
    }

    public void setLocality(RichField locality) {
        this.locality = locality;
    }

    public RichField getSubLocality() {
        return subLocality;
    }

    public void setSubLocality(RichField subLocality) {
        this.subLocality = subLocality;
    }
}
