/*
 * Runs a fuzzy street search as a compound geocoding step: a StreetBodyFuzzyQueryBuilder query, a
 * document search, then address building labelled "ADDRESS_FUZZY". Three checks can skip it,
 * tested in order: a search context tagged BRAND_STREET or STREET_IS_CATEGORY, any address already
 * in the response, or a request match type of Exact. Any one of them skips, and only when all
 * three fail does the fuzzy search run.
 */
package com.fenvovel.onboard.search.address.commands.search;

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
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class StreetFuzzySearchCommand
    extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{


    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        GeoCodingRequest request = requestWrapper.getRequest();
        // A null search context and a null or empty tag set both fall through to the next check
        // instead of skipping.
        if (null != request.getSearchContext() && CollectionUtils.isNotEmpty(request.getSearchContext().getTagContext())) {
            Set<SearchContext.TagContext> tagSet = request.getSearchContext().getTagContext();
            // Either tag alone is enough, while a set holding only DOOR_ZIP_OVERLAP, for example,
            // does not skip here.
            if (tagSet.contains(SearchContext.TagContext.BRAND_STREET) || tagSet.contains(SearchContext.TagContext.STREET_IS_CATEGORY)) {
                return true;
            }
        }

        if (responseWrapper.getResponse().getAddresses().size() > 0) {
            return true;
        }

        // A request asking for exact matching never gets fuzzy results from this step, and a null
        // match type is treated like any non-Exact value and lets the step run.
        if (requestWrapper.getRequest().getMatchType() != null
                && requestWrapper.getRequest().getMatchType() == OneboxRequest.MatchType.Exact) {
            return true;
        }
        return false;
    }

    public StreetFuzzySearchCommand()
    {
        super(createcommands());
    }

    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands()
    {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        // Each instance builds its own query and address commands and shares the
        // DocumentSearchCommand instance.
        commands.add(new QueryBuildCommand(new StreetBodyFuzzyQueryBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_FUZZY"));
        return commands;
    }
}
