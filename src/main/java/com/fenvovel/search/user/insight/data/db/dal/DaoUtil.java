package com.fenvovel.search.user.insight.data.db.dal;

import com.fenvovel.onboard.search.metainfo.IndexMetaInfoService;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.commons.types.Product;
import com.fenvovel.search.commons.types.Program;

import org.apache.commons.lang.StringUtils;

public class DaoUtil {

    /**
     * Falls back to ANDROID when the index service is absent or the program matches none of the
     * listed names.
     */
    public static DevicePlatform getPlatformFromProduct() {
        DevicePlatform deviceType = DevicePlatform.ANDROID;// make android as default

        IndexMetaInfoService indexSvc = ServiceFactory.getIndexMetaInfoService();
        if (indexSvc != null) {
            String program = indexSvc.getProgram();
            // The FORD_GEN3 test passes when that product name occurs within the program text,
            // ignoring case. The other names need an exact case-insensitive match.
            if (StringUtils.containsIgnoreCase(program, Product.FORD_GEN3.name())
                    ||Program.FORD.name().equalsIgnoreCase(program)
                    ||Product.YANGZI.name().equalsIgnoreCase(program)
                    ||Product.RHINE.name().equalsIgnoreCase(program)) {
                deviceType = DevicePlatform.QNX;
            }
        }
        return deviceType;
    }
}
