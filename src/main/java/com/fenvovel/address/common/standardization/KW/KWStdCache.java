/*
 * Binds the RegionStdCache base to Kuwait and its first listed language.
 */
package com.fenvovel.address.common.standardization.KW;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class KWStdCache extends RegionStdCache {

    public KWStdCache() {
        // If ACCountry listed no languages for Kuwait, get(0) would throw here.
        super(ACCountry.KUWAIT, ACCountry.KUWAIT.getLanguages().get(0));
    }
}
