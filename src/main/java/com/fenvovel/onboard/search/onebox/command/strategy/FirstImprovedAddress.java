/*
 * Geocodes the onebox request's tag candidates in order and puts one geocoder result on the onebox
 * response. RequestHelper turns each candidate into a geocoding request anchored at the user's
 * lat/lon. The geocoding service from ServiceFactory runs it, and ResponseHelper grades the result
 * as a Precision. The chosen response, its first address as the search point, and its request
 * stored in the context feed later steps. The response keeps the chosen tag candidate, or the
 * first one when it ends up with neither geocoder addresses nor POIs.
 */
package com.fenvovel.onboard.search.onebox.command.strategy;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodedAddress;
import com.fenvovel.onboard.search.address.datatype.GeoCodingRequest;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class FirstImprovedAddress extends Strategy
{

    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> rw,
            ContextWrapper<OneboxContext> cw, ResponseWrapper<OneboxResponse> rp)
            throws SearchFlowException
    {
        OneboxContext context = cw.getContext();
        List<TagCandidate> candidates = context.getTagCandidates();

        OneboxResponse response = rp.getResponse();

        // bestPrec stays NoResult until some candidate grades better than it; from then on the
        // loop looks at just one more candidate before stopping.
        Precision bestPrec = Precision.NoResult;
        ResponseWrapper<GeoCodingResponse> gr = null;
        GeoCodingRequest request = null;
        // Default for the final tag candidate; null when there are no candidates, which also
        // leaves gr null.
        TagCandidate usedTc = candidates.isEmpty() ? null : candidates.get(0);
        for (TagCandidate tc : candidates)
        {
            // Set per candidate while searching; the value left here is overwritten after the
            // loop.
            response.setTagCandidate(tc);
            RequestWrapper<GeoCodingRequest> requestWrapper = RequestHelper
                    .createGeocoderRequestWrapper(rw, tc, new GeoCode(rw
                            .getRequest().getLat(), rw.getRequest().getLon()),
                            false, false);
            ResponseWrapper<GeoCodingResponse>  responseWrapper = ServiceFactory
                    .getGeocodingService().search(requestWrapper);

            Precision prec = ResponseHelper
                    .getAddrPrecision(requestWrapper.getRequest(),
                            responseWrapper.getResponse());
            // IF exact return direct
            if (prec.equals(Precision.Exact))
            {
                gr = responseWrapper;
                request = requestWrapper.getRequest();
                usedTc = tc;
                bestPrec = prec;
                break;
            }
            else if (prec.better(bestPrec))
            {
                // Trace: A gives no result, B a non-exact result, C a better one. B is recorded
                // and bestPrec set, then C is recorded and the loop breaks, so C wins; had C been
                // no better, the last else would break and keep B.
                request = requestWrapper.getRequest();
                gr = responseWrapper;
                usedTc = tc;
                if (bestPrec.equals(Precision.NoResult))
                {
                    bestPrec = prec;
                    continue;
                }
                usedTc = tc;
                break;
            }
            else if (bestPrec.equals(Precision.NoResult))
            {
                // Still no result from any candidate: the latest response is kept anyway, so when
                // all candidates fail the last one's empty response is what gets stored.
                request = requestWrapper.getRequest();
                gr = responseWrapper;
                usedTc = tc;
            }
            else
            {
                // A result is already held and this one is neither exact nor better, so the
                // earlier one stands.
                break;
            }
        }
        if (gr != null)
        {
            response.setGeocoderResponse(gr.getResponse());
            if (gr.getResponse() != null
                    && CollectionUtils.isNotEmpty(gr.getResponse()
                            .getAddresses()))
            {
                // The first returned address becomes the search point.
                GeoCodedAddress addr = gr.getResponse().getAddresses().get(0);
                response.setSearchLat(addr.getLocation().getLatitude());
                response.setSearchLon(addr.getLocation().getLongitude());
            }
            context.setGeoCodingRequest(request);
        }

        // Writes "<--null-->" when no candidate was searched.
        cw.appendDebugInfo("<--" + (gr == null ? null : gr.getDebugInfo()) + "-->");
        // Falls back to the first candidate when the response carries neither geocoder addresses
        // nor POIs; a place response set by an earlier step also counts here.
        if ((response.getGeocoderResponse() == null
                || response.getGeocoderResponse().getAddresses() == null || response
                .getGeocoderResponse().getAddresses().isEmpty())
                && (response.getPlaceSearchResponse() == null
                        || response.getPlaceSearchResponse().getPois() == null || response
                        .getPlaceSearchResponse().getPois().isEmpty())

        )
            usedTc = candidates.isEmpty() ? null : candidates.get(0);
        response.setTagCandidate(usedTc);

    }

}
