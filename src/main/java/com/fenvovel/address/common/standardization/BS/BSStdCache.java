/*
 * Binds the region cache to ACCountry.BSB, using the first entry of that country's language list
 * as its language.
 */
package com.fenvovel.address.common.standardization.BS;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class BSStdCache extends RegionStdCache {
    public BSStdCache() {
        super(
            ACCountry.BSB,
            ACCountry.BSB.getLanguages().get(0));
    }
}
