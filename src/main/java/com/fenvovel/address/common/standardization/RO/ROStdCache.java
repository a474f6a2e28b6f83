/*
 * Binds the cache to Romania and the first entry of its language list; construction fails if that
 * list is empty.
 */
package com.fenvovel.address.common.standardization.RO;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class ROStdCache extends RegionStdCache {

    public ROStdCache() {

        super(ACCountry.ROMANIA, ACCountry.ROMANIA.getLanguages().get(0));
    }
}
