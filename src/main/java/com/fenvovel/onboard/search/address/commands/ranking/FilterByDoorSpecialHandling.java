/*
 * Narrows results to those carrying a door when the request has the no-admin flag and an all-digit
 * door and the first result's policy is ADDRESS_EXACT. isSkipped tests those conditions. doExecute
 * keeps only addresses with a non-null door, in their original order.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FilterByDoorSpecialHandling extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) {

        List<GeoCodedAddress> addrList = responseWrapper.getResponse().getAddresses();
        GeoCodingRequest request = requestWrapper.getRequest();
        String door = request.getAddress().getDoor();

        // StringUtils.isNumeric accepts only digits, so a door such as 12A skips this step; only
        // the first result's policy is inspected.
        if (request.isNoAdmin() && StringUtils.isNotBlank(door) && StringUtils.isNumeric(door) &&
                addrList.size() > 0 && addrList.get(0).getPolicy().equals("ADDRESS_EXACT")) {
            return false;

        }
        return true;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper, ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {

        List<GeoCodedAddress> resultList = new ArrayList<GeoCodedAddress>();
        for (GeoCodedAddress address : responseWrapper.getResponse().getAddresses()){
            if (null != address.getAddress().getDoor()){
                resultList.add(address);
            }
        }
        // When no address has a door the original list is kept, so this step never empties the
        // response.
        if (resultList.size() > 0) {
            responseWrapper.getResponse().setAddresses(resultList);
        }
    }
}
