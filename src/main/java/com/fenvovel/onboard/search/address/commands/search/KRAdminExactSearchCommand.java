/*
 * Falls back to an administrative-level exact search when the response is still empty. The chain
 * is a query from AdminExactQueryBuilder, the shared document search, and an "ADDRESS_EXACT"
 * address build. On an empty response, isSkipped works out the request's search type again from
 * the first filled admin field. It then stores, on the context's address search query, the index
 * searcher that AreaAddressSearcherFactory returns for that type. Both the request type and the
 * context searcher are therefore changed as side effects of the skip check.
 */
package com.fenvovel.onboard.search.address.commands.search;

import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.commands.AddressBuildCommand;
import com.fenvovel.onboard.search.address.commands.DocumentSearchCommand;
import com.fenvovel.onboard.search.address.commands.QueryBuildCommand;
import com.fenvovel.onboard.search.address.commands.querybuilder.AdminExactQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.searchers.AreaAddressSearcherFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Admin exact search.
 */
public class KRAdminExactSearchCommand
    extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        // A size of 0 or less means empty. Only in that case are the type and searcher reset.
        if (responseWrapper.getResponse().getAddresses().size() <= 0)
        {
            // The old type is kept so that the failure branch can put it back.
            GeoCodingRequest.SearchType previousType = requestWrapper.getRequest().getType();
            // The type is overwritten before the factory is called, so the factory receives the
            // newly derived type.
            resetAdminSearchType(requestWrapper.getRequest());
            // On a SearchFlowException from the factory the request gets its previous type back
            // and the command is skipped, so the query never runs with a mismatched searcher.
            try
            {
                // The searcher is stored on the query object held by the context, so it stays in
                // place after this check returns.
                contextWrapper.getContext().getAddressSearchQuery().setIndexSearcher
                    (AreaAddressSearcherFactory.getSearcher
                        (requestWrapper.getRequest().getType()));
            }
            catch (SearchFlowException e)
            {
                // The exception is printed and not rethrown, so the search flow continues with
                // this command skipped.
                e.printStackTrace();
                requestWrapper.getRequest().setType(previousType);
                return true;
            }
        }

        // After a successful reset the list is still empty, so this returns false and the chain
        // runs. When earlier results exist, it returns true without touching the request.
        return responseWrapper.getResponse().getAddresses().size() > 0;
    }

    public KRAdminExactSearchCommand()
    {
        super(createcommands());
    }

    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands()
    {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
        commands.add(new QueryBuildCommand(new AdminExactQueryBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_EXACT"));
        return commands;
    }

    /**
     * reset admin search type to higher level
     *
     * @param request - GeoCodingRequest
     */
    private void resetAdminSearchType(GeoCodingRequest request)
    {
        // The fields are tried in a fixed priority, and the first one that isNotBlank accepts sets
        // the type. Null, empty and whitespace-only values are all passed over. Example: blank
        // localityOrCity and locality with a city of "X" gives CITY.
        Address address = request.getAddress();
        // UNKNOWN remains if every field is blank, and it is still set on the request and passed
        // to the factory.
        GeoCodingRequest.SearchType type = GeoCodingRequest.SearchType.UNKNOWN;
        if (org.apache.commons.lang.StringUtils.isNotBlank(address.getLocalityOrCity()))
        {
            // localityOrCity maps to CITY and is checked before locality. A request that fills
            // both localityOrCity and locality therefore gets CITY, not LOCALITY.
            type = GeoCodingRequest.SearchType.CITY;
        }
        else if (StringUtils.isNotBlank(address.getLocality()))
        {
            type = GeoCodingRequest.SearchType.LOCALITY;
        }
        else if (StringUtils.isNotBlank(address.getCity()))
        {
            type = GeoCodingRequest.SearchType.CITY;
        }
        else if (StringUtils.isNotBlank(address.getCounty()))
        {
            type = GeoCodingRequest.SearchType.COUNTY;
        }
        else if (org.apache.commons.lang.StringUtils.isNotBlank(address.getState()))
        {
            type = GeoCodingRequest.SearchType.STATE;
        }
        else if (StringUtils.isNotBlank(address.getCountry()))
        {
            type = GeoCodingRequest.SearchType.COUNTRY;
        }
        // The type is always overwritten, even with UNKNOWN.
        request.setType(type);
    }
}
