package com.fenvovel.onboard.commons.datatypes;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public enum PlaceDataSource {
    HERE_CORE("NOCO"), //Here normal POI layer
    HERE_EXTEND_LISTING("NOEL"), // Here extended listing data 
    HERE_LONELY_PLANET("NOLP"), //here Lonely Planet layer
    HERE_FUEL_TYPE("NOFT"), // Here fuel type data

    HERE_WCITY("WCIT"), //here world city data
    HERE_MICH("MICH"),
    HERE_NOSU("NOSU"),
    HERE_NOTS("NOTS"),

    HAC_FUEL("HAC_FUEL"), // HAC fuel POI layer
    HAC_PARKING("HAC_PARKING"), //HAC Parking POI layer
    HAC_EV_CHARGING("HAC_EV_CHARGING"), // HAC EV Charging POI layer

    HC_PLACE("HC_PLACE"),
    HC_GEOCODING("HC_GEOCODING"),

    STATIC_ALL("STATIC_ALL"),

    AXF("AXF"),

    DOEF("DOEF"),

    USTA("USTA"),

    RDFPOI("RDFPOI"),

    SIFB("SIFB"), //Sirius FB layer
    SITB("SITB"), //Sirius TB layer
    SILW("SILW"), //Sirius LW layer
    SHFB("SHFB"),
    SHTB("SHTB"),
    SHLW("SHLW"),

    SIEV("SIEV"), //Sirius EV charging station
    SIPK("SIPK"),   //Sirius parking
    FACT("FACT"),
    TOYOTA("TOYOTA"), //toyota poi

    YEXT("YEXT"),
    TN_COUPON("TN_COUPON");






    /**
     * Lookup from data source name to constant, filled once when the class loads. Names must stay
     * unique, or a later constant replaces an earlier one here.
     */
    private static Map<String, PlaceDataSource> internalMap = new HashMap<String, PlaceDataSource>();

    static {
        for (PlaceDataSource ds : PlaceDataSource.values()) {
            internalMap.put(ds.getDataSourceName(), ds);
        }
    }

    private PlaceDataSource(String dataSourceName){
        this.dataSourceName = dataSourceName;
    }

    String dataSourceName;

    public String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * Input is upper-cased first, so "noco" resolves to HERE_CORE. This only works while every
     * name is all upper case. Unknown or null names return null.
     */
    public static PlaceDataSource fromDataSourceName(String dsName) {
        return internalMap.get(StringUtils.upperCase(dsName));
    }

}
