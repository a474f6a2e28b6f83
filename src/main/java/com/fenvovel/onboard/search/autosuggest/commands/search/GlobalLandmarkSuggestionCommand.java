/*
 * Produces suggestions for landmarks far from the user through the PopularPoiSuggestion knowledge
 * API. doSearch picks a language and lowercases the query for English requests when the region is
 * CN or TW. It builds a PopularPoiSuggestion from the places expansion set, the user's position,
 * locale and languages, then converts, labels and name-filters the faraway-landmark results before
 * storing them under KNOWLEDGE_SUGGESTION_FARAWAY_NATIONAL_LANDMARK. A Lucene time-limit timeout
 * is recorded in the trace and absorbed, in which case nothing is stored and setSkipCache is not
 * called. Other errors become SearchFlowException.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.autosuggest.KnowledgeSuggestionToAutoSuggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.PopularPoiSuggestion;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.TimeLimitingCollector;

/**
 * This command searches  national landmarks across the globe.
 */

public class GlobalLandmarkSuggestionCommand extends AbstractSuggestionSearchCommand {

    public GlobalLandmarkSuggestionCommand(POISearcher poiSearcher) {

        super(poiSearcher);
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // If the locale has no language and the primary-language list is empty, the get(0) below
        // throws outside the try block, so that error is not wrapped in SearchFlowException.
        String searchText = request.getQuery();
        // The locale language takes precedence. The first primary language is read only when
        // the locale has no language.
        String language = !request.getLocale().getLanguage().isEmpty() ? request.getLocale().getLanguage() :
            request.getLanguageContext().getPrimaryLanguages().get(0);
        // Region.is takes no request argument, so the region test does not depend on this request;
        // only the parsed language does. For example, "Eiffel" becomes "eiffel" in CN or TW for
        // English and stays as typed elsewhere. The lowercased text feeds only the length check
        // and setSkipCache below.
        if((Region.is(Region.CN) || Region.is(Region.TW)) &&
            ACLanguage.parse(language).equals(ACLanguage.ENGLISH)) {
            searchText = searchText.toLowerCase(Locale.ROOT);
        }
        double latitude = request.getUserLat();
        double longitude = request.getUserLon();
        // The query text is not passed in. The knowledge API works from the places query-expansion
        // set and the request, and the user's latitude and longitude become its GeoCode.
        PopularPoiSuggestion popularPOISuggestion =
                new PopularPoiSuggestion(context.getQueryExpansionSetForPlacesSearch(),new GeoCode(latitude, longitude),
                request.getLocale(), context.getLanguages(), request,context);
        // Stays null if the search times out. setSkipCache is then not reached, and
        // CollectionUtils.size would report 0 for null anyway.
        List<Suggestion
            > placesSuggestions = null;
        // Cleared only by the timeout handler, and it decides whether setSkipCache runs.
        boolean completeFlag = true;

        try {
            // The finally block pops the timer even when the search throws, so this entry is
            // closed before either catch handler pushes its own.
            STimer.push("GlobalLandmarkSuggestionCommand: search & retrieve");
            try {
                placesSuggestions = KnowledgeSuggestionToAutoSuggestion.toAutoSuggestion(popularPOISuggestion.suggestFarawayLandmark());
            } finally {
                STimer.pop();
            }
            // Tag query and request-based label are set before filtering, so the filter sees
            // completed suggestions.
            for(Suggestion suggestion:placesSuggestions){
                suggestion.setTagQuery(SuggestionQueryHelper.getTagQuery(suggestion));
                suggestion.setLabel(SuggestionQueryHelper.getLabel(request,suggestion));
            }
            // The helper's return value is unused. It acts through the list, request and context
            // it is given, and it runs before the list is stored.
            SuggestionQueryHelper.filterSuggestionsBasedOnNameMatchWithQuery(placesSuggestions,request,context);

            context.putSuggestionsForTaskType(getTaskType(), placesSuggestions);
            context.setActiveCommandType(AutoSuggestCmdType.GLOBAL_KNOWLEDGE);
        } catch (TimeLimitingCollector.TimeExceededException e) {
            STimer.push("GlobalLandmark query timed out!");
            completeFlag = false;
            STimer.pop();
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }

        // do not cache landmark suggestions for short CN requests in SZM language,
        // nor when the search timed out.
        if ((!Region.is(Region.CN) || !context.getLanguages().contains("SZM") || searchText.length() > 3)) {
            // setSkipCache is skipped by the region test only when all three hold: region CN,
            // languages containing SZM, and a query of at most three characters. For example, a CN
            // request in SZM with "abc" skips it, while "abcd" reaches it.
            if (completeFlag) {

                setSkipCache(CollectionUtils.size(placesSuggestions), searchText, request, context);
            }
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.KNOWLEDGE_SUGGESTION_FARAWAY_NATIONAL_LANDMARK;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper) {

        SuggestionRequest request = requestWrapper.getRequest();

        SuggestionContext context = contextWrapper.getContext();

        // Skips when runGlobalLandmarkSuggestionCommand returns false.
        return !policy.runGlobalLandmarkSuggestionCommand(context, request);
    }
}
