/*
 * Relabels city results as county results, in place in the context's address list, when the
 * process runs for the Korean region. It runs in the postprocess phase before
 * RGCPickResultCommand, so the picked result already carries the county type.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * For Korea, city type results are reported as county type.
 */
public class RGCKORPickCountyCenterCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {

    @Override
    protected boolean isSkipped(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper, ResponseWrapper<RGCResponse> responseWrapper) {

        // The check reads the process-wide region, not the request, so for any other region the
        // step is skipped whatever the request contains.
        return !Region.is(Region.KR);
    }

    @Override
    protected void doExecute(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper, ResponseWrapper<RGCResponse> responseWrapper) throws SearchFlowException {

        List<GeoCodedAddress> geoCodedAddressList = contextWrapper.getContext().getAddressList();

        // A null or empty list leaves nothing to change.
        if (CollectionUtils.isNotEmpty(geoCodedAddressList)) {

            for (GeoCodedAddress geoCodedAddress : geoCodedAddressList) {

                // Only CITY entries change, and every other type, including null, is left as it
                // was. For example, a list of CITY, STREET, CITY becomes COUNTY, STREET, COUNTY.
                if (AddressType.CITY.equals(geoCodedAddress.getAddressType())) {

                    geoCodedAddress.setAddressType(AddressType.COUNTY);
                }
            }
        }
    }
}
