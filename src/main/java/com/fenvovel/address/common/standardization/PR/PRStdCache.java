/*
 * Builds the Puerto Rico standardization cache, keyed by the country and the first language listed
 * for it.
 */
package com.fenvovel.address.common.standardization.PR;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class PRStdCache extends RegionStdCache
{
    public PRStdCache()
    {
        super(ACCountry.PUERTORICO, ACCountry.PUERTORICO.getLanguages().get(0));
    }
}
