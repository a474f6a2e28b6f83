/*
 * Repeats the street-body exact search of StreetBodyExactSearchCommand, with the same query
 * builder, skip rule and "ADDRESS_BODY_EXACT" label. It finishes with
 * AddressBuildWithoutDetailCommand instead of AddressBuildCommand.
 */
package com.fenvovel.onboard.search.address.commands.search;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.commands.AddressBuildWithoutDetailCommand;
import com.fenvovel.onboard.search.address.commands.DocumentSearchCommand;
import com.fenvovel.onboard.search.address.commands.QueryBuildCommand;
import com.fenvovel.onboard.search.address.commands.querybuilder.StreetBodyExactQueryBuilder;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class StreetBodyExactSearchWithoutBuildCommand extends
    CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

  /**
   * Skips only when the first found address is labelled "ADDRESS_EXACT"; an empty response or any
   * other first label lets the search run. That address's policy must be non-null, as equals is
   * called on it. Example: a single address labelled "ADDRESS_PREFIX" gives false.
   */
  @Override protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
      ContextWrapper<GeoCodingContext> contextWrapper,
      ResponseWrapper<GeoCodingResponse> responseWrapper) {
    List<GeoCodedAddress> addresses = responseWrapper.getResponse().getAddresses();
    if (CollectionUtils.isNotEmpty(addresses) && addresses.get(0).getPolicy()
        .equals("ADDRESS_EXACT")) {
      return true;
    }

    return false;
  }

  public StreetBodyExactSearchWithoutBuildCommand() {
    super(createcommands());
  }

  /**
   * Static so it can feed super(...). The last step is the without-detail address builder, which
   * is the only difference from StreetBodyExactSearchCommand's list.
   */
  private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
    List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();
    commands.add(new QueryBuildCommand(new StreetBodyExactQueryBuilder()));
    commands.add(DocumentSearchCommand.getInstance());
    commands.add(new AddressBuildWithoutDetailCommand("ADDRESS_BODY_EXACT"));
    return commands;
  }
}
