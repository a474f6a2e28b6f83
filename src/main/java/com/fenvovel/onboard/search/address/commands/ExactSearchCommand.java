/*
 * Runs the fully exact address search as one stage of the geocoding flow. It builds an exact
 * query, runs the shared document search, and builds addresses tagged ADDRESS_EXACT. The stage is
 * skipped as soon as the response already holds any address, so results from an earlier stage are
 * never replaced here.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.commands.querybuildcommand.ExactQueryBuildCommand;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Do the fully exact search.
 */
public class ExactSearchCommand extends
    CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

  /**
   * Only the current response is checked. Request type and match type play no part, so this stage
   * is tried for every search type.
   */
  @Override
  protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                              ContextWrapper<GeoCodingContext> contextWrapper,
                              ResponseWrapper<GeoCodingResponse> responseWrapper) {

    // if we have result, we skip this command
    if (responseWrapper.getResponse().getAddresses().size() > 0) {
      return true;
    }
    return false;
  }

  public ExactSearchCommand() {
    super(createcommands());
  }

  /**
   * The children go in as query build, document search, address build. The document search is the
   * same singleton instance that the other search stages add to their own lists.
   */
  private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
    List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();

    commands.add(new ExactQueryBuildCommand());
    commands.add(DocumentSearchCommand.getInstance());
    commands.add(new AddressBuildCommand("ADDRESS_EXACT"));
    return commands;
  }

}
