/*
 * Filters the geocoded results against the door of the request and removes, in place, those that
 * disagree on both door and street. The step is skipped when the request has no door or the
 * response holds no addresses; otherwise it walks the response's address list once and deletes
 * entries through the iterator. The skip test reads the raw request address, while the comparison
 * reads the standardized address.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.door.DoorComparator;
import com.fenvovel.onboard.search.address.door.DoorMatchResult;

import java.util.Iterator;

public class PickDoorMatchCommand extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

  @Override
  protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper,
                              ContextWrapper<GeoCodingContext> contextWrapper,
                              ResponseWrapper<GeoCodingResponse> responseWrapper) {
    // A null door in the raw request address means there is nothing to compare, so the step does
    // not run.
    if (null == requestWrapper.getRequest().getAddress().getDoor()) {
      return true;
    }

    // With an empty result list there is nothing to filter.
    if (responseWrapper.getResponse().getAddresses().size() < 1) {
      return true;
    }

    return false;
  }

  @Override
  protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper,
                           ContextWrapper<GeoCodingContext> contextWrapper,
                           ResponseWrapper<GeoCodingResponse> responseWrapper)
      throws SearchFlowException {
    // Iterator.remove is used so that entries can be deleted while the same list is being walked.
    Iterator<GeoCodedAddress> iterator = responseWrapper.getResponse().getAddresses().iterator();
    while (iterator.hasNext()) {
      GeoCodedAddress geoCodedAddress = iterator.next();
      // address points are kept as they are; other sources must match the requested door
      if ("ADDRESS_PART_EXACT".equalsIgnoreCase(geoCodedAddress.getPolicy())
          && (geoCodedAddress.getSource() == null
          || !geoCodedAddress.getSource().equals(DoorMatchResult.Source.ADDRESS_POINT.name())
          && DoorComparator.getComparator().compare(
              requestWrapper.getRequest().getStdAddress().getDoor(),
              geoCodedAddress.getAddress().getDoor()) != 0)) {
        // Only ADDRESS_PART_EXACT results reach this point. Because && binds tighter than ||, a
        // result with a null source skips the door comparison and comes straight here. A door
        // mismatch is forgiven when the streets match case-insensitively. For example, request
        // "Main St" door 12 against result "MAIN ST" door 14 is kept, while result "Oak St" door
        // 14 is removed, and so is a result whose street, or the request's street, is null.
        if (requestWrapper.getRequest().getStdAddress().getStreet() == null
            || geoCodedAddress.getAddress().getStreet() == null
            || !requestWrapper.getRequest().getStdAddress().getStreet().toString().
            equalsIgnoreCase(geoCodedAddress.getAddress().getStreet().toString())) {
          iterator.remove();
        }
      }
    }
  }
}
