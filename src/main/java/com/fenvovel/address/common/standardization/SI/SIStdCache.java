/*
 * Binds the parent cache to Slovenia and to the first language it lists, so that list must not be
 * empty.
 */
package com.fenvovel.address.common.standardization.SI;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class SIStdCache extends RegionStdCache {
    public SIStdCache(){
        super(ACCountry.SLOVENIA, ACCountry.SLOVENIA.getLanguages().get(0));
    }

}
