/*
 * Creates the Chilean standardization cache for Chile and the first language in its language list,
 * which therefore must not be empty.
 */
package com.fenvovel.address.common.standardization.CL;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class CLStdCache extends RegionStdCache {
    
    public CLStdCache() {
        super(ACCountry.CHILE,
                ACCountry.CHILE.getLanguages().get(0));
    }

}
