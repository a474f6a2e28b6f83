/*
 * Holds one onebox result as either a POI or a geocoded address; toString prints the POI when one
 * is set and falls back to the address otherwise.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;

public class OneboxResult {
    private POI poi;
    private GeoCodedAddress address;

    public POI getPoi() {
        return poi;
    }

    public void setPoi(POI poi) {
        this.poi = poi;
    }

    public GeoCodedAddress getAddress() {
        return address;
    }

    public void setAddress(GeoCodedAddress address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return poi != null ? poi.toString() : address.toString();
    }
}
