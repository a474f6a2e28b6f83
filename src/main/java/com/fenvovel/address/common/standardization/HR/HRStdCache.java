/*
 * Creates the cache for Croatia with its first listed language, which must exist.
 */
package com.fenvovel.address.common.standardization.HR;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class HRStdCache extends RegionStdCache
{
    public HRStdCache()
    {
        super(ACCountry.CROATIA, ACCountry.CROATIA.getLanguages().get(0));
    }
}
