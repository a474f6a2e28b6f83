/*
 * Pairs a provider string with a list of NameValue items. The list reference given to setItems is
 * kept and returned by getItems without a copy.
 */
package com.fenvovel.entity.service.model.v4;

import com.fenvovel.entity.service.model.common.NameValue;
import java.util.List;

public class Review {
    private String provider;

    private List<NameValue> items;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public List<NameValue> getItems() {
        return items;
    }

    public void setItems(List<NameValue> items) {
        this.items = items;
    }
}
