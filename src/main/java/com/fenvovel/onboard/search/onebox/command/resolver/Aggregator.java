/*
 * Chooses the final result for a parsed onebox query by running a search strategy over the
 * context's tag candidates. doExecute takes the first TagResultInfo, or the default when there is
 * none, gets a strategy for it and lets that strategy fill the response. It then makes sure the
 * response names at least one candidate in use. isSkipped returns true when there are no
 * candidates, or when the first candidate has coordinates but no address or brand, the case
 * RGCCommand resolves.
 */
package com.fenvovel.onboard.search.onebox.command.resolver;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.onebox.OneboxContext;
import com.fenvovel.onboard.search.onebox.OneboxRequest;
import com.fenvovel.onboard.search.onebox.OneboxResponse;
import com.fenvovel.onboard.search.onebox.TagCandidate;
import com.fenvovel.onboard.search.onebox.aggregation.TagResultInfo;
import com.fenvovel.onboard.search.onebox.command.strategy.ExactPreferred;
import com.fenvovel.onboard.search.onebox.command.strategy.Strategy;
import com.fenvovel.onboard.search.places.PlaceSearchService;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class Aggregator extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse> {

    private PlaceSearchService placeSearchService;

    public Aggregator(PlaceSearchService placeSearchService) {
        this.placeSearchService = placeSearchService;
        initStrategyMap();
    }

    private void initStrategyMap() {
    }

    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
            ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException {
        OneboxContext context = contextWrapper.getContext();
        TagResultInfo tagResultInfo = getTagResultInfo(context.getTagResultInfoList());
        Strategy strategy = getStrategy(tagResultInfo);
        strategy.execute(requestWrapper, contextWrapper, responseWrapper);
        // This runs after the strategy, so it only sees what the strategy left in the response.
        validateTagCandidatesInUse(contextWrapper, responseWrapper);
    }

    /**
     * Falls back to the first tag candidate when the strategy marked none as in use, so the in-use
     * list ends with at least one entry whenever candidates exist. A null response wrapper,
     * response or context returns with nothing changed.
     */
    private void validateTagCandidatesInUse(ContextWrapper<OneboxContext> context,
            ResponseWrapper<OneboxResponse> responseWrapper) {
        if (null == responseWrapper || null == responseWrapper.getResponse()) {
            return;
        }

        if ((responseWrapper.getResponse().getTagCandidatesInUse() == null
                || responseWrapper.getResponse().getTagCandidatesInUse().isEmpty()) && context != null && context.getContext() != null && context.getContext().getTagCandidates() != null
                && !context.getContext().getTagCandidates().isEmpty()) {
            responseWrapper.getResponse().addTagCandidateInUse(context.getContext().getTagCandidates().get(0));
        }
    }

    private Strategy getStrategy(TagResultInfo tagResultInfo) {
        // The argument is not read: each call builds a new ExactPreferred over the place search
        // service given to the constructor.
        return new ExactPreferred(placeSearchService);
    }

    private TagResultInfo getTagResultInfo(List<TagResultInfo> tagResultInfoList) {
        // A null or empty list maps to TagResultInfo.Default; otherwise only the first entry is
        // used.
        return CollectionUtils.isEmpty(tagResultInfoList) ? TagResultInfo.Default : tagResultInfoList.get(0);
    }

    @Override
    protected boolean isSkipped(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper,
            ResponseWrapper<OneboxResponse> responseWrapper) {
        List<TagCandidate> tagCandidates = contextWrapper.getContext().getTagCandidates();
        if (CollectionUtils.isEmpty(tagCandidates)) {
            return true;
        }
        if (isRGCReq(tagCandidates.get(0))) {
            return true;
        }
        return false;
    }

    /**
     * True for a candidate with coordinates but no address and no brand. Only the first candidate
     * is tested here, while RGCCommand scans the whole list for the same shape.
     */
    private boolean isRGCReq(TagCandidate tagCandidate) {
        return !tagCandidate.isLatLonEmpty() && tagCandidate.isAddressEmpty() && tagCandidate.isBrandEmpty();
    }

}
