/*
 * Builds the region cache for Venezuela, passing the first entry of the country's language list as
 * the cache language.
 */
package com.fenvovel.address.common.standardization.VE;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class VEStdCache extends RegionStdCache {

    public VEStdCache() {
        super(ACCountry.VENEZUELA,
                ACCountry.VENEZUELA.getLanguages().get(0));
    }

}
