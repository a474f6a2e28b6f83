/*
 * Keeps only the addresses whose scored attributes all match exactly, ignoring attributes the
 * request did not specify. doExecute builds that ignore list from the request's standardized
 * street and the region, notes whether any perfect unreduced record exists, and filters with
 * isExact. When nothing passes and the request is a door search with no exact door match anywhere,
 * DOOR is added to the ignore list and the filter runs again. If both passes find nothing, the
 * response is left unchanged.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.address.common.datatype.AddressAttribute;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.onboard.commons.datatypes.Intent;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingContext;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.address.score.Score;
import com.fenvovel.onboard.search.onebox.OneboxRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FetchExactResult extends SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper,
                                ResponseWrapper<GeoCodingResponse> responseWrapper) {
        // Skipped for exact city-intent requests with no street text, for lower-level intent, for
        // partial matching, or for fewer than two results.
        return (requestWrapper.getRequest().getIntent() == Intent.CITY &&
                requestWrapper.getRequest().getMatchType() == OneboxRequest.MatchType.Exact &&
                StringUtils.isBlank(requestWrapper.getRequest().getAddress().getStreet())) ||
                requestWrapper.getRequest().getIntent() == Intent.LOWERLEVEL ||
                requestWrapper.getRequest().getMatchType() == OneboxRequest.MatchType.Partial ||
                responseWrapper.getResponse() == null ||
                responseWrapper.getResponse().getAddresses() == null ||
                responseWrapper.getResponse().getAddresses().size() < 2;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> requestWrapper, ContextWrapper<GeoCodingContext> contextWrapper,
                             ResponseWrapper<GeoCodingResponse> responseWrapper) throws SearchFlowException {
        List<GeoCodedAddress> list = responseWrapper.getResponse().getAddresses();
        List<GeoCodedAddress> listExact = new ArrayList<>();
        // Attributes excluded from the exactness test; DISTANCE is always excluded.
        List<AddressAttribute> checkAttribute = new ArrayList<>();
        checkAttribute.add(AddressAttribute.DISTANCE);

        // The ignore rules read the standardized street; with no standardized street, only
        // DISTANCE is ignored.
        Street street = requestWrapper.getRequest().getStdAddress().getStreet();
        if (street != null) {
            //Prefix and Suffix streetDir can both be empty.
            if (StringUtils.isEmpty(street.getPrefixDirection()) && StringUtils.isEmpty(street.getSuffixDirection())) {
                checkAttribute.add(AddressAttribute.STREET_DIR);
            }

            if (StringUtils.isEmpty(street.getOrdinalType())) {
                checkAttribute.add(AddressAttribute.STREET_ORDINAL);
            }

            // Outside the CN region, a missing street type means the type score is ignored; inside
            // CN, DOOR is ignored instead whenever a standardized street exists.
            if (!Region.is(Region.CN) && StringUtils.isBlank(street.getPrefixStreetType()) && StringUtils.isBlank(street.getSuffixStreetType())) {
                checkAttribute.add(AddressAttribute.STREET_TYPE);
            }

            if (Region.is(Region.CN)) {
                checkAttribute.add(AddressAttribute.DOOR);
            }
        }

        // Computed once over the full list, so the reduce-factor rule in isExact applies the same
        // way in both passes.
        boolean hasPerfectRecords = hasPerfectRecords(list);

        for (GeoCodedAddress address : list) {
            if (isExact(address.getScore(), checkAttribute, hasPerfectRecords))
                listExact.add(address);
        }
        // The list is replaced only when at least one address passes; an empty outcome keeps the
        // original results.
        if (!listExact.isEmpty()) {
            responseWrapper.getResponse().setAddresses(listExact);

        } else if (requestWrapper.getRequest().isDoorSearch()) {
            boolean isDoorFound = false;
            for (GeoCodedAddress address : list) {
                if (Score.isExactScore(address.getScore().getItemScore(AddressAttribute.DOOR).getFloatScore())) {
                    isDoorFound = true;
                    break;
                }
            }

            // The retry happens only when no address has an exact door; if some door matched
            // exactly but other attributes failed, the list stays as it is. listExact is still
            // empty here, so the second pass starts fresh.
            if(!isDoorFound) {
                checkAttribute.add(AddressAttribute.DOOR);
                for (GeoCodedAddress address : list) {
                    if (isExact(address.getScore(), checkAttribute, hasPerfectRecords))
                        listExact.add(address);
                }
                if (!listExact.isEmpty()) {
                    responseWrapper.getResponse().setAddresses(listExact);
                }
            }
        }
    }

    /**
     * True when any address has an overall score above 0.99 and no reduce factor.
     */
    private boolean hasPerfectRecords(List<GeoCodedAddress> list) {
        for(GeoCodedAddress address : list){
            if(address.getScore().getFloatScore() > 0.99 && address.getScore().getReduceFactor() == null){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for a missing or empty score map, and for any address with a reduce factor
     * when a perfect record exists. Otherwise each non-ignored attribute must be exact. The one
     * exception is an inexact STREET, which passes when a street sub-attribute is ignored and
     * every non-ignored entry of the street's own score map is exact. Example: with STREET_DIR
     * ignored, an inexact STREET whose sub-map holds an exact BODY and an inexact STREET_DIR
     * passes.
     */
    private boolean isExact(Score score, List<AddressAttribute> checkAttribute, boolean hasPerfectRecords) {
        if (null == score || null == score.getScoreMap() || score.getScoreMap().isEmpty()) {
            return false;
        }

        if(hasPerfectRecords) {
            if (score.getReduceFactor() != null) {
                return false;
            }
        }

        for (Map.Entry<AddressAttribute, Score> entry : score.getScoreMap().entrySet()) {
            if (checkAttribute.contains(entry.getKey())) {
                continue;
            }

            if(!Score.isExactScore(entry.getValue().getFloatScore())) {
                if(entry.getKey() == AddressAttribute.STREET && (checkAttribute.contains(AddressAttribute.STREET_DIR)
                        || checkAttribute.contains(AddressAttribute.STREET_TYPE)
                        || checkAttribute.contains(AddressAttribute.STREET_ORDINAL))){
                    for (Map.Entry<AddressAttribute, Score> entry1 : entry.getValue().getScoreMap().entrySet()) {
                        if (checkAttribute.contains(entry1.getKey()))
                            continue;
                        if (!Score.isExactScore(entry1.getValue().getFloatScore()))
                            return false;
                    }
                } else {
                    return false;
                }
            }
        }
        return true;
    }
}
