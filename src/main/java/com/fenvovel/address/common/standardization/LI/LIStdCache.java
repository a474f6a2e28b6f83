/*
 * Binds the RegionStdCache base to Liechtenstein and the first language ACCountry lists for it.
 */
package com.fenvovel.address.common.standardization.LI;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class LIStdCache extends RegionStdCache {

    public LIStdCache() {
        // An empty language list for Liechtenstein would make get(0) throw.
        super(ACCountry.LIECHTENSTEIN, ACCountry.LIECHTENSTEIN.getLanguages().get(0));
    }
}
