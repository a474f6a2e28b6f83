/*
 * Creates the Swiss standardization cache for Switzerland and the first language in its language
 * list, which therefore must not be empty.
 */
package com.fenvovel.address.common.standardization.CH;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class CHStdCache extends RegionStdCache {
    
    public CHStdCache() {
        super(ACCountry.SWITZERLAND,
                ACCountry.SWITZERLAND.getLanguages().get(0));
    }

}
