/*
 * Decides whether a partial-exact address search should run for a geocoding request. When it runs,
 * it hands the compound base three steps: a query from PartExactQueryBuildBuilder, a document
 * search, and an address build labelled "ADDRESS_PART_EXACT". The skip test reads the request's
 * match type, search type, admin flag and parsed address, a per-country SearchConfigure looked up
 * from the standard address, and the addresses already in the shared response. It answers false
 * (run) only for a non-exact street request that keeps admin data and whose country has a
 * configuration. At least one entered admin field must also be marked as ignored by that
 * configuration, and no found address may already carry the requested door.
 */
package com.fenvovel.onboard.search.address.commands.search;

import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.commands.AddressBuildCommand;
import com.fenvovel.onboard.search.address.commands.DocumentSearchCommand;
import com.fenvovel.onboard.search.address.commands.QueryBuildCommand;
import com.fenvovel.onboard.search.address.commands.querybuilder.PartExactQueryBuildBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;
import com.fenvovel.onboard.search.address.helper.SearchConfigure;
import com.fenvovel.onboard.search.onebox.OneboxRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PartExactSearchCommand extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    /**
     * Returns true to skip. Example: a STREET request with a city entered, city ignored by the
     * configuration and no door gives false. The same request with no ignored admin field falls
     * through to the final true.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                                ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper) {
        GeoCodingRequest geoCodingRequest = requestWrapper.getRequest();
        // An Exact match type returns true before anything else is read.
        if (OneboxRequest.MatchType.Exact == geoCodingRequest.getMatchType()) {
            return true;
        }

        boolean isStreetSearchType = geoCodingRequest.getType() == GeoCodingRequest.SearchType.STREET;
        if (isStreetSearchType && !geoCodingRequest.isNoAdmin()) {

            // A country without a configuration leaves the block and ends in true, so the search
            // does not run. getStdAddress must be non-null here, since its country is read
            // directly.
            SearchConfigure searchConfigure = GeocodingConfigHelper.getSearchConfigure(geoCodingRequest.getStdAddress().getCountry());
            if (searchConfigure != null) {

                Address address = geoCodingRequest.getAddress();
                // True when any one of city, county, locality, postal code or state is non-empty
                // in the input and the configuration ignores its indexed field. An empty field
                // never counts, even if its field is ignored.
                boolean isAdminInputtedAndIgnored =
                        (StringUtils.isNotEmpty(address.getCity()) && searchConfigure.isIgnore(AddressSchema.STR_INDEXED_CITY.getField()))
                                || (StringUtils.isNotEmpty(address.getCounty()) && searchConfigure.isIgnore(AddressSchema.STR_INDEXED_COUNTY.getField()))
                                || (StringUtils.isNotEmpty(address.getLocality()) && searchConfigure.isIgnore(AddressSchema.STR_INDEXED_LOCALITY.getField()))
                                || (StringUtils.isNotEmpty(address.getPostalcode()) && searchConfigure.isIgnore(AddressSchema.STR_INDEXED_POSTALCODE.getField()))
                                || (StringUtils.isNotEmpty(address.getState()) && searchConfigure.isIgnore(AddressSchema.STR_INDEXED_STATE.getField()));

                //country is not checked here
                if (isAdminInputtedAndIgnored) {

                    // With a blank or missing door, the door comparison is passed over and the
                    // method returns false, so the search runs.
                    if (StringUtils.isNotBlank(address.getDoor())) {
                        //skip when a found address already matches the requested door
                        for (GeoCodedAddress geoCodedAddress : responseWrapper.getResponse().getAddresses()) {
                            // Found addresses with a null source take no part in the door
                            // comparison.
                            if (null != geoCodedAddress.getSource()) {
                                if (null != geoCodedAddress.getAddress().getDoor() && !geoCodedAddress.getAddress().getDoor().isBlank()) {
                                    // Compares original door names ignoring case, and a single
                                    // match among the found addresses is enough to skip. The
                                    // standard address must carry a door object, since its
                                    // original name is read without a null check.
                                    if (StringUtils.equalsIgnoreCase(
                                            geoCodingRequest.getStdAddress().getDoor().getOriginalName(),
                                            geoCodedAddress.getAddress().getDoor().getOriginalName())) {
                                        return true;
                                    }
                                }
                            }
                        }

                    }

                    // Reached when an ignored admin field was entered and no found address matched
                    // the door, so the partial search runs.
                    return false;
                }
            }

        }

        // Every other case skips, including a non-street request or one flagged as having no
        // admin.
        return true;
    }

    public PartExactSearchCommand() {
        super(createcommands());
    }

    /**
     * Static because it is called inside the super(...) argument, before the instance exists.
     * Steps are added in the order query build, document search, address build, and the label is
     * what AddressBuildCommand receives.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new PartExactQueryBuildBuilder()));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_PART_EXACT"));
        return commands;
    }
}
