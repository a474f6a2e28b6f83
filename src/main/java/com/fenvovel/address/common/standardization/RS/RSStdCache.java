/*
 * Binds the cache to Serbia and the first entry of its language list; construction fails if that
 * list is empty.
 */
package com.fenvovel.address.common.standardization.RS;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class RSStdCache extends RegionStdCache {

    public RSStdCache() {

        super(ACCountry.SERBIA, ACCountry.SERBIA.getLanguages().get(0));
    }
}
