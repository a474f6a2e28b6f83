package com.fenvovel.address.common.standardization.GR;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StandardizerFactory;

public class GRStdCache extends RegionStdCache
{
    public GRStdCache()
    {
        // Uses the first language listed for Greece, so that list must not be empty.
        super(StandardizerFactory.getInstance().getStandardizer(ACCountry.GREECE, (ACLanguage) ACCountry.GREECE.getLanguages().get(0)));
    }
}
