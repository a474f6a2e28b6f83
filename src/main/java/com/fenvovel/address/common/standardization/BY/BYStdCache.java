/*
 * Binds the region cache to ACCountry.BELARUS, using the first entry of that country's language
 * list as its language.
 */
package com.fenvovel.address.common.standardization.BY;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class BYStdCache extends RegionStdCache {
    public BYStdCache() {
        super(
            ACCountry.BELARUS,
            ACCountry.BELARUS.getLanguages().get(0));
    }
}
