package com.fenvovel.onboard.search.wordsuggestion.graph;

import com.fenvovel.onboard.commons.tag.Tag;

public class TransferGraphConfig {

	/**
	 * Every tag used in usGraphPaths must be listed here, or TransferGraph.initialize fails. The
	 * name is only a label.
	 */
	private static final String[][] usGraphNodes = {
		// {type, name}
		{Tag.LANDMARK.toString(), "landmark_node"},
		{Tag.AIRPORT.toString(), "airport_node"},
		{Tag.TOP_BRAND.toString(), "topbrand_node"},

		{Tag.CATEGORYNAME.toString(), "catgory_node"},
		{Tag.BRAND.toString(), "poi_node"},
		{Tag.CITY.toString(), "city_node"},
		{Tag.TOP_CITY.toString(), "topcity_node"},
		{Tag.STREET.toString(), "street_node"},
	};

	/**
	 * Example: TOP_BRAND -> CITY scores 0.3. START -> TOP_BRAND keeps 1.0 from its leaf row, and
	 * CITY -> END keeps 0.4 over 0.3. Row order does not matter, since the highest value wins
	 * either way.
	 */
	private static final String[][] usGraphPaths = {
		// {prob, entry1[, entry2]}: every transfer on the path START -> entry1 [-> entry2] -> END gets prob;
		// an existing transfer keeps the highest prob.

		// score distribution on the leaf node
		{"1.0", Tag.TOP_BRAND.toString()},
		{"1.0", Tag.CATEGORYNAME.toString()},
		{"0.5", Tag.STREET.toString()},
		{"1.0", Tag.BRAND.toString()},
		{"0.8", Tag.AIRPORT.toString()},
		{"0.6", Tag.LANDMARK.toString()},
		{"0.4", Tag.CITY.toString()},
		{"0.3", Tag.TOP_CITY.toString()},

		// score distribution on the (Entity, City)
		{"0.3", Tag.TOP_BRAND.toString(), Tag.CITY.toString()},
		{"0.3", Tag.CATEGORYNAME.toString(), Tag.CITY.toString()},
		{"0.2", Tag.BRAND.toString(), Tag.CITY.toString()},
		{"0.2", Tag.STREET.toString(), Tag.CITY.toString()},

		{"0.3", Tag.CITY.toString(), Tag.TOP_BRAND.toString()},
		{"0.3", Tag.CITY.toString(), Tag.CATEGORYNAME.toString()},
		{"0.2", Tag.CITY.toString(), Tag.BRAND.toString()},
		{"0.2", Tag.CITY.toString(), Tag.STREET.toString()},
		
		{"0.1", Tag.TOP_BRAND.toString(), Tag.TOP_CITY.toString()},
		{"0.1", Tag.BRAND.toString(), Tag.TOP_CITY.toString()},
		{"0.1", Tag.STREET.toString(), Tag.TOP_CITY.toString()},
	};

	public static String[][] getGraphNodes() 
	{
		// This is the shared static array, not a copy. Changing it changes every graph built
		// afterwards.
		return usGraphNodes;
	}
	
	public static String[][] getGraphPaths()
	{
		return usGraphPaths;
	}
}
