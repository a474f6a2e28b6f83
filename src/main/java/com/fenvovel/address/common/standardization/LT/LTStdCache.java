/*
 * Binds the RegionStdCache base to Lithuania and its first listed language.
 */
package com.fenvovel.address.common.standardization.LT;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class LTStdCache extends RegionStdCache {

    public LTStdCache() {
        // get(0) would throw if ACCountry listed no languages for Lithuania.
        super(ACCountry.LITHUANIA, ACCountry.LITHUANIA.getLanguages().get(0));
    }
}
