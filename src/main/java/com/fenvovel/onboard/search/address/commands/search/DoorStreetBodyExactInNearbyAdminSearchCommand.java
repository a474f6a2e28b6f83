/*
 * Defines a door-level street search in nearby admin areas, built from a QueryBuildCommand over a
 * DoorQueryWrapper around StreetBodyExactInNearbyAdminQueryBuilder, the shared
 * DocumentSearchCommand, and an AddressBuildCommand labelled "ADDRESS_NEARBY_CITY". The list is
 * passed to the CompoundCommand superclass. isSkipped stops the step when addresses already exist,
 * when an exact match is requested, or when the request's search context carries the
 * DOOR_ZIP_OVERLAP tag.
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
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetBodyExactInNearbyAdminQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.SearchContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * DoorStreetBodyExactInNearbyAdminSearchCommand searches streets by exact body match in nearby admin areas and adds
 * the results to {@link GeoCodingResponse}.
 *
 * @see StreetBodyExactInNearbyAdminQueryBuilder
 */
public class DoorStreetBodyExactInNearbyAdminSearchCommand extends
        CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) {
        // The response and match-type checks come first; the search context is inspected only when
        // both let the step run.
        if (responseWrapper.getResponse().getAddresses().size() > 0 || (requestWrapper.getRequest().getMatchType() != null
                && requestWrapper.getRequest().getMatchType() == OneboxRequest.MatchType.Exact)) {
            return true;
        } else {
            // Example: no addresses, match type null and context tags containing DOOR_ZIP_OVERLAP
            // gives true; the same request with a null context or an empty tag list gives false.
            // CollectionUtils.isNotEmpty is false for a null list, so contains is never called on
            // a missing context or list.
            SearchContext searchContext = requestWrapper.getRequest().getSearchContext();
            if (null != searchContext && CollectionUtils.isNotEmpty(searchContext.getTagContext()) && searchContext.getTagContext()
                    .contains(SearchContext.TagContext.DOOR_ZIP_OVERLAP)) {
                return true;
            } else {
                return false;
            }
        }
    }

    public DoorStreetBodyExactInNearbyAdminSearchCommand() {
        super(createcommands());
    }

    /**
     * Static so super(...) can call it; the query builder is wrapped in DoorQueryWrapper before
     * QueryBuildCommand receives it.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new DoorQueryWrapper(new StreetBodyExactInNearbyAdminQueryBuilder())));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_NEARBY_CITY"));
        return commands;
    }
}
