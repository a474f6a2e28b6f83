/*
 * Provides a last postal-code fallback for ZIP searches that have found nothing yet. It builds a
 * prefix postal code query, runs the shared document search, and builds addresses tagged
 * ADDRESS_PREFIX.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.commands.querybuildcommand.PrefixPostalCodeQueryBuildCommand;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

public class PrefixPostalCodeQueryCommand extends
    CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

  public PrefixPostalCodeQueryCommand() {
    super(createCommands());
  }

  private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createCommands() {
    List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<>();

    commands.add(new PrefixPostalCodeQueryBuildCommand());
    commands.add(DocumentSearchCommand.getInstance());
    commands.add(new AddressBuildCommand("ADDRESS_PREFIX"));

    return commands;
  }

  @Override
  protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
      ContextWrapper<GeoCodingContext> contextWrapper,
      ResponseWrapper<GeoCodingResponse> responseWrapper) {

    // Every search type other than ZIP is skipped here, whatever the response holds.
    if (requestWrapper.getRequest().getType() != GeoCodingRequest.SearchType.ZIP) {
      return true;
    }

    // A ZIP search that already has any address keeps it, so the prefix lookup runs only on an
    // empty response.
    if (!responseWrapper.getResponse().getAddresses().isEmpty()) {
      return true;
    }

    return false;
  }

}
