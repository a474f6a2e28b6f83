/*
 * Builds the Mexico region cache keyed by ACCountry.MEXICO and its first listed language; an empty
 * list would throw.
 */
package com.fenvovel.address.common.standardization.MX;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class MXStdCache extends RegionStdCache
{
    public MXStdCache()
    {
        super(ACCountry.MEXICO, ACCountry.MEXICO.getLanguages().get(0));
    }
}
