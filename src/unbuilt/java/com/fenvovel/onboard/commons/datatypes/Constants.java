/*
 * Holds classpath resource paths for onboard data files and resolves the path of the DB properties
 * file for a region and locale, preferring a locale-specific file over the region default.
 */
package com.fenvovel.onboard.commons.datatypes;

import com.fenvovel.address.common.datatype.Region;

import java.net.URL;

public class Constants {

    public static final String BRANDTAGS = "/brandtags.txt";
    public static final String TOPBRANDS = "/TopBrands.txt";

    /**
     * Path of the DB properties file; the leading slash joins it to the directory built in
     * getDBConfigPath.
     */
    private static final String DB_CONFIG_PATH = "/index.db.properties"; 

    public static final String CATEGORYLABELFREQ = "/categoryLabelsFreq.csv";

    public static final String GROUP_CONFIG_PATH = "/group.properties";
    public static final String ONBOARD_SEARCH_RESOURCE_ROOT_PATH = "search/";
    public static final String ONBOARD_MISC_RESOURCE_ROOT_PATH = "misc/";

    public static final double METERS_IN_ONE_MILE = 1609.344;

    /**
     * For locale "EN_US", checks search/<region>/en_us/index.db.properties on the classpath and
     * returns it if the file exists; otherwise it returns search/<region>/index.db.properties,
     * which is not checked for existence.
     */
    public static String getDBConfigPath(Region region, String locale) {
    	String dbConfigPath = ONBOARD_SEARCH_RESOURCE_ROOT_PATH + region + "/" + locale.toLowerCase() + DB_CONFIG_PATH;
        URL resource = Constants.class.getClassLoader().getResource(dbConfigPath);
        if (resource != null) return dbConfigPath;
        return ONBOARD_SEARCH_RESOURCE_ROOT_PATH + region + DB_CONFIG_PATH;
    }

    /**
     * Equals METERS_IN_ONE_MILE divided by 1000.
     */
    public final static double KM_IN_ONE_MILE = 1.609344;
}
