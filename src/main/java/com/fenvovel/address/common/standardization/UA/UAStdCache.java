/*
 * Builds the Ukraine standardizer cache for that country, keyed by the first language listed for
 * it.
 */
package com.fenvovel.address.common.standardization.UA;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

/**
 * UA standardizer cache impl.
 */
public class UAStdCache extends RegionStdCache {
    public UAStdCache() {
        // List.get(0) throws IndexOutOfBoundsException if Ukraine's language list is empty.
        super(ACCountry.UKRAINE, ACCountry.UKRAINE.getLanguages().get(0));
    }
}
