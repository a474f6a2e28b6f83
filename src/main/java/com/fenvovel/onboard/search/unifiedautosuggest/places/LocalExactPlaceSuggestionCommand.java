/*
 * Suggests places that exactly match the whole query as a brand, by wrapping the raw query in a
 * one-tag FieldTaggedQuery and handing it to a TaggedPlaceSuggestionCommand. doExecute is
 * overridden to do that delegation and runs the inner command under Component.PLACES. The
 * remaining template hooks here return null, zero or false.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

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

public class LocalExactPlaceSuggestionCommand extends AbstractSuggestionCommand
{
    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        // isPrefix is false here, so the FieldTag receives true as its second argument.
        FieldTaggedQuery exactFieldTaggedQuery = getExactPlaceTaggedQuery(request, false);
        // A new inner command is built on each call, bound to this request's tagged query.
        AbstractSuggestionCommand innerCommand = new TaggedPlaceSuggestionCommand(exactFieldTaggedQuery);
        runSuggestionCommand(innerCommand, requestWrapper, contextWrapper, responseWrapper, Component.PLACES);
    }

    /**
     * Builds a query with a single BRAND tag that holds the full, untrimmed query text and has 0.0
     * as its third argument. The tag's own prefix flag is always off. isPrefix only sets the
     * FieldTag's boolean, which is its negation.
     */
    protected FieldTaggedQuery getExactPlaceTaggedQuery(SuggestionRequest request, boolean isPrefix)
    {
        List<FieldTag> fieldTagList = new ArrayList<>();
        Tag tag = new Tag(Tag.TagType.BRAND, request.getQuery(), 0.0);
        // Set to false whatever isPrefix is.
        tag.setPrefix(false);
        fieldTagList.add(new FieldTag(tag, !isPrefix));
        return new FieldTaggedQuery(fieldTagList);
    }

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        return null;
    }

    @Override
    protected TaskType getTaskType()
    {
        return null;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType()
    {
        return null;
    }

    @Override
    protected boolean shouldSkipCache()
    {
        return false;
    }

    @Override
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context)
    {
        return 0;
    }

    @Override
    protected Component getComponent()
    {
        return null;
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
            throws IOException, QueryBuildFaildException, ParseException
    {
        return null;
    }
}
