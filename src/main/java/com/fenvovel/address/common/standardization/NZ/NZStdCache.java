/*
 * Builds the New Zealand standardization cache, keyed by the country and the first language listed
 * for it.
 */
package com.fenvovel.address.common.standardization.NZ;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class NZStdCache extends RegionStdCache
{
    public NZStdCache()
    {
        super(ACCountry.NEW_ZEALAND, ACCountry.NEW_ZEALAND.getLanguages().get(0));
    }
}
