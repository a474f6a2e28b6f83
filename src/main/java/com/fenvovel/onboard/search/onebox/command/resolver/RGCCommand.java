/*
 * Resolves a coordinate-only query. It scans the context's tag candidates for the first one with
 * coordinates but no address and no brand, makes it the response's tag candidate, and asks the RGC
 * service for the address at that point. The returned address, if there is one, is wrapped in a
 * one-entry GeoCodingResponse. Each candidate visited is written to the context debug info.
 */
package com.fenvovel.onboard.search.onebox.command.resolver;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.address.datatype.GeoCodingResponse;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class RGCCommand extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse> {

	@Override
	protected void doExecute(RequestWrapper<OneboxRequest> se, ContextWrapper<OneboxContext> ce,
			ResponseWrapper<OneboxResponse> re) throws SearchFlowException {
		List<TagCandidate> tagCandidates = ce.getContext().getTagCandidates();
		OneboxRequest request = se.getRequest();
		OneboxResponse response = re.getResponse();
		for (TagCandidate candidate : tagCandidates) {
			ce.appendDebugInfo("Tag Candidate: " + candidate.toString());
			if (!candidate.isLatLonEmpty() && candidate.isAddressEmpty() && candidate.isBrandEmpty()) {
				// This is set before the service call, so the candidate stays chosen even when the
				// RGC service returns no response.
				response.setTagCandidate(candidate);
				RGCRequest rgcRequest = new RGCRequest(request);
				// Double.parseDouble throws NumberFormatException for a coordinate string that is
				// not a number, and nothing here catches it.
				rgcRequest.setSearchLat(Double.parseDouble(candidate.getLat()));
				rgcRequest.setSearchLon(Double.parseDouble(candidate.getLon()));
				rgcRequest.setLocale(request.getLocale());
				rgcRequest.setAddressDataSources(request.getAddressDataSources());

				RequestWrapper<RGCRequest> rgcRequestWrapper = new RequestWrapper(se, rgcRequest);
				ResponseWrapper<RGCResponse> rgcResponseWrapper = ServiceFactory.getRGCService().search(rgcRequestWrapper);
				ce.appendDebugInfo("<--" + rgcResponseWrapper.getDebugInfo() + "-->");
				if (rgcResponseWrapper.getResponse() != null) {
					GeoCodingResponse geocodingResponse = new GeoCodingResponse();
					// An RGC response without an address still yields a GeoCodingResponse, holding
					// an empty address list.
					List addrList = new ArrayList();
					if (rgcResponseWrapper.getResponse().getAddress() != null) {
						addrList.add(rgcResponseWrapper.getResponse().getAddress());
					}
					geocodingResponse.setAddresses(addrList);
					response.setGeocoderResponse(geocodingResponse);
				}
				// Stops at the first match, so with two coordinate-only candidates only the first
				// is resolved.
				break;

			}
		}
	}

    @Override
    protected boolean isSkipped(RequestWrapper<OneboxRequest> se, ContextWrapper<OneboxContext> ce, ResponseWrapper<OneboxResponse> re) {
        // Returns true only for a null or empty candidate list. Unlike Aggregator, coordinate-only
        // candidates do not lead to a skip here.
        List<TagCandidate> tagCandidates = ce.getContext().getTagCandidates();
        return CollectionUtils.size(tagCandidates) == 0;
    }
}
