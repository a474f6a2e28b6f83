/*
 * Binds the RegionStdCache base to Kazakhstan and the first language ACCountry lists for it.
 */
package com.fenvovel.address.common.standardization.KZ;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class KZStdCache extends RegionStdCache {

    public KZStdCache() {
        // An empty language list for Kazakhstan would make get(0) throw.
        super(ACCountry.KAZAKHSTAN, ACCountry.KAZAKHSTAN.getLanguages().get(0));
    }
}
