/*
 * Sets up a partial admin-level chain: a query from HigherAdminQueryBuilder, the shared document
 * search, and an address build labelled "ADDRESS_PART_EXACT". isSkipped first returns true for any
 * request with an Exact match type, a STATE search type or a DETAIL intent. For ZIP searches it
 * returns false when the response is empty. When the response is not empty, it returns true only
 * if the existing results pass all three checks, for city, locality and neighbourhood. Each check
 * passes at once if the request leaves that field empty. Otherwise it needs at least one result
 * whose name for that field matches, ignoring case. For all other search types, the method returns
 * true once any result exists.
 */
package com.fenvovel.onboard.search.address.commands.search;

import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.commands.AddressBuildCommand;
import com.fenvovel.onboard.search.address.commands.DocumentSearchCommand;
import com.fenvovel.onboard.search.address.commands.QueryBuildCommand;
import com.fenvovel.onboard.search.address.commands.querybuilder.HigherAdminQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Admin exact search.
 */
public class HigherAdminExactSearchCommand
    extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        // Enums are compared with ==, so a null match type or search type simply fails its test.
        // Intent.DETAIL.equals returns false for a null intent.
        if (OneboxRequest.MatchType.Exact == requestWrapper.getRequest().getMatchType() ||
            requestWrapper.getRequest().getType() == GeoCodingRequest.SearchType.STATE ||
            Intent.DETAIL.equals(requestWrapper.getRequest().getIntent()))
        {
            return true;
        }
        else if (requestWrapper.getRequest().getType() == GeoCodingRequest.SearchType.ZIP)
        {
            List<GeoCodedAddress> results = responseWrapper.getResponse().getAddresses();
            // getAddresses() is dereferenced directly, so the response must supply a non-null
            // list.
            if (results.isEmpty())
            {
                return false;
            }
            else
            {
                // Each check scans the list on its own, so different results may satisfy city,
                // locality and neighbourhood. Example: a request with city "Springfield", no
                // locality or neighbourhood, and one result whose city original name is
                // "SPRINGFIELD" passes all three checks and is skipped. With no city match, this
                // returns false and the chain runs.
                return isZipCityExactlyMatch(requestWrapper.getRequest(), results) &&
                       isZipLocalityExactlyMatch(requestWrapper.getRequest(), results) &&
                       isZipNeighbourhoodExactlyMatch(requestWrapper.getRequest(), results);
            }
        }
        else
        {
            // Outside the STATE and ZIP cases, any existing result causes a skip.
            return responseWrapper.getResponse().getAddresses().size() > 0;
        }
    }

    public HigherAdminExactSearchCommand()
    {
        super(createcommands());
    }

    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands()
    {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands =
            new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();
        commands.add(new QueryBuildCommand(new HigherAdminQueryBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_PART_EXACT"));
        return commands;
    }

    private boolean isZipLocalityExactlyMatch(GeoCodingRequest request, List<GeoCodedAddress> results)
    {
        String localityInRequest = request.getAddress().getLocality();
        // Both a null and an empty locality count as "not asked for", so the check passes.
        if (StringUtils.isEmpty(localityInRequest))
        {
            return true;
        }
        else
        {
            for (GeoCodedAddress result : results)
            {
                // A result that lacks an address or a locality is passed over. If the original
                // name is null, equalsIgnoreCase returns false and the result does not match.
                if (result.getAddress() != null &&
                    result.getAddress().getLocality() != null &&
                    localityInRequest.equalsIgnoreCase(result.getAddress().getLocality().getOriginalName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isZipNeighbourhoodExactlyMatch(GeoCodingRequest request, List<GeoCodedAddress> results)
    {
        String neighbourhoodInRequest = request.getAddress().getNeighbourhood();
        // This follows the locality check, but compares the neighbourhood original name.
        if (StringUtils.isEmpty(neighbourhoodInRequest))
        {
            return true;
        }
        else
        {
            for (GeoCodedAddress result : results)
            {
                if (null != result.getAddress() &&
                    null != result.getAddress().getNeighbourhood() &&
                    neighbourhoodInRequest.equalsIgnoreCase(result.getAddress().getNeighbourhood().getOriginalName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isZipCityExactlyMatch(GeoCodingRequest request, List<GeoCodedAddress> results)
    {
        String cityInRequest = request.getAddress().getCity();
        // This follows the locality check, but compares the city original name.
        if (StringUtils.isEmpty(cityInRequest))
        {
            return true;
        }
        else
        {
            for (GeoCodedAddress result : results)
            {
                if (result.getAddress() != null &&
                    result.getAddress().getCity() != null &&
                    cityInRequest.equalsIgnoreCase(result.getAddress().getCity().getOriginalName()))
                {
                    return true;
                }
            }
        }
        return false;
    }
}
