package com.fenvovel.onboard.commons;

import com.fenvovel.search.commons.types.Program;
import com.fenvovel.search.commons.types.Region;
import com.fenvovel.search.commons.types.SearchMode;

/**
 * Returns fixed values; nothing here reads configuration.
 */
public class SearchRuntime
{

	public static Region getRegion()
	{
		return Region.NA;
	}

	public static Program getProgram()
	{
		return Program.DENALI;
	}

	public static SearchMode getSearchMode()
	{
		return SearchMode.Onboard;
	}

}
