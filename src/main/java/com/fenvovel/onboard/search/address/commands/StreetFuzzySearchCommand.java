/*
 * Runs a street-specific fuzzy search when a non-Exact STREET request has no results yet. It
 * builds a street fuzzy query, runs the shared document search, and builds addresses tagged
 * ADDRESS_FUZZY.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.commands.querybuildcommand.StreetFuzzyQueryBuildCommand;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxRequest;

import java.util.ArrayList;
import java.util.List;

public class StreetFuzzySearchCommand extends
    CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

  @Override
  protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                              ContextWrapper<GeoCodingContext> contextWrapper,
                              ResponseWrapper<GeoCodingResponse> responseWrapper) {

    // The match type is checked first, so an Exact request is skipped even when it is a street
    // search with an empty response.
    if(OneboxRequest.MatchType.Exact == requestWrapper.getRequest().getMatchType()){
      //no result if it's exact searching.
      return true;
    }

    // if we have result or this is not a street search, we skip this command
    if (responseWrapper.getResponse().getAddresses().size() > 0 ||
        requestWrapper.getRequest().getType() != GeoCodingRequest.SearchType.STREET) {
      // Reached when any result exists or the type is not STREET. The stage runs only when both
      // are false, meaning a street search with an empty response.
      return true;
    }
    return false;
  }

  public StreetFuzzySearchCommand() {
    super(createcommands());
  }

  private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
    List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();

    // The list order is query build, search, address build. The search singleton is the same
    // instance that the other search stages use.
    commands.add(new StreetFuzzyQueryBuildCommand());
    commands.add(DocumentSearchCommand.getInstance());
    commands.add(new AddressBuildCommand("ADDRESS_FUZZY"));
    return commands;
  }
}
