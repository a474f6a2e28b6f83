/*
 * Builds the standardization cache for Gibraltar using its first listed language, so that list
 * must not be empty.
 */
package com.fenvovel.address.common.standardization.GI;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class GIStdCache extends RegionStdCache
{
    public GIStdCache()
    {
        super(ACCountry.GIBRALTAR, ACCountry.GIBRALTAR.getLanguages().get(0));
    }
}
