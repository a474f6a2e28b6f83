/*
 * Runs a search using SpecialHandlingQueryBuilder when no address has been found, unless the
 * request's search context is tagged DOOR_ZIP_OVERLAP. Found documents are built into addresses
 * labelled "ADDRESS_STREET_GRAM_FUZZY". The skip rule is the same as in
 * StreetBodyExactIgnoreDoorSearchCommand; only the query builder and the label differ.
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
import com.fenvovel.onboard.search.address.commands.querybuilder.SpecialHandlingQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.SearchContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class SpecialHandlingSearchCommand extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    /**
     * Decides from the shared response and the request's search context alone; the context wrapper
     * is not read.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper) {
        // Any result already present, even a single address, makes this return true.
        if (responseWrapper.getResponse().getAddresses().size() > 0) {
            return true;
        }

        SearchContext searchContext = requestWrapper.getRequest().getSearchContext();
        // A missing search context or an empty or null tag list does not skip. Only an explicit
        // DOOR_ZIP_OVERLAP tag does.
        if (null != searchContext && CollectionUtils.isNotEmpty(searchContext.getTagContext()) &&
                searchContext.getTagContext().contains(SearchContext.TagContext.DOOR_ZIP_OVERLAP)) {
            //door and zip overlap in the input: skip this search
            return true;
        }

        // Example: zero addresses and tags without DOOR_ZIP_OVERLAP give false, so the query runs.
        return false;
    }

    public SpecialHandlingSearchCommand() {
        super(createcommands());
    }

    /**
     * Static because it feeds the super(...) call. The document search step comes from getInstance
     * rather than being constructed here.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new SpecialHandlingQueryBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_STREET_GRAM_FUZZY"));
        return commands;
    }
}
