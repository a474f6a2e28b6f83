/*
 * Holds shared resource paths, unit conversions, street-type words and door-number patterns.
 * getDBConfigPath is the only logic: it picks a city-level database config when the class loader
 * finds one, and the region-level one otherwise.
 */
package com.fenvovel.onboard.commons.datatypes;

import com.fenvovel.address.common.datatype.Region;

import java.util.Locale;
import java.util.regex.Pattern;

public class Constants
{
	public static final String BRANDTAGS = "/brandtags.txt";
	public static final String TOPBRANDS = "/TopBrands.txt";
	private static final String DB_CONFIG_PATH = "/index.db.properties";
	public static final String CATEGORYLABELFREQ = "/categoryLabelsFreq.csv";
	public static final String GROUP_CONFIG_PATH = "/group.properties";

	public static final String ONBOARD_SEARCH_RESOURCE_ROOT_PATH = "search/";

	public static final String ONBOARD_MISC_RESOURCE_ROOT_PATH = "misc/";

	public static final String STREET_TYPE_INTERCHANGE_ENG = "interchange";

	public static final String STREET_TYPE_INTERCHANGE_CHI = "\u4ea4\u6d41\u9053";

	/**
	 * cityBookId must be non-null. With cityBookId "AB12" it first tries
	 * search/<region>/ab12/index.db.properties, then falls back to
	 * search/<region>/index.db.properties, where the region text comes from Region.toString.
	 */
	public static String getDBConfigPath(Region region, String cityBookId)
	{
		String path = ONBOARD_SEARCH_RESOURCE_ROOT_PATH + region + "/" + cityBookId.toLowerCase(Locale.ROOT) + DB_CONFIG_PATH;

		if (Constants.class.getClassLoader().getResource(path) != null)
		{
			return path;
		}
		else
		{
			return ONBOARD_SEARCH_RESOURCE_ROOT_PATH + region + DB_CONFIG_PATH;
		}
	}

	public final static double METERS_IN_ONE_MILE = 1609.344;

	public final static double KM_IN_ONE_MILE = 1.609344;

	/**
	 * The three patterns capture the two numbers of forms such as 12之3, 12號之3 and 12之3号, each
	 * matched against the whole string.
	 */
	public static final Pattern DOOR_RANGE_PATTERN_1 = Pattern.compile("^(\\d+)之(\\d+)$");
	public static final Pattern DOOR_RANGE_PATTERN_2 = Pattern.compile("^(\\d+)(號|号)之(\\d+)$");
	public static final Pattern DOOR_RANGE_PATTERN_3 = Pattern.compile("^(\\d+)之(\\d+)(號|号)$");
	public static final String HYPHEN = "-";
	public static final String HAO = "號";
	public static final String ZHI = "之";
}
