/*
 * Reports whether the running index belongs to one fixed program in one of six regions, reading
 * both values from the index meta-info service.
 */
package com.fenvovel.entity.bindings.android.embedded.util;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.HashSet;
import java.util.Set;

public class EntityRuntimeUtil {
    private static Set<Region> FORD_GEN3_MY17_REGIONS = new HashSet<Region>();
    static {
        FORD_GEN3_MY17_REGIONS.add(Region.NA);
        FORD_GEN3_MY17_REGIONS.add(Region.EU);
        FORD_GEN3_MY17_REGIONS.add(Region.TR);
        FORD_GEN3_MY17_REGIONS.add(Region.SA);
        FORD_GEN3_MY17_REGIONS.add(Region.ANZ);
        FORD_GEN3_MY17_REGIONS.add(Region.CN);
    }

    public static boolean isFordMY17Instance() {
        // The service is not null-checked here, so it must be available before this is called.
        String program = ServiceFactory.getIndexMetaInfoService().getProgram();
        Region region = ServiceFactory.getIndexMetaInfoService().getRegion();
        // The program match ignores case; a null program yields false.
        return "FORD".equalsIgnoreCase(program) && FORD_GEN3_MY17_REGIONS.contains(region);
    }
}
