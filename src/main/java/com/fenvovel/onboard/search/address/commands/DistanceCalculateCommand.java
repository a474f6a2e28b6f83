/*
 * Sets a distance on every geocoded address in the response. In the CN region, when the context
 * carries reference city centres, each address gets its distance to the nearest centre. Otherwise
 * it gets its distance to the request's anchor point. The command is skipped when the anchor is
 * missing or invalid or the response has no addresses, and that applies to the CN path too, even
 * though that path never reads the anchor.
 */
package com.fenvovel.onboard.search.address.commands;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.GisHelper;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import org.apache.commons.collections4.CollectionUtils;

public class DistanceCalculateCommand extends
        SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> request, ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> response)
    {
        if (request.getRequest().getAnchorpoint() == null || request.getRequest().getAnchorpoint().isInvalid()
                || response.getResponse() == null || response.getResponse().getAddresses() == null
                || response.getResponse().getAddresses().size() < 1)
        {
            return true;
        }
        return false;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> request, ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> response) throws SearchFlowException
    {

        for (GeoCodedAddress address : response.getResponse().getAddresses())
        {
            if (Region.is(Region.CN)
                    && CollectionUtils.isNotEmpty(context.getContext().getRefCityCenter()))
            {
                // Starting from Double.MAX_VALUE means the first centre always replaces it, so the
                // result is the minimum. With centres at 5 and 3 it ends at 3.
                double tempDis = Double.MAX_VALUE;
                for (GeoCode geoCode : context.getContext().getRefCityCenter())
                {
                    double dist = calculateDistance(geoCode, address);
                    if (dist < tempDis)
                    {
                        tempDis = dist;
                    }
                }
                address.setDistance(tempDis);
            }
            else
            {
                // Outside that case, an empty list of city centres also ends up here, measuring
                // from the anchor instead.
                address.setDistance(calculateDistance(request.getRequest().getAnchorpoint(), address));
            }
        }
    }

    private double calculateDistance(GeoCode reference, GeoCode addResult)
    {
        return GisHelper.distance(reference, addResult);
    }

    /**
     * Prefers the address's location and falls back to its display location. With neither set it
     * returns Double.MAX_VALUE, which is also what the CN minimum stays at when every centre gives
     * that value.
     */
    private double calculateDistance(GeoCode geoCode, GeoCodedAddress addressResult)
    {
        if (null == addressResult.getLocation())
        {
            if (null == addressResult.getDisplayLocation())
            {
                return Double.MAX_VALUE;
            }
            return GisHelper.distance(geoCode, addressResult.getDisplayLocation());
        }

        return GisHelper.distance(geoCode, addressResult.getLocation());
    }

}
