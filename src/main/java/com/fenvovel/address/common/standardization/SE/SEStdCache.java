/*
 * Binds the parent cache to Sweden and to the first language Sweden lists, so that list must not
 * be empty.
 */
package com.fenvovel.address.common.standardization.SE;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class SEStdCache extends RegionStdCache {
    public SEStdCache(){
        super(ACCountry.SWEDEN, ACCountry.SWEDEN.getLanguages().get(0));
    }

}
