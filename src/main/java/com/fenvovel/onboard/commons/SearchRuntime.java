package com.fenvovel.onboard.commons;

import com.fenvovel.onboard.search.metainfo.IndexMetaInfoService;
import com.fenvovel.search.commons.types.Program;
import com.fenvovel.search.commons.types.Region;
import com.fenvovel.search.commons.types.SearchMode;

/**
 * The program, region, quarter and search mode the process runs for. Until initialize is called
 * they are the defaults below (DENALI, NA, no quarter, onboard search).
 */
public class SearchRuntime
{

	private static volatile Region region = Region.NA;

	private static volatile Program program = Program.DENALI;

	private static volatile String quarter = null;

	private static volatile SearchMode searchMode = SearchMode.Onboard;

	/**
	 * Sets the runtime from the arguments of an index build.
	 */
	public static void initialize(Program program, com.fenvovel.address.common.datatype.Region region, String quarter,
			SearchMode searchMode)
	{
		if (program != null)
			SearchRuntime.program = program;
		if (region != null)
			SearchRuntime.region = Region.valueOf(region.name());
		SearchRuntime.quarter = quarter;
		if (searchMode != null)
			SearchRuntime.searchMode = searchMode;
	}

	/**
	 * Sets the program, region and quarter from the metainfo.properties of the indexes being
	 * searched; the search mode stays as it is.
	 */
	public static void initialize(IndexMetaInfoService indexMetaInfoService)
	{
		initialize(Program.parse(indexMetaInfoService.getProgram()), indexMetaInfoService.getRegion(),
				indexMetaInfoService.getQuarter(), null);
	}

	public static Region getRegion()
	{
		return region;
	}

	public static Program getProgram()
	{
		return program;
	}

	public static String getQuarter()
	{
		return quarter;
	}

	public static SearchMode getSearchMode()
	{
		return searchMode;
	}

}
