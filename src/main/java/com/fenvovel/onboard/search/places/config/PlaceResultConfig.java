package com.fenvovel.onboard.search.places.config;

import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 *  Use to define some data format used in POI
 */
public class PlaceResultConfig {

    /**
     * List the poi attrs which no need to return under Denali
     */
    public static final Set<PlaceAttr> DENALI_ATTR_EXCLUDE_LIST = new HashSet<>(Arrays.asList(PlaceAttr.PHONE,
                                                                                              PlaceAttr.WEBSITE,
                                                                                              PlaceAttr.EMAIL));


    /**
     * An attribute is returned unless Denali applies and the attribute is in the exclude set. A
     * null attribute is not in the set, so it gives true.
     */
    public static boolean needAttrInSERP(PlaceAttr attr) {
        if (QueryIdentifierHelper.isDenali() && DENALI_ATTR_EXCLUDE_LIST.contains(attr)) {
            return false;
        }
        return true;
    }

    /**
     * Under Denali no volatile attribute is returned; there is no per-attribute exception.
     */
    public static boolean needVolatileAttrInSERP() {
        // volatile attrs are not returned under Denali
        if (QueryIdentifierHelper.isDenali()) {
            return false;
        }
        return true;
    }

    /**
     * Only these attributes can be checked against the Denali exclude set.
     */
    public static enum PlaceAttr {
        PHONE, WEBSITE, EMAIL
    }

}
