/*
 * Variant of the predicted admin command that marks the searched query as popular. It inherits
 * doExecute, whose CITY, COUNTY and LOCALITY calls dispatch to the override here. It reuses the
 * inherited getPredictFieldTaggedQuery for filtering, grouping and retagging, so the only change
 * is the popular flag set before the TaggedAdminSuggestionCommand is built.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowTimeoutException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.query.knowledge.Tag;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class PredictedTopAdminSuggestionCommand extends PredictedAdminSuggestionCommand {

    @Override
    protected int runAdminWithPredictCommand(RequestWrapper<SuggestionRequest> requestWrapper,
                                           ContextWrapper<SuggestionContext> contextWrapper,
                                           ResponseWrapper<SuggestionResponse> responseWrapper,
                                           Tag.TagType tagType) throws SearchFlowTimeoutException, SearchFlowException {
        List<FieldTaggedQuery> fieldTaggedQueries =
                getPredictFieldTaggedQuery(requestWrapper.getRequest(), contextWrapper.getContext(), tagType);
        if (CollectionUtils.isNotEmpty(fieldTaggedQueries)) {
            FieldTaggedQuery fieldTaggedQuery = fieldTaggedQueries.get(0);
            // Set on the first grouped query before it is handed to the command, so the command
            // sees the flag; the other grouped queries are left unchanged.
            fieldTaggedQuery.setPopular(true);
            TaggedAdminSuggestionCommand command = new TaggedAdminSuggestionCommand(fieldTaggedQuery);
            return runSuggestionCommand(command, requestWrapper, contextWrapper,
                    responseWrapper, Component.GEOCODER);
        } else {
            return 0;
        }
    }
}
