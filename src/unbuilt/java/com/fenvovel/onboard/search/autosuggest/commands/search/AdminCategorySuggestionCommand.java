/*
 * Suggests category labels for the prefix the user typed and, when a label matches closely, places
 * in that category. Popular categories are looked up by alias prefix in the request locale, with a
 * US English retry for locales other than English or Chinese. Each category gets a display label,
 * a similarity score and its id plus child ids. Up to TOP_N labels are stored as CATEGORY_QUERY
 * suggestions. Labels scoring at least SHOW_POIS_THRESHOLD feed a place search, either inside the
 * admin area or around the user by widening radius, and the places are stored as ADMIN_CATEGORY.
 * The total count then goes to setSkipCache.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.preprocess.CosePreprocessorBasic;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.onebox.TagQuery;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.ServiceFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The command to query the places based on category labels
 */
public class AdminCategorySuggestionCommand
    extends AbstractLocationSpecificSuggestionSearchCommand
{
    /**
     * Cap on the number of category label suggestions added to the context.
     */
    private static final int TOP_N = 3;
    /**
     * Default recall size; the place search below picks its own size by region.
     */
    private static final int RECALL_SIZE = 5;

    private static final String DISPLAY_LANGUAGE_ENGLISH = "english";
    private static final String DISPLAY_LANGUAGE_CHINESE = "chinese";
    /**
     * Space and slash; if the query or the label contains either one, the similarity score is
     * forced to 1 instead of computed.
     */
    private static String skipMatchChars = " /";

    /**
     * Labels whose score is at or above this value add their category ids to the place search;
     * lower ones still appear as labels.
     */
    private static final double SHOW_POIS_THRESHOLD = 0.75;

    private static final int CATEGORY_LABEL_SIZE = 3;
    /**
     * Radii tried in ascending order when no admin area is set; the loop stops at the first one
     * that gathers enough place ids.
     */
    private static final double[] denseDistanceRangeArray = new double[] { 1, 2, 5, 10, 20, 50 };

    public AdminCategorySuggestionCommand(POISearcher poiSearcher, CategorySearcher categorySearcher)
    {
        super(poiSearcher, categorySearcher);

    }

    @Override
    protected TaskType getTaskType()
    {
        return TaskType.ADMIN_CATEGORY;
    }

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        String queryAfterRemovingTokens = context.getQueryAfterRemovingTokens();
        Map<String, Double> mapCategoryLabelAndSimilarity = new HashMap<String, Double>();

        try
        {
            // 1. Find the category labels for the queryinput
            Locale displayLocale = request.getLocale();
            List<Category> results = categorySearcher.getPopularCategoryByAliasPrefix(queryAfterRemovingTokens, request.getLocale(), CATEGORY_LABEL_SIZE, RECALL_SIZE);

            // The retry happens only when the first lookup found nothing and a locale exists. For
            // example, a French locale gives "french" and is retried with Locale.US, while
            // "english" or "chinese" are not retried.
            if (results.isEmpty() && displayLocale != null)
            {
                String displayLanuage = displayLocale.getDisplayLanguage(Locale.ENGLISH)
                    .toLowerCase();

                if (!displayLanuage.equals(DISPLAY_LANGUAGE_ENGLISH)
                    && !displayLanuage.equals(DISPLAY_LANGUAGE_CHINESE))
                {
                    results = categorySearcher.getPopularCategoryByAliasPrefix(queryAfterRemovingTokens, Locale.US, CATEGORY_LABEL_SIZE, RECALL_SIZE);
                }
            }
            Set<Long> matchedCategoryIds = new HashSet<Long>();
            List<Suggestion> listCategorySuggestions = new ArrayList<Suggestion>();
            List<Suggestion> listPlacesSuggestions = new ArrayList<Suggestion>();

            Map<String, Set<Long>> label2Ids = new HashMap<String, Set<Long>>();
            String match = queryAfterRemovingTokens;

            // Special characters are stripped only when there is something to match against, and
            // only the first element of the returned array is used.
            if (!results.isEmpty())
            {
                CosePreprocessorBasic processor = new CosePreprocessorBasic();
                match = processor.removeSpecialChars(queryAfterRemovingTokens)[0];
            }

            for (Category category : results)
            {
                // Null when no alias starts with the cleaned query.
                String categoryLabel = getAliasMatch(match, category.getAliases());

                //acronym logic
                if (categoryLabel == null && Region.is(Region.CN))
                {
                    categoryLabel = category.getAcronymCategoryLabel(queryAfterRemovingTokens);
                    if (categoryLabel == null)
                    {
                        categoryLabel = getAliasMatch(queryAfterRemovingTokens, category.getAliases());
                    }
                }
                else {
                    categoryLabel = StringUtils.capitalize(categoryLabel);
                }

                // 3. Retrieve the similarities between the queryinput and category label
                if (StringUtils.containsAny(queryAfterRemovingTokens, skipMatchChars)
                    || StringUtils.containsAny(categoryLabel, skipMatchChars))
                {
                    // A null label can reach these maps as a null key; the label loop below skips
                    // blank labels, so it never becomes a suggestion.
                    mapCategoryLabelAndSimilarity.put(categoryLabel, 1d);
                }
                else
                {
                    mapCategoryLabelAndSimilarity.put(categoryLabel, StringFuncs.similarityInPercentage(queryAfterRemovingTokens, categoryLabel));
                }

                Set<Long> categoryIds = new HashSet<Long>();
                categoryIds.add(category.getCategoryId());
                categoryIds.addAll(category.getChildrenIds());
                // Two categories with the same label share one map key, so the later category
                // overwrites both its score and its ids.
                label2Ids.put(categoryLabel, categoryIds);
            }

            List<Suggestion> categoryLabels = new ArrayList<Suggestion>();
            int topN = 0;
            // HashMap iteration order is unspecified, so when there are more than TOP_N labels the
            // ones kept are not chosen by score. Ids are gathered only from the labels visited
            // before the break.
            for (String categoryLabel : mapCategoryLabelAndSimilarity.keySet())
            {
                if (StringUtils.isBlank(categoryLabel))
                {
                    continue;
                }
                // In CN with the SZM language in the context, no label feeds the place search
                // whatever its score.
                if (mapCategoryLabelAndSimilarity.get(categoryLabel) >= SHOW_POIS_THRESHOLD
                    && (!Region.is(Region.CN) || !context.getLanguages().contains("SZM")) )
                {
                    matchedCategoryIds.addAll(label2Ids.get(categoryLabel));
                }
                Suggestion suggestion = new Suggestion();

                suggestion.setLabel(categoryLabel);
                suggestion.setTaskType(TaskType.CATEGORY_QUERY);
                suggestion.setDistance(0.0F);
                TagQuery tagQuery = new TagQuery();
                // The label, capitalized, is placed in the brand slot of the tag query, which is
                // stored as its string form.
                tagQuery.setBrand(StringUtils.capitalize(categoryLabel));
                suggestion.setTagQuery(tagQuery.toString());
                categoryLabels.add(suggestion);

                topN++;
                if (topN == TOP_N)
                {
                    break;
                }
            }

            // Stored before any early return below, so the labels survive both exits.
            context.putSuggestionsForTaskType(TaskType.CATEGORY_QUERY, categoryLabels);
            // outside CN and TW, a query shorter than 3 characters gets no place suggestions
            if ((Region.is(Region.CN) || Region.is(Region.TW)) || (StringUtils.length(queryAfterRemovingTokens) >= 3))
            {
            }
            else
            {
                // This exit and the limit exit below both skip setSkipCache.
                return;
            }

            // Stops when the labels alone, or the suggestions already in the context, reach the
            // request limit. For example, with a limit of 3 and 3 labels, no place search runs.
            if (categoryLabels.size() >= request.getLimit() || context.getSuggestions()
                .size() >= request.getLimit())
            {
                return;
            }

            // The place recall is 50 in CN and TW, 2 for the one index program checked by name,
            // and RECALL_SIZE otherwise.
            int placeRecallSize = RECALL_SIZE;
            if (Region.is(Region.CN) || Region.is(Region.TW))
            {

                placeRecallSize = 50;
            }
            else if(ServiceFactory.getIndexMetaInfoService().getProgram().equalsIgnoreCase("ford"))
            {
                placeRecallSize = 2;
            }

            // With no label at or above the threshold no place search runs and nothing is stored
            // under ADMIN_CATEGORY.
            if (matchedCategoryIds.size() > 0)
            {
                Set<Long> ids = new HashSet<Long>();
                Set<Long> indexIds = new HashSet<Long>();
                // Without an admin area the search widens by radius. The union of ids can pass
                // placeRecallSize, and if no radius reaches it, all ids found up to the largest
                // radius are kept.
                if (context.getAdminArea() == null)
                {
                    // get pois by geoBlock layer by layer, widening the radius until enough are found
                    for(double distance : denseDistanceRangeArray){
                        List<String> neighbors = POISearcher.getSchemaPlaceQueryBuilder()
                                .getGeohashBlocksByRadius(request.getUserLat(), request.getUserLon(), distance);
                        indexIds = poiSearcher.suggestCategories(matchedCategoryIds, neighbors, null, placeRecallSize);
                        // Each radius runs a fresh search with the full recall size, and the set
                        // removes repeats. For example, with a recall of 5, radius 1 finding 2 ids
                        // and radius 2 finding 4 that include those 2 leaves 4, so radius 5 is
                        // tried next.
                        ids.addAll(indexIds);

                        if(ids.size() >= placeRecallSize){
                            break;
                        }
                    }
                }
                else
                {
                    // With an admin area, one search bounded by the area replaces the radius loop.
                    indexIds = poiSearcher.suggestCategories(matchedCategoryIds, null, context.getAdminArea(), placeRecallSize);
                    ids.addAll(indexIds);
                }

                listPlacesSuggestions.addAll(retrievePlacesSuggestions(request, ids));
                context.putSuggestionsForTaskType(TaskType.ADMIN_CATEGORY, listPlacesSuggestions);
            }

            listCategorySuggestions.addAll(categoryLabels);
            listCategorySuggestions.addAll(listPlacesSuggestions);
            // The count covers labels plus places and, with the query, decides in setSkipCache
            // whether this result is cached.
            int listSize = CollectionUtils.size(listCategorySuggestions);
            setSkipCache(listSize, queryAfterRemovingTokens, request, context);

        }
        catch (Exception e)
        {
            throw new SearchFlowException(e, e.getMessage());

        }
    }

    /**
     * Returns the alias whose term starts with matchString, ignoring case, and has the fewest
     * extra characters, in the alias's own casing. For example, "caf" against "cafe" and
     * "cafeteria" gives diffs of 1 and 6 and returns "cafe". An exact match has a diff of 0 and
     * ends the scan. On a tie the first alias in set order is kept, and the result is null when no
     * alias matches.
     */
    private String getAliasMatch(String matchString, Set<Category.CategoryAlias> aliases)
    {
        // find the shortest one
        int length = Integer.MAX_VALUE;
        String result = null;
        for (Category.CategoryAlias alias : aliases)
        {
            if(length == 0){
                break;
            }
            if (StringUtils.startsWithIgnoreCase(alias.term, matchString))
            {
                int diff = alias.term.length() - matchString.length();
                if (diff < length)
                {
                    length = diff;
                    result = alias.term;
                }
            }
        }
        return result;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        SuggestionContext context = contextWrapper.getContext();
        SuggestionRequest request = requestWrapper.getRequest();
        // The policy answers whether to run, so its result is negated into a skip flag.
        return !policy.runAdminCategorySuggestionCommand(context, request);
    }
}
