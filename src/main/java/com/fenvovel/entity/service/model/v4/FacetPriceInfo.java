/*
 * Holds a list of Price objects under the Gson key price_details, which can be replaced whole or
 * grown one entry at a time.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.Price;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

public class FacetPriceInfo {
    @SerializedName("price_details")
    private List<Price> priceDetails;

    public List<Price> getPriceDetails() {
        return priceDetails;
    }

    public void setPriceDetails(List<Price> priceDetails) {
        this.priceDetails = priceDetails;
    }

    /**
     * Creates an ArrayList on the first add when the list is null. A list passed to
     * setPriceDetails is appended to directly, so it must accept add.
     */
    public void addPriceDetail(Price price) {
        if (priceDetails == null) {
            priceDetails = new ArrayList<Price>();
        }
        priceDetails.add(price);
    }
}
