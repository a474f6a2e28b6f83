/*
 * Runs one local street suggestion for the whole normalized request text through the geocoder.
 * doExecute builds a one-tag FieldTaggedQuery with getExactTaggedQuery and hands it to a
 * TaggedStreetSuggestionCommand via runSuggestionCommand with the GEOCODER component. isSkipSearch
 * ties the command to the address policy: when runLocalStreet refuses the request and context, it
 * reports a skip. Subclasses can reuse getExactTaggedQuery or replace doExecute.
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
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.query.knowledge.Tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

public class PreferredStreetSuggestionCommand extends AbstractAddressSuggestionCommand {

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
                             ContextWrapper<SuggestionContext> contextWrapper,
                             ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {

        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // Passing false for isFuzzy means the FieldTag is created with true as its second
        // argument.
        TaggedStreetSuggestionCommand command = new TaggedStreetSuggestionCommand(getExactTaggedQuery(request, context, false));
        runSuggestionCommand(command, requestWrapper, contextWrapper,
                responseWrapper, Component.GEOCODER);
    }

    /**
     * Wraps the normalized query in one STREET tag marked as a prefix with score 0.0. isFuzzy is
     * inverted into the FieldTag flag: isFuzzy=false gives true, and isFuzzy=true gives false.
     */
    protected FieldTaggedQuery getExactTaggedQuery(SuggestionRequest request, SuggestionContext context, boolean isFuzzy) {
        List<FieldTag> fieldTagList = new ArrayList<>();
        // Uses the base class's normalized query, not the raw request text that the predicted
        // subclass writes into its tags.
        Tag tag = new Tag(Tag.TagType.STREET, getNormalizedQuery(request), 0.0);
        tag.setPrefix(true);
        fieldTagList.add(new FieldTag(tag, !isFuzzy));
        return new FieldTaggedQuery(fieldTagList);
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) {
        // addressPolicy comes from AbstractAddressSuggestionCommand; a false from runLocalStreet
        // makes this method report that the search is skipped.
        if (!addressPolicy.runLocalStreet(requestWrapper.getRequest(), contextWrapper.getContext())) {
            return true;
        }
        return false;
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) throws IOException, QueryBuildFaildException, ParseException {
        return null;
    }

    @Override
    protected TaskType getTaskType() {
        return null;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType() {
        return null;
    }

    @Override
    protected boolean shouldSkipCache() {
        return false;
    }

    @Override
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context) {
        return 0;
    }

}
