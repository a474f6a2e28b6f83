/*
 * Runs an exact street search as one compound step of the geocoding flow: a
 * StreetExactQueryBuilder query, a document search, then address building labelled
 * "ADDRESS_EXACT". A skip is decided in two checks, the search-context tag first and then the
 * response's addresses. Unlike StreetExactSearchCommand, addresses that name some other street do
 * not cause a skip, so this step can still add results beside them.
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
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetExactQueryBuilder;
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
 * Exact street search; skipped on a door/zip overlap or when an address with the requested street name was already found.
 *
 */
public class StreetExactIgnoreDoorSearchCommand
    extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        // The tag check needs no addresses, and a null context or a null or empty tag set falls
        // through to the address check, since CollectionUtils.isNotEmpty is false for both.
        SearchContext searchContext = requestWrapper.getRequest().getSearchContext();
        if (null != searchContext && CollectionUtils.isNotEmpty(searchContext.getTagContext())) {
            if (searchContext.getTagContext().contains(SearchContext.TagContext.DOOR_ZIP_OVERLAP)) {
                return true;
            }
        }

        if (responseWrapper.getResponse().getAddresses().size() > 0) {
            for (GeoCodedAddress address : responseWrapper.getResponse().getAddresses()) {
                // StringUtils.equalsIgnoreCase matches "Main St" with "MAIN ST", and also returns
                // true when both original names are null, so two unnamed streets count as the same
                // street and skip the search.
                if (StringUtils.equalsIgnoreCase(address.getAddress().getStreet().getOriginalName(),
                                                 requestWrapper.getRequest().getStdAddress().getStreet().getOriginalName())) {
                    return true;
                }
            }
        }

        return false;
    }

    public StreetExactIgnoreDoorSearchCommand()
    {
        super(createcommands());
    }

    /**
     * Each construction builds a fresh list with new query and address commands, while the
     * DocumentSearchCommand is shared through getInstance().
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands()
    {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        // This is the same query builder and label as StreetExactSearchCommand; only the skip rule
        // differs.
        commands.add(new QueryBuildCommand(new StreetExactQueryBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        return commands;
    }
}
