/*
 * Decides whether a vendor may serve a request. Only Cloud-mode requests with a non-empty
 * crosswalk vendor list are limited to that list, and every other case returns true.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.datatypes.PlaceDataSource;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class PlaceDataSourceHelper {

    /**
     * Example: in Cloud mode with list [A, B], vendor C gives false. A null or empty list, or any
     * other mode, gives true.
     */
    public static boolean isVendorValid(PlaceSearchRequest request, List<PlaceDataSource> crossWalkVendor, PlaceDataSource vendor) {
        if (request.getSearchMode() == SearchMode.Cloud){
            if (!CollectionUtils.isEmpty(crossWalkVendor)) { //means valid vendor configuration
                if (!crossWalkVendor.contains(vendor)){ // non supporting vendor will be skipped
                    return false;
                }
            } 
        } 
        return true;
    }
}
