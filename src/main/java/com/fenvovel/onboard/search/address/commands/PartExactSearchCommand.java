/*
 * Runs a partly exact search for street requests in which some given admin fields are set to be
 * ignored by the country's search configuration. It runs only for non-Exact STREET requests that
 * are not flagged no-admin and have a configured country. At least one given admin field must be
 * ignored and at least one must still be checked. When a door is given, the stage also runs only
 * if no existing result already matches that door. Its children are query build, document search,
 * address build tagged ADDRESS_PART_EXACT, and a door-match pick run last.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.searchprocess.CompoundCommand;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.search.address.commands.querybuildcommand.PartExactQueryBuildCommand;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.door.DoorComparator;
import com.fenvovel.onboard.search.address.door.DoorMatchResult;
import com.fenvovel.onboard.search.address.helper.GeocodingConfigHelper;
import com.fenvovel.onboard.search.address.helper.SearchConfigure;
import com.fenvovel.onboard.search.onebox.OneboxRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Do the partly exact search.
 */
public class PartExactSearchCommand extends
    CompoundCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

  @Override
  protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                              ContextWrapper<GeoCodingContext> contextWrapper,
                              ResponseWrapper<GeoCodingResponse> responseWrapper) {

    GeoCodingRequest geocodingRequest = requestWrapper.getRequest();
    //no result if the match type is Exact
    if (OneboxRequest.MatchType.Exact == geocodingRequest.getMatchType()) {
      return true;
    }

    // skip starts out true only for a street search that carries admin data. Every other request
    // drops through to the final return true.
    boolean skip = geocodingRequest.getType() == GeoCodingRequest.SearchType.STREET && !geocodingRequest.isNoAdmin();
    if (skip) {
      // The configuration is found by the country of the standardized address, not the raw one.
      SearchConfigure searchConfigure = GeocodingConfigHelper.getSearchConfigure(geocodingRequest.getStdAddress().getCountry());
      if (searchConfigure != null) {
        Address address = geocodingRequest.getAddress();
        // skip is now reused to mean that some given admin field is ignored. For example, city and
        // state given with only city ignored gives true. A field counts as given only if it is
        // non-empty.
        skip = StringUtils.isNotEmpty(address.getCity()) && searchConfigure.isIgnore("city")
            || StringUtils.isNotEmpty(address.getCounty()) && searchConfigure.isIgnore("county")
            || StringUtils.isNotEmpty(address.getLocality()) && searchConfigure.isIgnore("locality")
            || StringUtils.isNotEmpty(address.getPostalcode()) && searchConfigure.isIgnore("postalcode")
            || StringUtils.isNotEmpty(address.getState()) && searchConfigure.isIgnore("state");
        if (!skip) {
          //no given admin field is ignored, skip this command
          return true;
        }

        // skip now means that no given field is still checked. If only a city is given and city is
        // ignored, the first test passes but this one is true, so the stage is skipped because
        // nothing would remain to match on.
        skip = !(StringUtils.isNotEmpty(address.getCity()) && !searchConfigure.isIgnore("city")
            || StringUtils.isNotEmpty(address.getCounty()) && !searchConfigure.isIgnore("county")
            || StringUtils.isNotEmpty(address.getLocality()) && !searchConfigure.isIgnore("locality")
            || StringUtils.isNotEmpty(address.getPostalcode()) && !searchConfigure.isIgnore("postalcode")
            || StringUtils.isNotEmpty(address.getState()) && !searchConfigure.isIgnore("state"));
        if (skip) {
          //we need at least one admin field that is checked, otherwise skip this command
          return true;
        }

        //if door is not blank, skip only when a result matches the specified door
        if (StringUtils.isNotBlank(address.getDoor())) {
          // Only results that have a source and a non-blank door can let the stage be skipped.
          for (GeoCodedAddress geoCodedAddress : responseWrapper.getResponse().getAddresses()) {
            if (null != geoCodedAddress.getSource()) {
              if (null != geoCodedAddress.getAddress().getDoor() && !geoCodedAddress.getAddress().getDoor().isBlank()) {
                // An address-point result that has a door skips the stage whatever its door value
                // is.
                if (DoorMatchResult.Source.ADDRESS_POINT.name().equals(geoCodedAddress.getSource())) {
                  return true;
                } else if (DoorComparator.getComparator().compare(geocodingRequest.getStdAddress().getDoor(), geoCodedAddress.getAddress().getDoor()) == 0) {
                  return true;
                }
              }
            }
          }

          //all the result's door is different from the specified door, run this command
          return false;
        }

        //no door given, run this command
        return false;
      }
    }

    // Reached for a non-street or no-admin request, or when the country has no configuration.
    return true;
  }

  public PartExactSearchCommand() {
    super(createcommands());
  }

  private static List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> createcommands() {
    List<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>> commands = new ArrayList<SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>>();

    // The door-match pick comes after the address build, so it works on the addresses this stage
    // has just built.
    commands.add(new PartExactQueryBuildCommand());
    commands.add(DocumentSearchCommand.getInstance());
    commands.add(new AddressBuildCommand("ADDRESS_PART_EXACT"));
    commands.add(new PickDoorMatchCommand());
    return commands;
  }

}
