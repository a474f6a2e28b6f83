/*
 * Binds the standardization cache to Georgia and the first language in its list, which must be
 * non-empty.
 */
package com.fenvovel.address.common.standardization.GE;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class GEStdCache extends RegionStdCache
{
    public GEStdCache()
    {
        super(ACCountry.GEORGIA, ACCountry.GEORGIA.getLanguages().get(0));
    }
}
