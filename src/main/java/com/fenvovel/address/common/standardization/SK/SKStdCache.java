/*
 * Binds the parent cache to Slovakia and to the first language it lists, so that list must not be
 * empty.
 */
package com.fenvovel.address.common.standardization.SK;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class SKStdCache extends RegionStdCache {
    public SKStdCache(){
        super(ACCountry.SLOVAKIA, ACCountry.SLOVAKIA.getLanguages().get(0));
    }

}
