/*
 * Binds the RegionStdCache base to Lebanon and the first language ACCountry lists for it.
 */
package com.fenvovel.address.common.standardization.LB;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class LBStdCache extends RegionStdCache {

    public LBStdCache() {
        // get(0) would throw if no languages were listed for Lebanon.
        super(ACCountry.LEBANON, ACCountry.LEBANON.getLanguages().get(0));
    }
}
