/*
 * Removes repeated results from the response list, keeping the first of each repeated set and the
 * relative order of the rest. Each incoming address is checked only against those already kept, so
 * the first occurrence in response order always survives, and the work grows with the square of
 * the number of results.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeoUtil;
import com.fenvovel.onboard.search.address.commands.AddressCommandUtil;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Drops addresses whose display string and address type match an earlier,
 * nearby address in the same country, state and county.
 */
public class DeDupeByDisplayString extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse>
{

    /**
     * Upper bound on the GeoUtil.getDistance value between two addresses for them to be compared
     * at all; its unit is whatever that method returns.
     */
    private static final float DISTANCE_LIMIT = 10000f;

    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> request,
            ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> responseWrapper)
    {
        // With no response, no address list or fewer than two addresses, there is nothing to
        // compare.
        return responseWrapper.getResponse() == null
                || responseWrapper.getResponse().getAddresses() == null
                || responseWrapper.getResponse().getAddresses().size() < 2;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> request,
            ContextWrapper<GeoCodingContext> context,
            ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException
    {
        GeoCodingResponse response = responseWrapper.getResponse();
        List<GeoCodedAddress> result = new ArrayList<>();
        for (Iterator<GeoCodedAddress> itr = response.getAddresses().iterator(); itr.hasNext();)
        {
            GeoCodedAddress address = itr.next();

            boolean isDup = false;
            for (GeoCodedAddress a : result)
            {
                // Addresses far apart are never treated as duplicates
                if (GeoUtil.getDistance(a.getLocation().getLatitude(), a.getLocation().getLongitude(),
                        address.getLocation().getLatitude(), address.getLocation().getLongitude()) > DISTANCE_LIMIT)
                {
                    continue;
                }
                // Lowercasing with Locale.ROOT keeps the comparison independent of the default
                // locale, so MAIN ST and Main St match.
                String displayString = address.getDisplayString().toLowerCase(Locale.ROOT);
                String justAdded = a.getDisplayString().toLowerCase(Locale.ROOT);
                // Same type and display string within the same country, state and county: keep the first
                if (a.getAddressType().equals(address.getAddressType()) && justAdded.equals(displayString)
                        && CollectionUtils.intersection(Arrays.asList(AddressType.COUNTRY, AddressType.STATE, AddressType.COUNTY),
                                AddressCommandUtil.getDifferentAdminLevels(a, address)).size() == 0)
                {
                    // For example, two STREET results both shown as Main St, within the limit and
                    // in the same county, keep only the earlier one; if getDifferentAdminLevels
                    // reports COUNTY, the later one is not a duplicate of that one.
                    isDup = true;
                    break;
                }
            }

            if (!isDup)
            {
                result.add(address);
            }
        }
        if (CollectionUtils.isNotEmpty(result))
        {
            // Replaces the response list with the kept addresses in their original relative order.
            responseWrapper.getResponse().setAddresses(result);
        }
    }

}
