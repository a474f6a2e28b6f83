/*
 * Region cache for Albania, built on the country's first listed language and found by
 * StdCacheManager through its package and class name.
 */
package com.fenvovel.address.common.standardization.AL;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StandardizerFactory;

public class ALStdCache extends RegionStdCache {
    public ALStdCache(){
        super(ACCountry.ALBANIA, ACCountry.ALBANIA.getLanguages().get(0));
    }
}
