/*
 * Moves the suggestions gathered in the search context into the response. The main path copies the
 * context list and applies the empty-label processing, then cuts the list to the request limit. It
 * then renames each POI whose name equals its street by appending a category name, sets the
 * display strings, and either updates or appends meta info before adding the personalized tag. The
 * multibox entry point reuses that path. The three-argument overload runs a shorter path with no
 * renaming, timing or tag, always appends meta, and sets the list on the response even when it is
 * empty.
 */
package com.fenvovel.onboard.search.autosuggest.commands;

import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionContext;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.multibox.datatypes.MultiboxSuggestionResponse;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class SuggestionResponseHandleUtil
{

    public static void extractSuggestionFromContextToResponse(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper,
            boolean updateMeta)
    {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionResponse response = responseWrapper.getResponse();

        // The wrapper overload only unwraps the three objects and delegates.
        extractSuggestionsFromContextToResponse(context, request, response, updateMeta);
    }

    public static void extractSuggestionsFromContextToResponse(SuggestionContext context, SuggestionRequest request,
            SuggestionResponse response, boolean updateMeta)
    {
        if (CollectionUtils.isEmpty(context.getSuggestions()))
        {
            // With no suggestions the response is left untouched, so neither its suggestion list
            // nor its meta info is set.
            return;
        }
        // The copy keeps the context's own list out of the sublist below, but the Suggestion and
        // POI objects are shared, so a renamed POI is renamed in the context as well.
        List<Suggestion> result = new ArrayList<>(context.getSuggestions());
        result = SuggestionQueryHelper.emptyLabelProcessing(result);

        // Example: limit 5 with 8 results keeps the first 5; limit 10 with 3 results keeps all 3;
        // the limit must be non-negative for subList.
        int limit = Math.min(request.getLimit(), result.size());
        result = result.subList(0, limit);

        // Renaming runs after the cut, so category lookups happen only for suggestions that are
        // returned.
        rewriteSuggestionLabel(result, context.getLanguages());

        // The push and pop bracket only the display-string step for the trace timer.
        STimer.push("set display");
        SuggestionQueryHelper.setDisplayString(result, request);
        STimer.pop();

        response.setSuggestion(result);
        // The flag chooses between updating the response's meta info and appending to it.
        if (updateMeta)
        {
            SuggestionQueryHelper.updateMetaInfo(request, response);
        }
        else
        {
            SuggestionQueryHelper.appendMetaInfo(request, response);
        }

        SuggestionQueryHelper.appendPersonlizedTag(response);
    }

    private static void rewriteSuggestionLabel(List<Suggestion> result, Collection<String> languages)
    {
        for (Suggestion suggestion : result)
        {
            if (hasSamePoiNameAndStreetName(suggestion))
            {
                rewritePoiNameWithCategoryName(suggestion, languages);
            }
        }
    }

    /**
     * A POI whose name is null never counts as matching, even if its street is null too.
     */
    private static boolean hasSamePoiNameAndStreetName(Suggestion suggestion)
    {
        POI poi = suggestion.getPlace();
        if (poi == null)
        {
            return false;
        }
        String poiName = poi.getName();
        String streetName = poi.getStreet();
        // Example: name "Main St" with street "Main St" gives true; a null name gives false even
        // when the street is null too.
        return poiName != null && StringUtils.equals(poiName, streetName);
    }

    private static void rewritePoiNameWithCategoryName(Suggestion suggestion, Collection<String> languages)
    {
        POI poi = suggestion.getPlace();
        String poiName = poi.getName();
        String categoryName = getCategoryName(poi, languages);
        if (StringUtils.isNotEmpty(categoryName))
        {
            // Example: "Main St" with category "Parking" becomes "Main St (Parking)"; when no
            // category name is found the name stays as it was.
            poi.setName(poiName + " (" + categoryName + ")");
        }
    }

    private static String getCategoryName(POI poi, Collection<String> languages)
    {
        // A POI without category ids needs no searcher lookup and keeps its name.
        if (poi.getCategoryIds() == null || poi.getCategoryIds().length == 0)
        {
            return null;
        }
        CategorySearcher categorySearcher = SearcherFactory.getCategorySearcher();
        if (null == categorySearcher)
        {
            return null;
        }
        try
        {
            // Search order is each category id in turn, each category for that id, and each
            // language in the given order, checking the label before the alias; the first
            // non-empty value wins. Example: with languages [de, en], an empty German label but a
            // German alias "X" returns "X" before the English label is tried.
            for (int categoryId : poi.getCategoryIds())
            {
                List<Category> categories = categorySearcher.getCategoryByCategoryID(categoryId);
                if (CollectionUtils.isEmpty(categories))
                {
                    continue;
                }
                for (Category category : categories)
                {
                    for (String language : languages)
                    {
                        String categoryName = category.getCategoryLabelByLanguage(language);
                        if (StringUtils.isNotEmpty(categoryName))
                        {
                            return categoryName;
                        }
                        categoryName = category.getAliasNameByLanguage(language);
                        if (StringUtils.isNotEmpty(categoryName))
                        {
                            return categoryName;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure during the lookup counts as no category name, so the POI name is left
            // unchanged.
            return null;
        }
        return null;
    }

    public static void extractMultiboxSuggestionFromContextToResponse(
            RequestWrapper<MultiboxSuggestionRequest> requestWrapper,
            ContextWrapper<MultiboxSuggestionContext> contextWrapper,
            ResponseWrapper<MultiboxSuggestionResponse> responseWrapper, boolean updateMeta)
    {
        MultiboxSuggestionContext context = contextWrapper.getContext();
        MultiboxSuggestionRequest request = requestWrapper.getRequest();
        MultiboxSuggestionResponse response = responseWrapper.getResponse();

        // This call compiles only because the multibox context, request and response types are
        // subtypes of the plain suggestion types.
        extractSuggestionsFromContextToResponse(context, request, response, updateMeta);
    }

    public static void extractSuggestionFromContextToResponse(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper, ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionResponse response = responseWrapper.getResponse();
        
        // Starting from an empty list means a context with no suggestions still yields an empty
        // list set on the response.
        List<Suggestion> suggestions = new ArrayList<>();

        if (context.getSuggestions() != null && !context.getSuggestions().isEmpty())
        {
            suggestions.addAll(context.getSuggestions());
        }

        List<Suggestion> finalResults = SuggestionQueryHelper.emptyLabelProcessing(suggestions);
        finalResults = finalResults.subList(0, Math.min(request.getLimit(), finalResults.size()));
        SuggestionQueryHelper.setDisplayString(finalResults, request);
        response.setSuggestion(finalResults);
        // This overload always appends meta info and never updates it.
        SuggestionQueryHelper.appendMetaInfo(request, response);
    }
}
