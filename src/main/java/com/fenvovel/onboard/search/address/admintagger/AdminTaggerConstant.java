/*
 * Holds the regions in which city alias tagging is turned off, for classes that implement it.
 */
package com.fenvovel.onboard.search.address.admintagger;

import com.fenvovel.address.common.datatype.Region;

import java.util.Arrays;
import java.util.List;

public interface AdminTaggerConstant {
    List<Region> DISABLE_REGIONS = Arrays.asList(Region.CN, Region.KR, Region.TW, Region.MEA, Region.IL);
}
