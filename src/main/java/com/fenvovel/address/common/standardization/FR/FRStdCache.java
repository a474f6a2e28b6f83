/*
 * Region cache for France, keyed by the country and the first language listed for it.
 */
package com.fenvovel.address.common.standardization.FR;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class FRStdCache extends RegionStdCache {
    public FRStdCache() {
        super(ACCountry.FRANCE, 
                ACCountry.FRANCE.getLanguages().get(0));
    }
}
