/*
 * Region cache for the United Arab Emirates, built on the country's first listed language and
 * found by StdCacheManager through its package and class name.
 */
package com.fenvovel.address.common.standardization.AE;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StandardizerFactory;

public class AEStdCache extends RegionStdCache {
    public AEStdCache(){
        super(ACCountry.UNITED_ARAB_EMIRATES, ACCountry.UNITED_ARAB_EMIRATES.getLanguages().get(0));
    }
}
