/*
 * Builds the Poland standardization cache, keyed by the country and the first language listed for
 * it.
 */
package com.fenvovel.address.common.standardization.PL;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class PLStdCache extends RegionStdCache
{
    public PLStdCache()
    {
        super(ACCountry.POLAND, ACCountry.POLAND.getLanguages().get(0));
    }
}
