/*
 * Variant of StreetGramSearchCommand that swaps in StreetOriginalGramQueryBuilder. It keeps the
 * parent's skip rules, the shared document search and the "ADDRESS_STREET_GRAM_FUZZY" label, so
 * results from either gram search carry the same policy. Its sub-commands reach the parent through
 * the list-taking constructor.
 */
package com.fenvovel.onboard.search.address.commands.search;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.commands.AddressBuildCommand;
import com.fenvovel.onboard.search.address.commands.DocumentSearchCommand;
import com.fenvovel.onboard.search.address.commands.QueryBuildCommand;
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetOriginalGramQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>StreetOriginalGramSearchCommand</code>.
 * <p/>
 *
 */
public class StreetOriginalGramSearchCommand
		extends
		StreetGramSearchCommand
{
	
	public StreetOriginalGramSearchCommand()
	{
		super(createcommands());
	}

	/**
	 * Being private and static, this hides rather than overrides the parent's createcommands, and
	 * the parent's no-argument constructor is never used here.
	 */
	private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands()
	{
		List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commandList = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
		commandList.add(new QueryBuildCommand(
				new StreetOriginalGramQueryBuilder()));
		commandList.add(DocumentSearchCommand.getInstance());
		commandList.add(new AddressBuildCommand("ADDRESS_STREET_GRAM_FUZZY"));
		return commandList;
	}
	
}
