/*
 * Builds the Taiwan standardizer cache keyed by ACLanguage.CHOLON, whereas the English Taiwan
 * cache passes ACLanguage.ENGLISH.
 */
package com.fenvovel.address.common.standardization.TW;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;

/**
 * Taiwan standardizer cache impl.
 */
public class TWStdCache extends RegionStdCache {
    public TWStdCache() {
        super(ACCountry.TAIWAN, ACLanguage.CHOLON);
    }
}
