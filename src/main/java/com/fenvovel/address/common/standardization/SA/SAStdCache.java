/*
 * Binds the parent cache to Saudi Arabia and to the first language its country entry lists, so
 * that list must not be empty.
 */
package com.fenvovel.address.common.standardization.SA;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class SAStdCache extends RegionStdCache {
    public SAStdCache(){
        super(ACCountry.SAUDI_ARABIA, ACCountry.SAUDI_ARABIA.getLanguages().get(0));
    }

}
