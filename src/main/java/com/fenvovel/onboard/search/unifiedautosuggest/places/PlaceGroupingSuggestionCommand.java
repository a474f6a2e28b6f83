/*
 * Builds grouped-place suggestions from place candidates that earlier steps have already stored in
 * the suggestion context under Component.PLACES, so no index search of its own runs here. It
 * copies those candidates, feeds them through a new PlaceGroupingGenerator with the configured tag
 * list, and returns the result as one GROUPED_POI group. Queries that contain a digit return empty
 * candidates straight away.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.autosuggest.datatypes.Component;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionCandidates;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionGroup;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionScopeType;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.unifiedautosuggest.AbstractPlaceSuggestionCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

/**
 * Place grouping suggestion command.
 *
 *
 */
public class PlaceGroupingSuggestionCommand extends AbstractPlaceSuggestionCommand {


    /**
     * Decides which place values make up a group. It is passed unchanged both to the key building
     * in addSuggestion and to the query and label building in generateGroupSuggestion.
     */
    private List<Tag> tagList;


    public PlaceGroupingSuggestionCommand(List<Tag> tagList) {
        super();

        this.tagList = tagList;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.GROUPED_POI;
    }

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {

        SuggestionContext suggestionContext = contextWrapper.getContext();

        SuggestionCandidates suggestionCandidates = new SuggestionCandidates();

        // queries containing a digit produce no grouping suggestions
        String query = requestWrapper.getRequest().getQuery();
        // The surrounding .* lets a digit anywhere match. Example: "cafe 5th" contains '5', so
        // empty candidates with no group are returned.
        if (query.matches(".*\\d.*")) {
            return suggestionCandidates;
        }

        /*
         * Collect the place candidates already found
         */
        List<SuggestionCandidates> allSuggestions = new ArrayList<SuggestionCandidates>();

        List<SuggestionCandidates> secondaryLucenePoiSuggestions = suggestionContext
                .getSuggestionCandidates(Component.PLACES);
        // A null or empty context entry adds nothing, so the generator gets an empty list and
        // produces no grouped suggestions.
        if (secondaryLucenePoiSuggestions != null && !secondaryLucenePoiSuggestions.isEmpty()) {
            allSuggestions.addAll(secondaryLucenePoiSuggestions);
        }

        // A new generator is made for each request because it keeps its groups in instance maps.
        PlaceGroupingGenerator generator = new PlaceGroupingGenerator();

        generator.addSuggestion(this.tagList, allSuggestions);

        List<Suggestion> groupingSuggestions =
                generator.generateGroupSuggestion(this.tagList, requestWrapper.getRequest().getLocale(), requestWrapper
                        .getRequest().getLanguageContext());

        // The group is added even when groupingSuggestions is empty.
        suggestionCandidates.addGroup(new SuggestionGroup(groupingSuggestions, TaskType.GROUPED_POI));

        return suggestionCandidates;
    }


    @Override
    protected boolean shouldSkipCache() {
        return false;
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws IOException, QueryBuildFaildException,
            ParseException {
        return null;
    }


    @Override
    protected SuggestionScopeType getSuggestionScopeType() {
        return SuggestionScopeType.LOCAL;
    }

}
