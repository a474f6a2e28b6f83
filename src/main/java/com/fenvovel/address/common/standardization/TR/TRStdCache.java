/*
 * Builds the Turkey standardizer cache for that country, keyed by the first language listed for
 * it.
 */
package com.fenvovel.address.common.standardization.TR;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

/**
 * Turkey standardizer cache impl.
 */
public class TRStdCache extends RegionStdCache {
    public TRStdCache() {
        // List.get(0) throws IndexOutOfBoundsException if Turkey's language list is empty.
        super(ACCountry.TURKEY, ACCountry.TURKEY.getLanguages().get(0));
    }
}
