/*
 * Binds the cache to Qatar and the first entry of its language list; construction fails if that
 * list is empty.
 */
package com.fenvovel.address.common.standardization.QA;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.standardization.RegionStdCache;

public class QAStdCache extends RegionStdCache {

    public QAStdCache() {

        super(ACCountry.QATAR, ACCountry.QATAR.getLanguages().get(0));
    }
}
