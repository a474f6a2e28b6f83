/*
 * Applies the same exact-score filter to a geocoding response, but with no region-specific door
 * tolerance and no street token comparison. Tolerated attributes come from the street parts
 * missing from the request. Each candidate gets its own copy of that list, so BODY can be
 * tolerated for a candidate whose street body is the request body followed by a tilde and a one-
 * or two-digit number. Survivors replace the response list, and a door search with no exact door
 * falls back to a pass that also tolerates DOOR.
 */
package com.fenvovel.onboard.search.address.commands.ranking;

import com.fenvovel.address.common.datatype.AddressAttribute;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class FetchExactResultForTW extends
    SearchFlowCommand<GeoCodingRequest, GeoCodingContext, GeoCodingResponse> {

    /**
     * Group 1 captures a run of CJK ideographs, group 2 a tilde and group 3 one or two digits.
     * matches() requires the whole body to fit, so anything after the digits fails.
     */
    private Pattern BODY_WAVE_ORDINAL_PATTERN = Pattern.compile(
        "^([\\u4e00-\\u9fa5]+)(\\u007e)([0-9]{1,2})$");

    /**
     * Same skip rules as the general exact-result command; in particular, fewer than two
     * candidates leaves nothing to filter.
     */
    @Override
    protected boolean isSkipped(RequestWrapper<GeoCodingRequest> request,
        ContextWrapper<GeoCodingContext> cwapper, ResponseWrapper<GeoCodingResponse> response) {
        return (request.getRequest().getIntent() == Intent.CITY && request.getRequest().getMatchType() == OneboxRequest.MatchType.Exact
            && StringUtils.isBlank(request.getRequest().getAddress().getStreet())) || request
            .getRequest().getIntent() == Intent.LOWERLEVEL
            || request.getRequest().getMatchType() == OneboxRequest.MatchType.Partial
            || response.getResponse() == null || response.getResponse().getAddresses() == null
            || response.getResponse().getAddresses().size() < 2;
    }

    @Override
    protected void doExecute(RequestWrapper<GeoCodingRequest> request,
        ContextWrapper<GeoCodingContext> cwapper, ResponseWrapper<GeoCodingResponse> response)
        throws SearchFlowException {

        List<GeoCodedAddress> resultTmp = response.getResponse().getAddresses();
        List<GeoCodedAddress> result = new ArrayList<GeoCodedAddress>();

        List<AddressAttribute> matchTmp = new ArrayList<AddressAttribute>();
        matchTmp.add(AddressAttribute.DISTANCE);
        // Stays empty when the request has no street, and because group 1 needs at least one
        // character, it then never equals a match.
        String inRequestBody = "";

        Street inRequestStreet = request.getRequest().getStdAddress().getStreet();
        if (null != inRequestStreet) {
            inRequestBody = inRequestStreet.getBody();
            if (StringUtils.isEmpty(inRequestStreet.getPrefixDirection())
                && StringUtils.isEmpty(inRequestStreet.getSuffixDirection()))
                matchTmp.add(AddressAttribute.STREET_DIR);

            if (StringUtils.isEmpty(inRequestStreet.getOrdinalType())) {
                matchTmp.add(AddressAttribute.STREET_ORDINAL);
            }

            // Street type is tolerated whenever the request has none, with no region check.
            if ((StringUtils.isBlank(inRequestStreet.getPrefixStreetType()) && StringUtils
                .isBlank(inRequestStreet.getSuffixStreetType())))
                matchTmp.add(AddressAttribute.STREET_TYPE);

        }

        boolean hasPerfect = hasPerfectRecords(resultTmp);
        Matcher matcher = null;
        for (GeoCodedAddress geo : resultTmp) {
            // Copied per candidate so that a BODY tolerance added for one candidate does not carry
            // over to the next.
            List<AddressAttribute> matchAttr =
                new ArrayList<AddressAttribute>(matchTmp);
            // Reset on each pass so that a candidate without a street is not tested with the
            // previous candidate's matcher.
            matcher = null;
            if (geo.getAddress().getStreet() != null) {
                String address = geo.getAddress().getStreet().getBody();
                matcher = BODY_WAVE_ORDINAL_PATTERN.matcher(address);
            }
            if (matcher != null) {
                // For example, a candidate body of ideographs plus "~12", whose ideograph part
                // equals the request body ignoring case, has its BODY score tolerated.
                if (matcher.matches() && matcher.group(1).equalsIgnoreCase(inRequestBody)) {
                    matchAttr.add(AddressAttribute.BODY);
                }
            }
            if (isExact(geo.getScore(), matchAttr, hasPerfect)) {
                result.add(geo);
            }
        }

        if (!result.isEmpty()) {
            response.getResponse().setAddresses(result);
        } else if (request.getRequest().isDoorSearch()) {
            // An exact door score on any candidate keeps the whole list. Otherwise the second pass
            // tolerates DOOR but not the per-candidate BODY tolerance.
            boolean keepResultForStreetOnlySearch = false;
            for (GeoCodedAddress geo : resultTmp) {
                if (Score.isExactScore(geo.getScore().getItemScore(AddressAttribute.DOOR)
                    .getFloatScore())) {
                    keepResultForStreetOnlySearch = true;
                    break;
                }
            }

            if (!keepResultForStreetOnlySearch) {
                matchTmp.add(AddressAttribute.DOOR);
                for (GeoCodedAddress geo : resultTmp) {
                    if (isExact(geo.getScore(), matchTmp, hasPerfect)) {
                        result.add(geo);
                    }
                }

                if (!result.isEmpty())
                    response.getResponse().setAddresses(result);
            }


        }
    }


    /**
     * Any candidate scoring above 0.99 with no reduce factor makes reduced-score candidates
     * ineligible in isExact.
     */
    private boolean hasPerfectRecords(List<GeoCodedAddress> resultTmp) {
        for (GeoCodedAddress geo : resultTmp) {
            if (geo.getScore().getFloatScore() > 0.99 && geo.getScore().getReduceFactor() == null) {
                return true;
            }
        }

        return false;
    }

    /**
     * Every score-map entry must be tolerated or exact. When a street direction, type or ordinal
     * is tolerated, an inexact STREET entry is judged by its sub-scores instead.
     */
    private boolean isExact(Score addrScore, List<AddressAttribute> matchTmp, boolean hasPerfect) {
        if (null == addrScore || null == addrScore.getScoreMap() || addrScore.getScoreMap()
            .isEmpty())
            return false;

        if (hasPerfect && addrScore.getReduceFactor() != null) {
            return false;
        }

        for (Map.Entry<AddressAttribute, Score> item : addrScore.getScoreMap().entrySet()) {
            if (matchTmp.contains(item.getKey()) || Score
                .isExactScore(item.getValue().getFloatScore())) {
                continue;
            } else {
                if (item.getKey() == AddressAttribute.STREET && (
                    matchTmp.contains(AddressAttribute.STREET_DIR) || matchTmp
                        .contains(AddressAttribute.STREET_TYPE) || matchTmp
                        .contains(AddressAttribute.STREET_ORDINAL))) {
                    //Check leaf items if the STREET can't get 1 score and STREET_DIR,STREET_TP,STREET_ORD exist.
                    for (Map.Entry<AddressAttribute, Score> subItem : item.getValue().getScoreMap()
                        .entrySet()) {
                        if (!matchTmp.contains(subItem.getKey()) && !Score
                            .isExactScore(subItem.getValue().getFloatScore())) {
                            return false;
                        }
                    }
                } else {
                    return false;
                }
            }
        }

        return true;
    }
}
