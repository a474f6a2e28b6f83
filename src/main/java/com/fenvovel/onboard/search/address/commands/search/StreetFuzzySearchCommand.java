/*
 * Runs a fuzzy street-body search: StreetBodyFuzzyQueryBuilder builds the query, the shared
 * DocumentSearchCommand runs it, and AddressBuildCommand tags results "ADDRESS_FUZZY". isSkipped
 * gates the pass using the request and the response so far. It rules out alphabetic streets in
 * Chinese locales, requests tagged as brand or category streets, responses that already hold
 * addresses, and requests asking for an exact match.
 */
package com.fenvovel.onboard.search.address.commands.search;

import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.commands.AddressBuildCommand;
import com.fenvovel.onboard.search.address.commands.DocumentSearchCommand;
import com.fenvovel.onboard.search.address.commands.QueryBuildCommand;
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetBodyFuzzyQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.SearchContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * <code>StreetFuzzySearchCommand</code>.
 * <p/>
 *
 */
public class StreetFuzzySearchCommand
		extends
		CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{

	@Override
	protected boolean isSkipped(
			RequestWrapper<GeoCodingRequest> requestWrapper,
			ContextWrapper<GeoCodingContext> contextWrapper,
			ResponseWrapper<GeoCodingResponse> responseWrapper)
	{
		GeoCodingRequest request = requestWrapper.getRequest();
        // Both simplified and traditional Chinese locales are checked. Under them, a street
        // written only in letters skips the step, while a null address leaves the decision to the
        // later checks.
        if(Locale.SIMPLIFIED_CHINESE.equals(request.getLocale()) || Locale.TRADITIONAL_CHINESE.equals(request.getLocale()))
        {
            if (request.getAddress() != null && StringHelper.isAlpha(request.getAddress().getStreet()))
                return true;
        }
        // Either tag alone is enough to skip. A null search context or an empty tag set falls
        // through to the final check.
        if(null != request.getSearchContext() && CollectionUtils.isNotEmpty(request.getSearchContext().getTagContext()) )
        {
        	Set<SearchContext.TagContext> tags = request.getSearchContext().getTagContext();
        	if(tags.contains(SearchContext.TagContext.BRAND_STREET) || tags.contains(SearchContext.TagContext.STREET_IS_CATEGORY))
        		return true;
        }
		// Any address already in the response, or a match type of Exact, skips the step. For
		// example, a request in English with no tags, no addresses yet and a null match type lets
		// the fuzzy search run.
		return (responseWrapper.getResponse().getAddresses().size() > 0)
				|| (requestWrapper.getRequest().getMatchType() != null && requestWrapper
						.getRequest().getMatchType() == OneboxRequest.MatchType.Exact);
	}

	public StreetFuzzySearchCommand()
	{
		super(createcommands());
	}

	private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands()
	{
		List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commandList = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
		commandList.add(new QueryBuildCommand(
				new StreetBodyFuzzyQueryBuilder()));
		commandList.add(DocumentSearchCommand.getInstance());
		commandList.add(new AddressBuildCommand("ADDRESS_FUZZY"));
		return commandList;
	}

}
