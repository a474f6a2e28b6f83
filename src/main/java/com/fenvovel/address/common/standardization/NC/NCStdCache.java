/*
 * Creates the region cache for ACCountry.NORTHERN_CYPRUS from the first entry of its language
 * list; an empty list makes get(0) throw.
 */
package com.fenvovel.address.common.standardization.NC;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class NCStdCache extends RegionStdCache
{
    public NCStdCache()
    {
        super(ACCountry.NORTHERN_CYPRUS,ACCountry.NORTHERN_CYPRUS.getLanguages().get(0));
    }
}
