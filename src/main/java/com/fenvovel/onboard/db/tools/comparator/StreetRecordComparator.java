/*
 * Orders street records by ascending language value, using that value's own compareTo.
 */
package com.fenvovel.onboard.db.tools.comparator;

import com.fenvovel.onboard.db.tools.model.StreetRecord;

import java.util.Comparator;

public class StreetRecordComparator implements Comparator<StreetRecord>{
    @Override
    public int compare(StreetRecord o1, StreetRecord o2) {
        return o1.getLang().compareTo(o2.getLang());
    }
}
