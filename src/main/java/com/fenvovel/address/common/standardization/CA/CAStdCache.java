/*
 * Binds the region cache to ACCountry.CANADA, using the first entry of that country's language
 * list as its language.
 */
package com.fenvovel.address.common.standardization.CA;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class CAStdCache extends RegionStdCache {
    public CAStdCache() {
        super(ACCountry.CANADA,
            ACCountry.CANADA.getLanguages().get(0));
    }
}
