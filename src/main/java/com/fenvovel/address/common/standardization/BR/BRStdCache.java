/*
 * Binds the region cache to ACCountry.BRAZIL, using the first entry of that country's language
 * list as its language.
 */
package com.fenvovel.address.common.standardization.BR;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class BRStdCache extends RegionStdCache {
    public BRStdCache() {
        super(
            ACCountry.BRAZIL,
            ACCountry.BRAZIL.getLanguages().get(0));
    }
}
