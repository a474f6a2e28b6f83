/*
 * Builds the Norway standardization cache, keyed by the country and the first language listed for
 * it.
 */
package com.fenvovel.address.common.standardization.NO;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class NOStdCache extends RegionStdCache
{
    public NOStdCache()
    {
        super(ACCountry.NORWAY, ACCountry.NORWAY.getLanguages().get(0));
    }
}
