/*
 * Builds the region cache for this country using the first entry of its language list; an empty
 * list makes get(0) throw.
 */
package com.fenvovel.address.common.standardization.MK;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class MKStdCache extends RegionStdCache
{
    public MKStdCache()
    {
        super(ACCountry.FORMER_YUGOSLAV_REPUBLIC_OF_MACEDONIA,ACCountry.FORMER_YUGOSLAV_REPUBLIC_OF_MACEDONIA.getLanguages().get(0));
    }
}
