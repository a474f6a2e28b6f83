/*
 * Produces personalized address suggestions from the tagged queries already held in the context.
 * doExecute walks the context's tagged query list and picks out each query flagged as a
 * personalized address or street. Each one is converted with TaggedQueryHelper.convertQuery and
 * searched by its own TaggedStreetSuggestionCommand, run through runSuggestionCommand under the
 * GEOCODER component. Two flagged queries therefore mean two street searches, run in list order,
 * and unflagged queries are ignored. getTaskType reports P13N_SUGGESTION.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractAddressSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQuery;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.TaggedQueryHelper;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

public class P13NAddressSuggestionCommand extends AbstractAddressSuggestionCommand {

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
                             ContextWrapper<SuggestionContext> contextWrapper,
                             ResponseWrapper<SuggestionResponse> responseWrapper)
        throws SearchFlowException {
        SuggestionContext suggestionContext = contextWrapper.getContext();
        // The list must not be null; an empty list runs no command and adds nothing.
        List<TaggedQuery> taggedQueryList = suggestionContext.getTaggedQueryList();
        for (TaggedQuery query : taggedQueryList) {
            // Either flag is enough; a query with both flags still runs only once.
            if (query.isP13NAddress() || query.isP13NStreet()) {
                // Only flagged queries are converted, so unflagged ones never reach the street
                // search.
                FieldTaggedQuery updateTaggedQuery = TaggedQueryHelper.convertQuery(query);
                AbstractSuggestionCommand suggestionCommand = new TaggedStreetSuggestionCommand(updateTaggedQuery);
                runSuggestionCommand(suggestionCommand, requestWrapper, contextWrapper, responseWrapper, Component.GEOCODER);
            }
        }
    }

    @Override
    protected TaskType getTaskType() {
        return TaskType.P13N_SUGGESTION;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType() {
        // No scope is given; scope comes from the delegated street commands.
        return null;
    }

    @Override
    protected boolean shouldSkipCache() {
        return false;
    }

    @Override
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context) {
        // The recall size is zero because this command does not search itself.
        return 0;
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
                             ContextWrapper<SuggestionContext> contextWrapper,
                             ResponseWrapper<SuggestionResponse> responseWrapper)
        throws IOException, QueryBuildFaildException, ParseException {
        // No query is built here; each delegated TaggedStreetSuggestionCommand builds its own from
        // the converted tagged query.
        return null;
    }

}
