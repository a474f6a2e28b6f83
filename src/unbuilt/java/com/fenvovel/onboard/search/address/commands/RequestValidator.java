/*
 * Validates and normalizes an incoming geocoding request and installs a fresh response for the
 * steps that follow. It rejects a missing request or address and negative paging with INPUT_ERROR
 * exceptions, and in the CN region it trims the door. It resolves the request's SearchType either
 * from the declared address type or from the address fields present, and it defaults the data
 * source list when that list is empty. The new response, holding an empty address list, is set on
 * the wrapper only at the end, so a thrown exception leaves the wrapper's response as it was.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.AddressDataSource;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.NumberUtil;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingDebugData;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class RequestValidator extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
  @Override
  protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
                           ContextWrapper<GeoCodingContext> contextWrapper,
                           ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
    GeoCodingRequest request = requestWrapper.getRequest();

    if (request == null || request.getAddress() == null) {
      // This check comes first because every later line reads the address.
      throw new SearchFlowException("Please set Request", "INPUT_ERROR");
    }
    Address address = request.getAddress();
    // In the CN region the door is replaced with the first number NumberUtil extracts from it,
    // before any debug data records the address.
    if(Region.is(Region.CN) && address.getDoor()!=null){
        String firstNumber = NumberUtil.extractFirstNumber(address.getDoor());
        address.setDoor(firstNumber);
    }
    // Created here, so that its debug data can be filled before validation continues; it reaches
    // the wrapper only at the end.
    GeoCodingResponse response = new GeoCodingResponse();

    // Debug data records the debug flag, the address as received and its standardized form from
    // the region cache for the address country and the request language.
    GeoCodingDebugData geoCodingDebugData = (GeoCodingDebugData)response.getDebugResponse();
    if(geoCodingDebugData!=null){
      geoCodingDebugData.setDebug(contextWrapper.getDebug());
      geoCodingDebugData.setAddressReceived(address);
      geoCodingDebugData.setStandardizedAddress(address, StdCacheManager.getRegionCache(
              ACCountry.parse(request.getAddress().getCountry()), ACLanguage.parse(request.getLocaleLangugage())));
    }
    // Zero is accepted for both the start index and the number; only negative values are rejected.
    if(request.getStartIndex()<0 || request.getNumber()<0){
    	throw new SearchFlowException("Page info is wrong", "INPUT_ERROR");
    }
   
    String addType = request.getAddress().getType();
    // A blank type, or "UNKNOWN" in any case, lets getType derive the search type from the fields
    // present.
    if(StringUtils.isBlank(addType) || addType.equalsIgnoreCase(GeoCodingRequest.SearchType.UNKNOWN.toString())){
      request.setType(getType(request.getAddress()));
    }else{
      // Both the rich and the plain postal code schema type names map to ZIP.
      if(addType.equalsIgnoreCase(AddressSchema.STR_TYPE_RICH_POSTALCODE.getField()) ||
          addType.equalsIgnoreCase(AddressSchema.STR_TYPE_POSTALCODE.getField())){
        request.setType(GeoCodingRequest.SearchType.ZIP);
      } else {
        // valueOf throws IllegalArgumentException for a name that is not a SearchType; it is
        // turned into an input-error SearchFlowException.
        try {
          request.setType(GeoCodingRequest.SearchType.valueOf(addType.toUpperCase()));
        } catch (IllegalArgumentException e) {
          throw new SearchFlowException("Address type is wrong", "INPUT_ERROR");
        }
        // A declared STREET or XSTREET type is replaced by the derived one when a required street
        // is null. The check is for null, not blank, so an empty street string keeps STREET.
        if (GeoCodingRequest.SearchType.STREET == request.getType() && null == request.getAddress().getStreet()) {
          request.setType(getType(request.getAddress()));
        } else if(GeoCodingRequest.SearchType.XSTREET == request.getType() && (
            null == request.getAddress().getStreet() || null == request.getAddress().getXstreet())) {
          request.setType(getType(request.getAddress()));
        }
      }
    }

    // When no data source is listed, the address-range data source is added, so the list is never
    // empty after this step.
    if(request.getAddressDataSources().isEmpty()){
      request.getAddressDataSources().add(AddressDataSource.HERE_ADDRESS_RANGE);
    }

    // An empty mutable list means later steps can call size() and add results without null checks.
    response.setAddresses(new ArrayList<>());
    responseWrapper.setResponse(response);
  }

  /**
   * Picks the type from the first non-blank field in a fixed order: street, then postal code,
   * localityOrCity, locality, city, county, state and country. A null address or all fields blank
   * gives UNKNOWN. For example, an address with postal code and city but no street yields ZIP, and
   * street plus xstreet yields XSTREET.
   */
  private GeoCodingRequest.SearchType getType(Address address) {
    if (null != address) {
      if (StringUtils.isNotBlank(address.getStreet())) {
        return StringUtils.isNotBlank(address.getXstreet()) ? GeoCodingRequest.SearchType.XSTREET
            : GeoCodingRequest.SearchType.STREET;
      } else if (StringUtils.isNotBlank(address.getPostalcode())) {
        return GeoCodingRequest.SearchType.ZIP;
      } else if (StringUtils.isNotBlank(address.getLocalityOrCity())) {
        return GeoCodingRequest.SearchType.CITY;
      } else if (StringUtils.isNotBlank(address.getLocality())) {
        return GeoCodingRequest.SearchType.LOCALITY;
      } else if (StringUtils.isNotBlank(address.getCity())) {
        return GeoCodingRequest.SearchType.CITY;
      } else if (StringUtils.isNotBlank(address.getCounty())) {
        return GeoCodingRequest.SearchType.COUNTY;
      } else if (StringUtils.isNotBlank(address.getState())) {
        return GeoCodingRequest.SearchType.STATE;
      } else if (StringUtils.isNotBlank(address.getCountry())) {
        return GeoCodingRequest.SearchType.COUNTRY;
      }
    }

    return GeoCodingRequest.SearchType.UNKNOWN;
  }

}
