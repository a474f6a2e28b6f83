/*
 * Runs an n-gram street search: StreetGramQueryBuilder builds the query, the shared document
 * search runs it, and AddressBuildCommand tags results "ADDRESS_STREET_GRAM_FUZZY". The
 * list-taking constructor lets StreetOriginalGramSearchCommand keep these skip rules with its own
 * sub-commands. In the CN region, isSkipped calls isContainedNeededType to compare suffix street
 * types between the standardized request and the found addresses.
 */
package com.fenvovel.onboard.search.address.commands.search;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.commands.AddressBuildCommand;
import com.fenvovel.onboard.search.address.commands.DocumentSearchCommand;
import com.fenvovel.onboard.search.address.commands.QueryBuildCommand;
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetGramQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.SearchContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * <code>StreetGramSearchCommand</code>.
 * <p/>
 *
 */
public class StreetGramSearchCommand
		extends
		CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{

	@Override
	protected boolean isSkipped(
			RequestWrapper<GeoCodingRequest> requestWrapper,
			ContextWrapper<GeoCodingContext> contextWrapper,
			ResponseWrapper<GeoCodingResponse> responseWrapper)
	{

		// Outside the CN region, any address from earlier steps skips this step.
		if (responseWrapper.getResponse().getAddresses().size() > 0)
		{
			// in CN, keep searching unless a result carries the requested suffix street type
			if (Region.is(Region.CN) && !isContainedNeededType(requestWrapper,responseWrapper))
				return false;
			return true;
		}
		// With no results yet, only the DOOR_ZIP_OVERLAP tag skips the step. A null context or an
		// empty tag set lets it run.
		SearchContext context=requestWrapper.getRequest().getSearchContext();
		if(null != context && CollectionUtils.isNotEmpty(context.getTagContext()) 
				&& context.getTagContext().contains(SearchContext.TagContext.DOOR_ZIP_OVERLAP))
			return true;
		return false;
	}

	public StreetGramSearchCommand()
	{
		super(createcommands());
	}
	
	/**
	 * Lets a subclass supply its own sub-command list while keeping the skip rules defined here.
	 */
	public StreetGramSearchCommand(List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands)
	{
		super(commands);
	}

	private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands()
	{
		List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commandList = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
		commandList.add(new QueryBuildCommand(new StreetGramQueryBuilder()));
		commandList.add(DocumentSearchCommand.getInstance());
		commandList.add(new AddressBuildCommand("ADDRESS_STREET_GRAM_FUZZY"));
		return commandList;
	}
	/**
	 * Returns true when the request's standardized street has a non-empty suffix street type that
	 * equals, ignoring case, the suffix type of at least one found address. For example, a request
	 * suffix "St" matches a result suffix "ST". An empty or null request suffix returns false,
	 * which in CN keeps the gram search running.
	 */
	private static boolean isContainedNeededType(RequestWrapper<GeoCodingRequest> wrapper,
			ResponseWrapper<GeoCodingResponse> responseWrapper){
		String suffixStreetType=wrapper.getRequest().getStdAddress().getStreet().getSuffixStreetType();
		if(StringUtils.isNotEmpty(suffixStreetType) ){
			for(GeoCodedAddress gca : responseWrapper.getResponse().getAddresses()){
				if(suffixStreetType.equalsIgnoreCase(gca.getAddress().getStreet().getSuffixStreetType()))
					return true;
			}
		}
		
		return false;
	}
}
