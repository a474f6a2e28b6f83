/*
 * Runs a street-body exact search through StreetBodyExactQueryBuilder when nothing has been found,
 * building results labelled "ADDRESS_BODY_EXACT". It shares its skip rule with
 * SpecialHandlingSearchCommand: any existing address, or a DOOR_ZIP_OVERLAP tag on the request's
 * search context, skips it. The same builder and label appear in StreetBodyExactSearchCommand,
 * which skips only when the first result is labelled "ADDRESS_EXACT".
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
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetBodyExactQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.SearchContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class StreetBodyExactIgnoreDoorSearchCommand extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    /**
     * Returns true to skip; the context wrapper is not used in this decision.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper) {
        // Unlike StreetBodyExactSearchCommand, any result at all, not only an "ADDRESS_EXACT" one,
        // stops this search.
        if (responseWrapper.getResponse().getAddresses().size() > 0) {
            return true;
        }

        SearchContext searchContext =  requestWrapper.getRequest().getSearchContext();
        // Null-safe: a missing context or tag list leaves the decision to the final false.
        if (null != searchContext && CollectionUtils.isNotEmpty(searchContext.getTagContext()) &&
                searchContext.getTagContext().contains(SearchContext.TagContext.DOOR_ZIP_OVERLAP)) {
            //door and zip overlap in the input: skip this search
            return true;
        }

        return false;
    }

    public StreetBodyExactIgnoreDoorSearchCommand() {
        super(createcommands());
    }

    /**
     * Static for use in super(...). Query build, document search and address build are added in
     * that order.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new StreetBodyExactQueryBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_BODY_EXACT"));
        return commands;
    }
}
