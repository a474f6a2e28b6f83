/*
 * Place data sources, each with a short code name, plus a lookup from a code back to its constant.
 */
package com.fenvovel.search.policy.datatypes;

import java.util.HashMap;
import java.util.Map;

public enum PlaceDataSource {
    ALL("ALL"),
    HERE_CORE("NOCO"),
    HERE_EXTEND_LISTING("NOEL"),
    HERE_LONELY_PLANET("NOLP"),
    HERE_FUEL_TYPE("NOFT"),
    HERE_WCITY("WCITY"),
    HERE_MICH("MICH"),
    HERE_SIRIUS("SIRIUS"),
    HAC_FUEL("HAC_FUEL"),
    HAC_PARKING("HAC_PARKING"),
    HAC_EV_CHARGING("HAC_EV_CHARGING"),
    TN_COUPON("TN_COUPON");

    private String dataSourceName;

    private static Map<String,PlaceDataSource> internalMap;
    static {
        internalMap = new HashMap<String, PlaceDataSource>();
        for(PlaceDataSource dataSource: PlaceDataSource.values()){
            internalMap.put(dataSource.getDataSourceName(), dataSource);
        }
    }

    PlaceDataSource(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getDataSourceName()
    {
        return dataSourceName;
    }

    public static PlaceDataSource fromDataSourceName(String dataSourceName) {
        PlaceDataSource placeDataSource = null;
        if(dataSourceName != null) {
            // Input is upper-cased before lookup, so "noco" gives HERE_CORE, while "HERE_CORE" or
            // any unknown code gives null.
            placeDataSource = internalMap.get(dataSourceName.toUpperCase());
        }

        return placeDataSource;
    }
}
