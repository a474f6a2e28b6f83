/*
 * Holds a list of PaymentMethod objects, which Gson reads and writes under the JSON key
 * payment_methods rather than the field name.
 */
package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class FacetPayment {
    @SerializedName("payment_methods")
    private List<PaymentMethod> paymentMethods;

    public List<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setPaymentMethods(List<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }
}
