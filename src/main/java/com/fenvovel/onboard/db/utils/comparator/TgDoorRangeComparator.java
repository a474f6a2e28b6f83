/*
 * Orders door ranges ascending by link id, comparing the ids as Long values.
 */
package com.fenvovel.onboard.db.utils.comparator;

import com.fenvovel.onboard.db.model.TgDoorRange;

import java.util.Comparator;

public class TgDoorRangeComparator implements Comparator<TgDoorRange> {

    @Override
    public int compare(TgDoorRange doorRange1, TgDoorRange doorRange2) {
        return new Long(doorRange1.getLinkId()).compareTo(doorRange2.getLinkId());
    }
}
