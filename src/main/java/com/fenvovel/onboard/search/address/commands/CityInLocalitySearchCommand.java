package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.commands.querybuildcommand.CityInLocalityQueryBuildCommand;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * This command performs a search of city in locality.
 * Only perform this command when a city search returns nothing.It is a kind of advanced
 * city search command.
 */
public class CityInLocalitySearchCommand extends
    CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

  /**
   * Runs only for a CITY search that earlier commands left without any address.
   */
  @Override
  protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                              ContextWrapper<GeoCodingContext> contextWrapper,
                              ResponseWrapper<GeoCodingResponse> responseWrapper) {

    // if the previous search is not city search or we have result, we skip this command
    if (responseWrapper.getResponse().getAddresses().size() > 0
        || requestWrapper.getRequest().getType() != GeoCodingRequest.SearchType.CITY) {
      return true;
    }
    return false;
  }

  public CityInLocalitySearchCommand() {
    super(createcommands());
  }

  /**
   * The order matters: the query is built first, the shared DocumentSearchCommand then runs it,
   * and addresses are built from its hits. Results carry the ADDRESS_EXACT label, the same as the
   * plain exact search.
   */
  private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
    List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();

    commands.add(new CityInLocalityQueryBuildCommand());
    commands.add(DocumentSearchCommand.getInstance());
    commands.add(new AddressBuildCommand("ADDRESS_EXACT"));
    return commands;
  }
}
