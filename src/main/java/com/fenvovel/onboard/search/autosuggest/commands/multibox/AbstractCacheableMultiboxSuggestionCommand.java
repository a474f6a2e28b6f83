/*
 * Decides whether a multibox suggestion step is skipped before it runs. A step is skipped when the
 * context reports a cache hit. It is also skipped when the field being typed has at most
 * MIN_STRING_LENGTH characters and the request did not come from word prediction. Subclasses
 * inherit this check along with a static suggestion cache keyed by request.
 */
package com.fenvovel.onboard.search.autosuggest.commands.multibox;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.search.commons.types.SearchComponent;

import java.util.List;

import org.apache.commons.lang.StringUtils;

abstract public class AbstractCacheableMultiboxSuggestionCommand extends
        SearchFlowCommand<MultiboxSuggestionRequest, MultiboxSuggestionContext, MultiboxSuggestionResponse> {
    /**
     * The threshold is inclusive: with the value 1, a typed street "M" (length 1) skips the step,
     * while "Ma" (length 2) does not.
     */
    private static int MIN_STRING_LENGTH = 1; // if input is made up of less than or equal to these many
    // charcters, do nothing

    protected static ConcurrentLinkedHashMap<MultiboxSuggestionRequest, List<Suggestion>> suggestionCache = new ConcurrentLinkedHashMap.Builder<MultiboxSuggestionRequest, List<Suggestion>>()
            .maximumWeightedCapacity(10).build();

    @Override
    protected boolean isSkipped(final RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
            ContextWrapper<MultiboxSuggestionContext> contextWrapper,
            ResponseWrapper<MultiboxSuggestionResponse> responseWrapper) {
        // A cache hit means the suggestions are already known, so the step is skipped whatever the
        // input length.
        if (isHitCache(contextWrapper)) {
            return true;
        }

        MultiboxSuggestionRequest.MultiboxTypeEnum multiboxEnumType = requestWrapper.getRequest().getMultiboxEnumType();

        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        boolean skipCheck = false;
        String str = null;
        // Picks the text currently being typed. Street and door boxes use the street only when the
        // focus tag is STREET, the two prefix-street types always use the street, and the place
        // box uses the place only when the focus tag is BRAND. Any other type leaves str null,
        // which never causes a skip.
        switch (multiboxEnumType) {
            case MULTIBOX_STREET:
                if (request.getFtag() == Tag.STREET) {
                    str = request.getStreet();
                }
                break;
            case MULTIBOX_DOOR:
                if (request.getFtag() == Tag.STREET) {
                    str = request.getStreet();
                }
                break;
            case ADMINPRESENT_STREETPREFIX:
            case NOADMIN_PREFIXSTREET:
                str = request.getStreet();
                break;
            case MULTIBOX_PLACE:
                if (request.getFtag() == Tag.BRAND) {
                    str = request.getPlace();
                }
                break;
        }

        // Word-prediction requests are exempt, so they are searched even with a single character.
        if (str != null && StringUtils.length(str) <= MIN_STRING_LENGTH && !isRequestFromWordPrediction
                (requestWrapper))
            skipCheck = true;
        return skipCheck;
    }

    private boolean isRequestFromWordPrediction(final RequestWrapper<MultiboxSuggestionRequest> requestWrapper) {
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        if (request.getSearchComponent() == null) {
            return false;
        }
        return SearchComponent.WORDPREDICTION.equals(request.getSearchComponent());
    }

    private boolean isHitCache(ContextWrapper<MultiboxSuggestionContext> contextWrapper) {
        MultiboxSuggestionContext context = contextWrapper.getContext();
        return context.isHitCache();
    }
}
