/*
 * Sets up a prefix postal-code chain: a query from PrefixRichPostalCodeQueryBuilder, the shared
 * document search, and an address build labelled "ADDRESS_PREFIX". isSkipped returns true unless
 * HERE_RICH_ZIPCODE or HERE_RICH_ZIPCODE_LAT is among the requested data sources. It also returns
 * true when the response already has addresses or the match type is Exact. So the chain runs only
 * for rich-zipcode requests that have no results yet and a match type other than Exact.
 */
package com.fenvovel.onboard.search.address.commands.search;

import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.commands.AddressBuildCommand;
import com.fenvovel.onboard.search.address.commands.DocumentSearchCommand;
import com.fenvovel.onboard.search.address.commands.QueryBuildCommand;
import com.fenvovel.onboard.search.address.commands.querybuilder.PrefixRichPostalCodeQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxRequest;

import java.util.ArrayList;
import java.util.List;

public class PrefixRichPostalCodeSearchCommand
    extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        // A skip happens only when both sources are absent. Either one is enough to go on to the
        // next test.
        if (!requestWrapper.getRequest().getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE) &&
            !requestWrapper.getRequest().getAddressDataSources().contains(AddressDataSource.HERE_RICH_ZIPCODE_LAT))
        {
            return true;
        }

        // The enum is compared by identity, and a null match type counts as not Exact. Example:
        // sources contain HERE_RICH_ZIPCODE_LAT, the response is empty and the match type is null,
        // so this returns false and the chain runs. The same request with match type Exact returns
        // true.
        return responseWrapper.getResponse().getAddresses().size() > 0 ||
               (requestWrapper.getRequest().getMatchType() != null &&
                requestWrapper.getRequest().getMatchType() == OneboxRequest.MatchType.Exact);

    }

    public PrefixRichPostalCodeSearchCommand()
    {
        super(createcommands());
    }

    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands()
    {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
        commands.add(new QueryBuildCommand(new PrefixRichPostalCodeQueryBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        // The "ADDRESS_PREFIX" label sets these results apart from the exact-policy results
        // produced by other commands.
        commands.add(new AddressBuildCommand("ADDRESS_PREFIX"));
        return commands;
    }
}
