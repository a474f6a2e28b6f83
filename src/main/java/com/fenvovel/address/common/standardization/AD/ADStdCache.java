/*
 * Region cache for Andorra, built on the first language listed for the country; StdCacheManager
 * locates it through its package and class name.
 */
package com.fenvovel.address.common.standardization.AD;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StandardizerFactory;

public class ADStdCache extends RegionStdCache {
    public ADStdCache(){
        super(ACCountry.ANDORRA, ACCountry.ANDORRA.getLanguages().get(0));
    }
}
