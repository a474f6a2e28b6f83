/*
 * Defines a higher admin level search step built from a QueryBuildCommand with
 * HigherAdminQueryBuilder, the shared DocumentSearchCommand and an AddressBuildCommand labelled
 * "ADDRESS_PART_EXACT", passed as a list to CompoundCommand. isSkipped branches on the request:
 * Exact match type or STATE type always skip, ZIP type runs unless found addresses match the
 * requested city and locality, and any other type skips once addresses exist. The two private
 * helpers do the city and locality comparisons for the ZIP branch.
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
 * HigherAdminExactSearchCommand searches higher admin levels by exact match. It is skipped for exact match and state
 * requests; for zip requests it is skipped only when the found addresses match the requested city and locality.
 *
 * @see HigherAdminQueryBuilder
 */
public class HigherAdminExactSearchCommand extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    /**
     * The branches are checked in order, so an Exact ZIP request skips in the first branch before
     * any city or locality check.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) {

        // Unlike the sibling steps, Exact and STATE requests skip even when no address has been
        // found.
        if (OneboxRequest.MatchType.Exact == requestWrapper.getRequest().getMatchType() || requestWrapper.getRequest().getType() == GeoCodingRequest.SearchType.STATE) {
            return true;
        } else if (requestWrapper.getRequest().getType() == GeoCodingRequest.SearchType.ZIP) {
            // For ZIP requests, an empty address list runs the step; otherwise it is skipped only
            // when both helpers return true. The helpers are evaluated independently, so the city
            // may match one address and the locality a different one.
            List<GeoCodedAddress> geoCodedAddresses = responseWrapper.getResponse().getAddresses();
            // Example: request city "Austin", locality empty, one address whose city original name
            // is "AUSTIN": the city matches ignoring case and an empty locality counts as a match,
            // so the step is skipped.
            if (geoCodedAddresses.isEmpty()) {
                return false;
            } else {
                // validate if the city and locality is matched
                if (isZipCityExactlyMatch(requestWrapper.getRequest(), geoCodedAddresses) && isZipLocalityExactlyMatch(requestWrapper.getRequest(), geoCodedAddresses))    {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            //if addresses were already found, skip this search command.
            if (responseWrapper.getResponse().getAddresses().size() > 0)
                return true;
            else
                return false;
        }
    }

    public HigherAdminExactSearchCommand() {
        super(createcommands());
    }

    /**
     * Static so super(...) can call it; the steps are added as query build, document search,
     * address build.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new HigherAdminQueryBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_PART_EXACT"));
        return commands;
    }


    /**
     * Returns true when the request gives no locality, or when any address's locality original
     * name equals it ignoring case.
     */
    private boolean isZipLocalityExactlyMatch(GeoCodingRequest geoCodingRequest, List<GeoCodedAddress> geoCodedAddresses) {
        String locality = geoCodingRequest.getAddress().getLocality();
        // StringUtils.isEmpty is true for both null and "", so a missing locality never blocks the
        // skip.
        if (StringUtils.isEmpty(locality)) {
            return true;
        } else {
            // Addresses without an address or locality object are passed over; the first match
            // returns true, and false is returned only after every address fails.
            for (GeoCodedAddress geoCodedAddress : geoCodedAddresses) {
                if (geoCodedAddress.getAddress() != null && geoCodedAddress.getAddress().getLocality() != null) {
                    if (locality.equalsIgnoreCase(geoCodedAddress.getAddress().getLocality().getOriginalName())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Same rule as the locality check, applied to the request city and each address's city
     * original name, compared ignoring case; a null or empty request city counts as a match.
     */
    private boolean isZipCityExactlyMatch(GeoCodingRequest geoCodingRequest, List<GeoCodedAddress> geoCodedAddresses) {
        String city = geoCodingRequest.getAddress().getCity();
        if (StringUtils.isEmpty(city)) {
            return true;
        } else {
            for (GeoCodedAddress geoCodedAddress : geoCodedAddresses) {
                if (geoCodedAddress.getAddress() != null && geoCodedAddress.getAddress().getCity() != null) {
                    if (city.equalsIgnoreCase(geoCodedAddress.getAddress().getCity().getOriginalName())) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
