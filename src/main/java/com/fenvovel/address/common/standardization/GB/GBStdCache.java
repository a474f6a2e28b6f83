/*
 * Region cache for Great Britain, keyed by the country and its first listed language.
 */
package com.fenvovel.address.common.standardization.GB;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class GBStdCache extends RegionStdCache {
    public GBStdCache() {
        super(ACCountry.GB, 
                ACCountry.GB.getLanguages().get(0));
    }
}
