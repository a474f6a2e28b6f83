/*
 * Binds the cache to Portugal and the first entry of its language list; construction fails if that
 * list is empty.
 */
package com.fenvovel.address.common.standardization.PT;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class PTStdCache extends RegionStdCache {

    public PTStdCache() {

        super(ACCountry.PORTUGAL, ACCountry.PORTUGAL.getLanguages().get(0));
    }
}
