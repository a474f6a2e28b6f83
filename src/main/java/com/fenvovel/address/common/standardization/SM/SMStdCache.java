/*
 * Builds the San Marino standardizer cache for that country, keyed by the first language listed
 * for it.
 */
package com.fenvovel.address.common.standardization.SM;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

/**
 * SanMarino standardizer cache impl.
 */
public class SMStdCache extends RegionStdCache {
    public SMStdCache() {
        // List.get(0) throws IndexOutOfBoundsException if San Marino's language list is empty.
        super(ACCountry.SAN_MARINO, ACCountry.SAN_MARINO.getLanguages().get(0));
    }
}
