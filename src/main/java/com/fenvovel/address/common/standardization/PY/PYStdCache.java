/*
 * Binds the cache to the country parsed from "PY" and the first entry of its language list,
 * parsing the code twice; an empty list makes get(0) throw.
 */
package com.fenvovel.address.common.standardization.PY;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class PYStdCache extends RegionStdCache {

    public PYStdCache() {

        super(ACCountry.parse("PY"),
                ACCountry.parse("PY").getLanguages().get(0));
    }
}
