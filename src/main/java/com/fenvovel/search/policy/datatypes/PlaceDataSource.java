package com.fenvovel.search.policy.datatypes;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Describes place data source definition.
 *
 */
public enum PlaceDataSource {

    /**
     * Indicates all place data sources
     */
    ALL("ALL"),
    /**
     * Indicates place data source is address search, and belongs to HERE NOCO
     * data source
     */
    HERE_CORE("NOCO"),
    /**
     * Indicates place data source is address search, and belongs to HERE NOEL
     * data source
     */
    HERE_EXTEND_LISTING("NOEL"),
    /**
     * Indicates place data source is address search, and belongs to HERE NOLP
     * data source
     */
    HERE_LONELY_PLANET("NOLP"),
    /**
     * Indicates place data source is address search, and belongs to HERE NOFT
     * data source
     */
    HERE_FUEL_TYPE("NOFT"),
    /**
     * Indicates place data source is address search, and belongs to HERE
     * WCITY/WCITY data source
     */
    HERE_WCITY("WCITY"),
    /**
     * Indicates place data source is address search, and belongs to HERE
     * MICH/MICH data source
     */
    HERE_MICH("MICH"),

    HERE_SIRIUS("SIRIUS"),

    /**
     * Indicates place data source is fuel, and belongs to HAC fuel data source
     */
    HAC_FUEL("HAC_FUEL"),


    /**
     * Indicates place data source is parking, and belongs to HAC parking data source
     */
    HAC_PARKING("HAC_PARKING"),

    /**
     * Indicates place data source is ev charging, and belongs to HAC ev charging data source
     *
     */
    HAC_EV_CHARGING("HAC_EV_CHARGING"),

    /**
     * Indicates place data source is coupon place, of data source TN_COUPON
     */
    TN_COUPON("TN_COUPON");

    /**
     * This is the key for fromDataSourceName, not the constant name: HERE_CORE is found by "NOCO",
     * not by "HERE_CORE".
     */
    private String dataSourceName;

    PlaceDataSource(String dataSourceName) {
        this.dataSourceName = dataSourceName;
    }

    public String getDataSourceName() {
        return dataSourceName;
    }

    /**
     * Filled once, when the enum class loads, with one entry per constant keyed by its data source
     * name.
     */
    private static Map<String, PlaceDataSource> internalMap = new HashMap<String, PlaceDataSource>();

    static {

        for (PlaceDataSource dataSource : PlaceDataSource.values()) {
            internalMap.put(dataSource.getDataSourceName(), dataSource);
        }

    }

    /**
     * Return specific data source from give string.
     *
     * @param dataSourceName data source which want to get in its string
     * @return enum of mapping data source
     */
    public static PlaceDataSource fromDataSourceName(String dataSourceName) {
        PlaceDataSource placeDataSource = null;

        if (dataSourceName != null) {
            // The lookup ignores case only because every stored name is upper case, so "noco"
            // becomes "NOCO" and returns HERE_CORE. Locale.ROOT keeps upper-casing from depending
            // on the default locale, for example the Turkish dotted i.
            placeDataSource = internalMap.get(dataSourceName.toUpperCase(Locale.ROOT));
        }

        // Null for a null name or one that no constant carries.
        return placeDataSource;
    }

}
