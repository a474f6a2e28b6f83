/*
 * Binds the cache to Russia and the first entry of its language list; construction fails if that
 * list is empty.
 */
package com.fenvovel.address.common.standardization.RU;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class RUStdCache extends RegionStdCache {

    public RUStdCache() {

        super(ACCountry.RUSSIA, ACCountry.RUSSIA.getLanguages().get(0));
    }
}
