package com.fenvovel.onboard.index.address.splitter;

/**
 * Splits the road list of a feature into its road strings. Like the admin list, the roads are
 * separated by '|', and a '|' escaped with a backslash stays inside a road.
 */
public class RoadSplitter extends AbstractSplitter{

	/**
	 * Only code in this package can create one; Splitter.getRoadSplitter hands out the shared
	 * instance.
	 */
	protected RoadSplitter(){
		separator ="|";
	}
	
	@Override
	public String getSeparator()
	{
		return separator;
	}

}
