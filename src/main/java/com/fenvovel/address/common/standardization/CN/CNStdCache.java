/*
 * Creates the Chinese standardization cache for China, with Chinese passed directly rather than
 * taken from the country's language list.
 */
package com.fenvovel.address.common.standardization.CN;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class CNStdCache extends RegionStdCache {
    
    public CNStdCache() {
        super(ACCountry.CHINA,
                ACLanguage.CHINESE);
    }

}
