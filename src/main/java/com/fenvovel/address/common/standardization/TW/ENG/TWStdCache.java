/*
 * Builds the Taiwan standardizer cache for English, passing ACLanguage.ENGLISH explicitly instead
 * of the country's first listed language.
 */
package com.fenvovel.address.common.standardization.TW.ENG;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;

/**
 * ENGLISH Taiwan City & State standardizer cache impl.
 */
public class TWStdCache extends RegionStdCache {
    public TWStdCache() {
        super(ACCountry.TAIWAN, ACLanguage.ENGLISH);
    }
}
