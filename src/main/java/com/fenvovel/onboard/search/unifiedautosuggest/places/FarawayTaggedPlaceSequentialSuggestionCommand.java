/*
 * Limits the tagged-place sequential suggestion to parsed queries that contain an admin field, and
 * marks each such query as non-local. createFieldTaggedQuery filters and flags what the parent
 * builds. isSkipSearch skips the command whenever BRAND_LOCAL or BRAND_LOCAL_ALLFIELD is among the
 * place task types.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.commons.SuggestionCommandPolicyHelper;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQueryHelper;
import com.fenvovel.query.knowledge.cqu.UnifiedSearchTermCandidate;

public class FarawayTaggedPlaceSequentialSuggestionCommand extends TaggedPlaceSequentialSuggestionCommand {

    @Override
    protected FieldTaggedQuery createFieldTaggedQuery(final UnifiedSearchTermCandidate candidate, final SuggestionContext context) {
        FieldTaggedQuery fieldTaggedQuery = super.createFieldTaggedQuery(candidate, context);
        // Yields null both when the parent builds no query and when the query has no admin tag, so
        // a query without an admin part gets no search from this command.
        if (fieldTaggedQuery == null || !TaggedQueryHelper.containsAdmin(fieldTaggedQuery))
            return null;

        // Flags the query as non-local; the rest of the parent's query is kept.
        fieldTaggedQuery.setLocal(false);
        return fieldTaggedQuery;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> reqWrapper, ContextWrapper<SuggestionContext> context, ResponseWrapper<SuggestionResponse> responseWrapper) {
        // Only the task-type test decides here; the parent's own skip rule is not called, so none
        // of its conditions apply.
        return SuggestionCommandPolicyHelper.containsPlaceTaskType(reqWrapper.getRequest(), context.getContext(), TaskType.BRAND_LOCAL, TaskType.BRAND_LOCAL_ALLFIELD);
    }

}
