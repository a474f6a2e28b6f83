/*
 * Holds the accepted card types as strings; the list starts empty so a single value can be added
 * to it directly.
 */
package com.fenvovel.onboard.index.places.poi.chargestation;

import java.util.ArrayList;
import java.util.List;

public class CreditCard {
    private List<String> creditType = new ArrayList<>();

    public List<String> getCreditType() {
        return creditType;
    }

    public void setCreditType(List<String> creditType) {
        this.creditType = creditType;
    }
}
