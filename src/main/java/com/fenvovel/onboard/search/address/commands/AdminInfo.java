package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;

/**
 * Supplies the geocoded address whose admin names drive dong grouping; may be null.
 */
public interface AdminInfo {

    /**
     * return a admin info 
     * for example,geocode request result list
     */
    GeoCodedAddress getAdminInfo();
}
