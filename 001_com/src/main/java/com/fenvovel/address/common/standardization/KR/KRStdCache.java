package com.fenvovel.address.common.standardization.KR;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StandardizerFactory;

public class KRStdCache extends RegionStdCache {

    public KRStdCache() {
        // Uses KOREAN directly instead of taking the country's first listed language.
        super(StandardizerFactory.getInstance().getStandardizer(ACCountry.SOUTH_KOREA, ACLanguage.KOREAN));
    }
}
