/*
 * Runs a street search with StreetGramQueryBuilder as a compound geocoding step: query build,
 * document search, then address building labelled "ADDRESS_STREET_GRAM_FUZZY". It is skipped when
 * the response already holds any address or when the request's search context is tagged
 * DOOR_ZIP_OVERLAP.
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
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetGramQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.SearchContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class StreetGramSearchCommand
    extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        // Any found address skips the step before the tag set is read, the reverse of the check
        // order in StreetExactIgnoreDoorSearchCommand.
        if (responseWrapper.getResponse().getAddresses().size() > 0) {
            return true;
        }

        SearchContext searchContext = requestWrapper.getRequest().getSearchContext();
        // A null context or a null or empty tag set does not skip, while an explicit
        // DOOR_ZIP_OVERLAP tag does, and it skips the step even when the response is empty.
        if (null != searchContext && CollectionUtils.isNotEmpty(searchContext.getTagContext())) {
            if (searchContext.getTagContext().contains(SearchContext.TagContext.DOOR_ZIP_OVERLAP)) {
                return true;
            }
        }
        return false;
    }

    public StreetGramSearchCommand()
    {
        super(createcommands());
    }

    /**
     * A new list with new query and address commands is made per instance, and
     * DocumentSearchCommand comes from getInstance() and is shared.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands()
    {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new StreetGramQueryBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_STREET_GRAM_FUZZY"));
        return commands;
    }
}
