/*
 * Suggests streets by searching for the whole normalized query as one complete street name.
 * doExecute builds a single-tag FieldTaggedQuery with getExactTaggedQuery, wraps it in a
 * TaggedStreetSuggestionCommand and runs that command through runSuggestionCommand under the
 * GEOCODER component. All results come from that delegated command; the other overrides here
 * return null, false or zero and doExecute does not call them.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.address;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractSuggestionCommand;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTag;
import com.fenvovel.onboard.search.unifiedautosuggest.queryparser.FieldTaggedQuery;
import com.fenvovel.query.knowledge.Tag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

public class LocalExactStreetSuggestionCommand extends AbstractSuggestionCommand {


    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
                             ContextWrapper<SuggestionContext> contextWrapper,
                             ResponseWrapper<SuggestionResponse> responseWrapper)
        throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        // Passing false for exact makes the street tag's FieldTag flag true (see
        // getExactTaggedQuery).
        FieldTaggedQuery updateTaggedQuery = getExactTaggedQuery(request, false);
        // A new delegate is created on every call, so no query state is kept on this command
        // between requests.
        AbstractSuggestionCommand suggestionCommand = new TaggedStreetSuggestionCommand(updateTaggedQuery);
        runSuggestionCommand(suggestionCommand, requestWrapper, contextWrapper, responseWrapper, Component.GEOCODER);

    }

    // normalized search
    protected FieldTaggedQuery getExactTaggedQuery(SuggestionRequest request, boolean exact) {
        // The list always holds exactly one field tag.
        List<FieldTag> fieldTags = new ArrayList<>();
        // The entire normalized query becomes one STREET tag rather than being split into several
        // tags.
        Tag tag = new Tag(Tag.TagType.STREET, getNormalizedQuery(request), 0d);
        // Marking the tag as not a prefix means the query text is matched as given rather than as
        // the start of a longer name.
        tag.setPrefix(false);
        // The second argument is the inverse of exact: exact=false, which doExecute passes, gives
        // true, and exact=true gives false.
        FieldTag fieldTag = new FieldTag(tag, !exact);
        fieldTags.add(fieldTag);
        return new FieldTaggedQuery(fieldTags);

    }

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
                                                    ContextWrapper<SuggestionContext> contextWrapper,
                                                    ResponseWrapper<SuggestionResponse> responseWrapper)
        throws SearchFlowException {
        // This returns null; suggestions reach the response through the command run in doExecute.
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
    protected Component getComponent() {
        return null;
    }

    @Override
    protected boolean shouldSkipCache() {
        return false;
    }

    @Override
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context) {
        // A recall size of zero; the delegated street command is responsible for the search.
        return 0;
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
                             ContextWrapper<SuggestionContext> contextWrapper,
                             ResponseWrapper<SuggestionResponse> responseWrapper)
        throws IOException, QueryBuildFaildException, ParseException {
        return null;
    }

}
