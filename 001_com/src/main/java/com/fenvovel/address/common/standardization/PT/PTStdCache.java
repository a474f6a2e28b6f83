package com.fenvovel.address.common.standardization.PT;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StandardizerFactory;

public class PTStdCache extends RegionStdCache {

    public PTStdCache() {

        // Takes the factory's standardizer for Portugal's first listed language; an empty language
        // list makes get(0) fail.
        super(StandardizerFactory.getInstance().getStandardizer(ACCountry.PORTUGAL, (ACLanguage) ACCountry.PORTUGAL.getLanguages().get(0)));
    }
}
