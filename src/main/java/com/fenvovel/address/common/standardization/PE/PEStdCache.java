/*
 * Builds the Peru standardization cache, keyed by the country and the first language listed for
 * it.
 */
package com.fenvovel.address.common.standardization.PE;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class PEStdCache extends RegionStdCache
{
    public PEStdCache()
    {
        super(ACCountry.PERU, ACCountry.PERU.getLanguages().get(0));
    }
}
