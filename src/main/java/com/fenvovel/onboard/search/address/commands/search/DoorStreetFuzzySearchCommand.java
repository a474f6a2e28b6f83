/*
 * Defines a fuzzy door-level street search. A QueryBuildCommand over a DoorQueryWrapper around
 * StreetBodyFuzzyQueryBuilder feeds the shared DocumentSearchCommand and then an
 * AddressBuildCommand labelled "ADDRESS_FUZZY", all handed as a list to CompoundCommand. Its skip
 * rule matches DoorStreetBodyExactInNearbyAdminSearchCommand: found addresses, an Exact match
 * type, or a DOOR_ZIP_OVERLAP tag each stop it.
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
import com.fenvovel.onboard.search.address.commands.querybuilder.DoorQueryWrapper;
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetBodyFuzzyQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.SearchContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * DoorStreetFuzzySearchCommand searches streets by fuzzy body match; it is skipped when addresses have been found,
 * an exact match is requested or the search context is tagged with a door/zip overlap.
 *
 * @see StreetBodyFuzzyQueryBuilder
 */
public class DoorStreetFuzzySearchCommand
        extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    /**
     * Skipping is decided in two stages: the response and match type first, then the request's
     * search context tags only if the first stage lets the step run.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) {

        //if addresses were already found or an exact match is requested, skip this search command
        if (responseWrapper.getResponse().getAddresses().size() > 0 || (
                requestWrapper.getRequest().getMatchType() != null
                        && requestWrapper.getRequest().getMatchType() == OneboxRequest.MatchType.Exact)) {
            return true;
        } else {
            // Example: no addresses, match type null and tags containing DOOR_ZIP_OVERLAP gives
            // true; a null context, a null or empty tag list, or tags without that value give
            // false. isNotEmpty is false for null, which keeps contains from running on a missing
            // list.
            SearchContext searchContext = requestWrapper.getRequest().getSearchContext();
            if (null != searchContext && CollectionUtils.isNotEmpty(searchContext.getTagContext()) && searchContext.getTagContext()
                    .contains(SearchContext.TagContext.DOOR_ZIP_OVERLAP)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public DoorStreetFuzzySearchCommand() {
        super(createcommands());
    }

    /**
     * Static because it runs inside super(...); the list keeps the order query build, document
     * search, address build.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new DoorQueryWrapper(new StreetBodyFuzzyQueryBuilder())));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_FUZZY"));
        return commands;
    }
}
