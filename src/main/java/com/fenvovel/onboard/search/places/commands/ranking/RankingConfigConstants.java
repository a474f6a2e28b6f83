/*
 * String keys and fixed values for the distance-band ranking configuration: module names,
 * per-category ranking types, scorer settings and diversity options.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

public interface RankingConfigConstants {

    public static final String KEYWORD = "keyword";
    public static final String CATEGORY = "cat";
    /**
     * A key ending in this suffix names a ranking module, and the module name is the key with the
     * suffix removed.
     */
    public static final String MODULE_SUFFIX = ".module";
    public static final String FILE_KEY = "file";
    public static final String STANDARDIZATION = "standardization";
    public static final String FEATURES = "features";
    public static final String WEIGHTS = "weights";
    /**
     * Keys under this prefix map a category key such as cat.default to a module name.
     */
    public static final String RANKTYPE = "ranking.type";
    public static final String DEFAULT = "default";
    public static final String DISTANCE_BANDS = "distance_bands";
    public static final String SEPARATOR = ",";
    public static final String BRAND_DIVERSITY = "brand_diversity";
    public static final String CATEGORY_DIVERSITY = "category_diversity";


    public static final String DRIVE_ROUTE_CATEGORY = "driveroute.cat";
    public static final String DRIVE_ROUTE_BRAND = "driveroute.brand";
    public static final String DRIVE_ROUTE_BRAND_FACET = "driveroute.brandfacet";

    public static final String TWO_STAGE = "twostage";

}
