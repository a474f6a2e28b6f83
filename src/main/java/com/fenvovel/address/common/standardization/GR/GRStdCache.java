/*
 * Creates the cache for Greece with its first listed language; an empty list would make get(0)
 * throw.
 */
package com.fenvovel.address.common.standardization.GR;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class GRStdCache extends RegionStdCache
{
    public GRStdCache()
    {
        super(ACCountry.GREECE, ACCountry.GREECE.getLanguages().get(0));
    }
}
