/*
 * Defines a door-level street search by exact match within the state, passing a QueryBuildCommand
 * over a DoorQueryWrapper around ExactStreetInStateQueryBuilder, the shared DocumentSearchCommand
 * and an AddressBuildCommand labelled "ADDRESS_IN_STATE" to CompoundCommand. Its skip rule is the
 * one used by DoorStreetBodyExactSearchCommand: it runs unless the first address already found is
 * an "ADDRESS_EXACT" match whose source is the address point.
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
import com.fenvovel.onboard.search.address.commands.querybuilder.ExactStreetInStateQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.door.DoorMatchResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * DoorStreetExactInStateSearchCommand searches streets by exact match within the state and adds the results to
 * {@link GeoCodingResponse}.
 *
 * @see ExactStreetInStateQueryBuilder
 */
public class DoorStreetExactInStateSearchCommand
        extends CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    /**
     * The static createcommands call is the only work done here; the instance has no fields of its
     * own.
     */
    public DoorStreetExactInStateSearchCommand() {
        super(createcommands());
    }

    /**
     * Found addresses alone do not skip this step; only the policy and source of the first address
     * decide.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
            ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) {
        // A null or empty list fails CollectionUtils.isNotEmpty and falls through to false, so the
        // step runs.
        List<GeoCodedAddress> geoCodedAddresses = responseWrapper.getResponse().getAddresses();
        if (CollectionUtils.isNotEmpty(geoCodedAddresses)) {
            // Example: first address policy "ADDRESS_EXACT" and source "ADDRESS_POINT" gives true;
            // the same policy with a null source, or policy "ADDRESS_FUZZY", gives false; later
            // addresses are never looked at.
            if (geoCodedAddresses.get(0).getPolicy()
                    .equals("ADDRESS_EXACT") && (
                    geoCodedAddresses.get(0).getSource() != null && geoCodedAddresses.get(0).getSource()
                            .equals(DoorMatchResult.Source.ADDRESS_POINT.name()))) {
                // an exact address point match was already found
                return true;
            }
        }
        return false;
    }

    /**
     * Static because it runs inside super(...); insertion order fixes the steps as query build,
     * document search, address build.
     */
    private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
        List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
        commands.add(new QueryBuildCommand(new DoorQueryWrapper(new ExactStreetInStateQueryBuilder())));
        commands.add(DocumentSearchCommand.getInstance());
        commands.add(new AddressBuildCommand(
                "ADDRESS_IN_STATE"));
        return commands;
    }
}
