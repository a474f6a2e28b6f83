/*
 * Runs a street suggestion built from the context's query prediction, in place of the exact-prefix
 * street query its parent builds. doExecute asks getPredictFieldTaggedQuery for STREET
 * predictions, grouped without a limit. It overwrites the first tag's name with the raw request
 * text, then runs a TaggedStreetSuggestionCommand for the first group against GEOCODER.
 * isSkipSearch is overridden to never report a skip, so the parent's local-street policy check
 * does not apply.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.onboard.search.unifiedautosuggest.querypredict.FieldTaggedPredictResult;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.querypredict.FieldTaggedPredictHelper;
import com.fenvovel.query.knowledge.Tag;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class PredictedStreetSuggestionCommand extends PreferredStreetSuggestionCommand {

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
                             ContextWrapper<SuggestionContext> contextWrapper,
                             ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        // Replaces the parent's doExecute entirely. When no prediction remains, no command is run.
        List<FieldTaggedQuery> fieldTaggedQueries =
                getPredictFieldTaggedQuery(requestWrapper.getRequest(), contextWrapper.getContext(), Tag.TagType.STREET);
        if (CollectionUtils.isNotEmpty(fieldTaggedQueries)) {
            FieldTaggedQuery fieldTaggedQuery = fieldTaggedQueries.get(0);
            TaggedStreetSuggestionCommand command = new TaggedStreetSuggestionCommand(fieldTaggedQuery);
            runSuggestionCommand(command, requestWrapper, contextWrapper,
                    responseWrapper, Component.GEOCODER);
        }
    }

    /**
     * Unlike the admin variant, only the name is overwritten: the tag type stays as the helper
     * produced it, and grouping uses the helper's overload without a limit. Each grouped query
     * must have at least one field tag, or get(0) throws.
     */
    private List<FieldTaggedQuery> getPredictFieldTaggedQuery(SuggestionRequest request, SuggestionContext context,
                                                              Tag.TagType tagType) {
        FieldTaggedPredictResult fieldPredictResult = context.getFieldTaggedPredictResult();
        List<FieldTaggedQuery> simpleFieldTaggedQueries =
                FieldTaggedPredictHelper.getSimpleFieldTaggedPredictQuery(fieldPredictResult, tagType);
        List<FieldTaggedQuery> fieldTaggedQueries =
                FieldTaggedPredictHelper.getGroupedSimpleFieldTaggedPredictQuery(simpleFieldTaggedQueries);
        if (CollectionUtils.isNotEmpty(fieldTaggedQueries)) {
            for (FieldTaggedQuery fieldTaggedQuery : fieldTaggedQueries) {
                (fieldTaggedQuery.getFieldTagList().get(0)).getTag().setName(request.getQuery());
            }
        }
        return fieldTaggedQueries;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) {
        // Always false, so the addressPolicy.runLocalStreet test in
        // PreferredStreetSuggestionCommand is bypassed.
        return false;
    }
}
