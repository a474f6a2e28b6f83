/*
 * Creates the cache for Hungary with its first listed language; an empty list would make get(0)
 * throw.
 */
package com.fenvovel.address.common.standardization.HU;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class HUStdCache extends RegionStdCache
{
    public HUStdCache()
    {
        super(ACCountry.HUNGARY, ACCountry.HUNGARY.getLanguages().get(0));
    }
}
