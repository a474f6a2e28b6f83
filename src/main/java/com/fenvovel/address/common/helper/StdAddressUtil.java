package com.fenvovel.address.common.helper;

import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.onboard.search.address.datatype.StdAddress;

import org.apache.commons.lang.StringUtils;

/**
 * Helpers that change a standardized address.
 */
public final class StdAddressUtil {

    private StdAddressUtil() {
    }

    /**
     * Replaces the body of the cross street by its real body (without article words and the
     * street types or directions still inside it), as the region cache gives it. Returns true
     * when the cross street changed; false when there is none or it is already clean.
     */
    public static boolean updateXStreet(StdAddress address, RegionStdCache regionCache) {
        if (address == null || regionCache == null || address.getXstreet() == null) {
            return false;
        }
        Street xstreet = address.getXstreet();
        String realBody = regionCache.getRealStreetBody(xstreet);
        if (StringUtils.isBlank(realBody) || realBody.equalsIgnoreCase(xstreet.getBody())) {
            return false;
        }
        Street updated = new Street(xstreet);
        updated.setBody(realBody);
        address.setXstreet(updated);
        return true;
    }
}
