package com.fenvovel.onboard.db.tools.comparator;

import com.fenvovel.onboard.db.tools.model.TnAddressPoint;

import java.util.Comparator;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Orders address points by their first door. A point with a null or empty door list, or a null
 * first door, sorts before every point that has a first door. Both record converters sort so, and
 * DbComparationTools compares their lists in order.
 */
public class AddressPointComparator implements Comparator<TnAddressPoint> {
    @Override
    public int compare(TnAddressPoint o1, TnAddressPoint o2) {
        String d1 = CollectionUtils.isEmpty(o1.getDoorList()) ? null : o1.getDoorList().get(0);
        String d2 = CollectionUtils.isEmpty(o2.getDoorList()) ? null : o2.getDoorList().get(0);
        if (d1 == null || d2 == null) {
            return Boolean.compare(d1 != null, d2 != null);
        }
        return d1.compareTo(d2);
    }
}
