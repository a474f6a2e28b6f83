/*
 * Binds the RegionStdCache base to South Korea, with ACLanguage.KOREAN given explicitly as its
 * language.
 */
package com.fenvovel.address.common.standardization.KR;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class KRStdCache extends RegionStdCache {

    public KRStdCache() {
        super(ACCountry.SOUTH_KOREA, ACLanguage.KOREAN);
    }
}
