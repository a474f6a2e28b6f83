/*
 * Holds one method string, a nullable Boolean accept and a list of vendor strings under the Gson
 * key supported_vendors.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class PaymentMethod {
    private String method;

    /**
     * As a Boolean rather than a boolean, null (unset) is kept apart from false. Callers that
     * unbox getAccept must check for null first.
     */
    private Boolean accept;

    @SerializedName("supported_vendors")
    private List<String> supportedVendors;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public Boolean getAccept() {
        return accept;
    }

    public void setAccept(Boolean accept) {
        this.accept = accept;
    }

    public List<String> getSupportedVendors() {
        return supportedVendors;
    }

    public void setSupportedVendors(List<String> supportedVendors) {
        this.supportedVendors = supportedVendors;
    }
}
