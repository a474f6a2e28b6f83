package com.fenvovel.address.common.standardization.VE;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StandardizerFactory;

public class VEStdCache extends RegionStdCache {

    public VEStdCache() {
        // Uses the first language listed for Venezuela, so that list must have at least one entry.
        super(StandardizerFactory.getInstance().getStandardizer(ACCountry.VENEZUELA,
                ACCountry.VENEZUELA.getLanguages().get(0)));
    }

}
