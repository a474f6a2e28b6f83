/*
 * Runs the fuzzy fallback for geocoding in two rounds. It first runs a prefix query, search and
 * address build tagged ADDRESS_PREFIX, then a broader fuzzy query, search and address build tagged
 * ADDRESS_FUZZY. The stage is never used for Exact match requests or STATE searches. For ZIP
 * searches, results that already exist are kept only if they agree with the requested city and
 * locality. For every other type, any existing result skips it.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.commands.querybuildcommand.FuzzyQueryBuildCommand;
import com.fenvovel.onboard.search.address.commands.querybuildcommand.PrefixQueryBuildCommand;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FuzzySearchCommand extends
    CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

  public FuzzySearchCommand() {
    super(createCommands());
  }

  private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createCommands() {
    List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();

    //search prefix first
    commands.add(new PrefixQueryBuildCommand());
    // The same document search singleton is used after each query build, so each search runs
    // against the query built just before it.
    commands.add(DocumentSearchCommand.getInstance());
    commands.add(new AddressBuildCommand("ADDRESS_PREFIX"));

    //search further fuzzy queries
    commands.add(new FuzzyQueryBuildCommand());
    commands.add(DocumentSearchCommand.getInstance());
    // The fuzzy round is added after the prefix round, so within one run its addresses are built
    // after the prefix addresses, under their own tag.
    commands.add(new AddressBuildCommand("ADDRESS_FUZZY"));
    return commands;
  }

  @Override
  protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                              ContextWrapper<GeoCodingContext> contextWrapper,
                              ResponseWrapper<GeoCodingResponse> responseWrapper) {

    // An Exact match request must never get fuzzy matches, and a state search is never widened
    // this way, whatever the response holds.
    if(OneboxRequest.MatchType.Exact == requestWrapper.getRequest().getMatchType()
            ||requestWrapper.getRequest().getType()==GeoCodingRequest.SearchType.STATE){
      return true;
    }

    //For the zip search, skip only when the results match the requested city and locality
    if(requestWrapper.getRequest().getType()==GeoCodingRequest.SearchType.ZIP){
      // A ZIP search with no results always runs the fuzzy rounds.
      List<GeoCodedAddress> geoCodeAddresses=responseWrapper.getResponse().getAddresses();
      if(geoCodeAddresses.isEmpty()){
        return false;
      }
      // Both checks must pass before existing ZIP results are kept. For example, a request with
      // city "Springfield" and no locality, answered with a result whose city original name is
      // "springfield", passes both checks, because the names match ignoring case and an empty
      // locality counts as matching.
      if(isZipCityExactlyMatch(requestWrapper.getRequest(),geoCodeAddresses)== false){
        return false;
      }
      if(isZipLocalityExactlyMatch(requestWrapper.getRequest(),geoCodeAddresses)==false){
        return false;
      }
      return true;
    }
    // For the remaining search types, one existing address is enough to skip the fuzzy rounds.
    if (responseWrapper.getResponse().getAddresses().size() > 0) {
      return true;
    }
    return false;
  }

  /**
   * Returns true when the request gives no locality, or when at least one result's locality
   * original name equals it ignoring case. Results with no address or no locality are passed over,
   * so a list made only of those gives false.
   */
  private boolean isZipLocalityExactlyMatch(GeoCodingRequest request, List<GeoCodedAddress> geoCodeAddresses) {
    String locality=request.getAddress().getLocality();
    if(StringUtils.isEmpty(locality)){
      return true;
    }
    for(GeoCodedAddress geo:geoCodeAddresses){
      if(geo.getAddress()==null||geo.getAddress().getLocality()==null){
        continue;
      }
      if(locality.equalsIgnoreCase(geo.getAddress().getLocality().getOriginalName())){
        return true;
      }
    }
    return false;
  }

  /**
   * Uses the same rule as the locality check, applied to the city. An empty requested city always
   * matches, and otherwise one result with an equal city original name, ignoring case, is enough.
   */
  private boolean isZipCityExactlyMatch(GeoCodingRequest request, List<GeoCodedAddress> geoCodeAddresses) {
    String city=request.getAddress().getCity();
    if(StringUtils.isEmpty(city)){
      return true;
    }
    for(GeoCodedAddress geo:geoCodeAddresses){
      if(geo.getAddress()==null||geo.getAddress().getCity()==null){
        continue;
      }
      if(city.equalsIgnoreCase(geo.getAddress().getCity().getOriginalName())){
        return true;
      }
    }
    return false;
  }
}
