/*
 * Binds the region cache to ACCountry.BAHRAIN, using the first entry of that country's language
 * list as its language.
 */
package com.fenvovel.address.common.standardization.BH;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class BHStdCache extends RegionStdCache {
    public BHStdCache() {
        super(
            ACCountry.BAHRAIN,
            ACCountry.BAHRAIN.getLanguages().get(0));
    }
}
