/*
 * Defines a door-level street search by exact body match that can still run when addresses already
 * exist. It is skipped only when the first address in the response has policy "ADDRESS_EXACT" and
 * a source equal to the name of DoorMatchResult.Source.ADDRESS_POINT. Its sub-commands, given to
 * CompoundCommand, are a QueryBuildCommand over a DoorQueryWrapper around
 * StreetBodyExactQueryBuilder, the shared DocumentSearchCommand, and an AddressBuildCommand
 * labelled "ADDRESS_BODY_EXACT".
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
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetBodyExactQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.door.DoorMatchResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * DoorStreetBodyExactSearchCommand searches streets by exact body match and adds the results to
 * {@link GeoCodingResponse}.
 *
 * @see StreetBodyExactQueryBuilder
 */
public class DoorStreetBodyExactSearchCommand extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    @Override protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper,
            ResponseWrapper<GeoCodingResponse> responseWrapper) {
        // CollectionUtils.isNotEmpty treats a null list like an empty one, so either case lets the
        // step run.
        List<GeoCodedAddress> geoCodedAddresses = responseWrapper.getResponse().getAddresses();
        // Only element 0 is examined. Examples: policy "ADDRESS_EXACT" with source "ADDRESS_POINT"
        // skips; policy "ADDRESS_EXACT" with a null source runs, since the null check fails before
        // equals; any other policy runs whatever its source.
        if (CollectionUtils.isNotEmpty(geoCodedAddresses)) {
            // An exact address which comes from an address point should not do a body level match.
            if (geoCodedAddresses.get(0).getPolicy().equals("ADDRESS_EXACT") && (
                    geoCodedAddresses.get(0).getSource() != null && geoCodedAddresses.get(0).getSource().equals(DoorMatchResult.Source.ADDRESS_POINT.name())
                    )) {
                return true;
            }
        }
        // Reached for an empty response and for any first address that is not an exact
        // address-point match.
        return false;
    }

    public DoorStreetBodyExactSearchCommand() {
        super(createcommands());
    }

    /**
     * Static because it runs inside super(...); steps are added as query build, document search,
     * address build.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new DoorQueryWrapper(new StreetBodyExactQueryBuilder())));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand("ADDRESS_BODY_EXACT"));
        return commands;
    }

}
