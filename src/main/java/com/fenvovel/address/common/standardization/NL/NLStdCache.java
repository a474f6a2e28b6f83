/*
 * Builds the Netherlands region cache from ACCountry.NETHERLANDS and its first listed language;
 * get(0) throws on an empty list.
 */
package com.fenvovel.address.common.standardization.NL;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class NLStdCache extends RegionStdCache
{
    public NLStdCache()
    {
        super(ACCountry.NETHERLANDS,ACCountry.NETHERLANDS.getLanguages().get(0));
    }
}
