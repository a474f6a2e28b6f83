/*
 * Maps each data source constant to its source name string and looks a constant up from that
 * string. The lookup table is built once, when the enum is initialized.
 */
package com.fenvovel.onboard.commons.datatypes;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public enum PlaceDataSource {
    HERE_CORE("NOCO"),
    HERE_EXTEND_LISTING("NOEL"),
    HERE_LONELY_PLANET("NOLP"),
    HERE_FUEL_TYPE("NOFT"),
    HERE_WCITY("WCITY"),
    HERE_MICH("MICH"),

    HAC_FUEL("HAC_FUEL"),
    HAC_PARKING("HAC_PARKING"),
    HAC_EV_CHARGING("HAC_EV_CHARGING"),

    TN_COUPON("TN_COUPON");

    String dataSourceName;

    PlaceDataSource(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * Filled in the static block below, after all constants exist; keys are the names given in the
     * constructors.
     */
    private static Map<String, PlaceDataSource> internalMap = new HashMap<String, PlaceDataSource>();

    static {
        PlaceDataSource[] values = PlaceDataSource.values();
        for ( PlaceDataSource value:values){
            internalMap.put(value.getDataSourceName(), value);
        }
    }

    /**
     * Upper-cases the input first, so "noco" finds HERE_CORE. Unknown names and null input give
     * null.
     */
    public static PlaceDataSource fromDataSourceName(String dataSourceName) {
        return internalMap.get(StringUtils.upperCase(dataSourceName));
    }


}
