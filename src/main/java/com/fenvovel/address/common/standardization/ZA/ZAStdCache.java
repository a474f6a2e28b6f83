/*
 * Builds the region cache for South Africa, using the first entry of the country's language list
 * as the cache language.
 */
package com.fenvovel.address.common.standardization.ZA;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class ZAStdCache extends RegionStdCache {

    public ZAStdCache() {
        super(ACCountry.SOUTH_AFRICA,
                ACCountry.SOUTH_AFRICA.getLanguages().get(0));
    }

}
