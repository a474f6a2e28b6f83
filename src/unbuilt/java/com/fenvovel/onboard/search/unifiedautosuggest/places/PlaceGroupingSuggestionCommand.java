/*
 * Produces one GROUPED_POI suggestion group from place suggestions already held in the context
 * rather than from an index search. Queries containing a digit yield empty candidates. Otherwise
 * the PLACES candidates are copied into a list, fed to a new PlaceGroupingGenerator with the tag
 * list given at construction, and the resulting group suggestions are wrapped in a single group.
 * The search hooks return null or zero, and the scope is LOCAL.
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

public class PlaceGroupingSuggestionCommand extends AbstractPlaceSuggestionCommand {

    /**
     * Tags that define how places are grouped; fixed per instance and used both for filtering and
     * for building keys.
     */
    private List<Tag> tagList;

    @Override
    public TaskType getTaskType() {
        return TaskType.GROUPED_POI;
    }

    public PlaceGroupingSuggestionCommand(List<Tag> tagList) {

        this.tagList = tagList;
    }

    @Override
    public SuggestionCandidates generateSuggestions(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionCandidates result = new SuggestionCandidates();
        String query = requestWrapper.getRequest().getQuery();

        // Any digit in the query returns an empty SuggestionCandidates with no groups added.
        if (query.matches(".*\\d.*")) {
            return result;
        }

        List<SuggestionCandidates> source = new ArrayList<SuggestionCandidates>();
        List<SuggestionCandidates> place = context.getSuggestionCandidates(Component.PLACES);
        // Missing or empty PLACES candidates leave the source list empty, so no groups form and an
        // empty group is still added.
        if (place != null && !place.isEmpty()) {
            source.addAll(place);
        }

        // A fresh generator is created on each call because its maps accumulate; reusing one would
        // mix places from earlier requests.
        PlaceGroupingGenerator gn = new PlaceGroupingGenerator();

        gn.addSuggestion(tagList, source);
        List<Suggestion> groupedPOI = gn.generateGroupSuggestion(tagList, requestWrapper
                .getRequest().getLocale(), requestWrapper.getRequest().getLanguageContext(),
                requestWrapper.getRequest().getLine());
        // The group is added even when groupedPOI is empty.
        result.addGroup(new SuggestionGroup(groupedPOI, TaskType.GROUPED_POI));
        return result;
    }

    @Override
    protected SuggestionScopeType getSuggestionScopeType() {
        return SuggestionScopeType.LOCAL;
    }

    @Override
    protected boolean shouldSkipCache() {
        return false;
    }

    @Override
    protected Query getQuery(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
            throws IOException, QueryBuildFaildException, ParseException {
        // Returns no query; grouping relies only on candidates already present in the context.
        return null;
    }

    @Override
    protected int getRecallSize(SuggestionRequest request, SuggestionContext context) {
        // A recall size of 0 matches the absence of any index query.
        return 0;
    }


    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) {
        return false;
    }

}
