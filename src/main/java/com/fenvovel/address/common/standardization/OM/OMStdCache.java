/*
 * Builds the Oman standardization cache, keyed by the country and the first language listed for
 * it.
 */
package com.fenvovel.address.common.standardization.OM;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class OMStdCache extends RegionStdCache
{
    public OMStdCache()
    {
        super(ACCountry.OMAN, ACCountry.OMAN.getLanguages().get(0));
    }
}
