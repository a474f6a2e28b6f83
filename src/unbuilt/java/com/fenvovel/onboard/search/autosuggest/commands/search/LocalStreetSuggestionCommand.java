/*
 * Suggests streets whose names start with the query near the user, scoped to the context's admin
 * area when one is set. Otherwise it searches rings of length-5 geohash blocks, widening the
 * radius until streets are found. In that radius case, each distance in distanceRangeArray yields
 * its blocks, blocks searched at smaller distances are dropped, and the loop stops at the first
 * ring with street documents. The documents from the last search run become suggestions, stored in
 * the context under this task type. The result count may also feed the cache decision. For the CN
 * region, English queries are normalized and the recall size becomes 10.
 */
package com.fenvovel.onboard.search.autosuggest.commands.search;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.autosuggest.QueryUtil;
import com.fenvovel.onboard.search.autosuggest.datatypes.AutoSuggestCmdType;
import com.fenvovel.onboard.search.autosuggest.datatypes.Suggestion;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.autosuggest.datatypes.TaskType;
import com.fenvovel.onboard.search.searchers.AddressSearcherFactory;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Street query suggestion command
 **/
public class LocalStreetSuggestionCommand extends AbstractLocationSpecificSuggestionSearchCommand {

    /**
     * Recall size passed to getStreetsByPrefix; doSearch assigns 10 to it when the region is CN.
     */
    private static int RECALL_SIZE = 5;
    // GeoHash length for schema 5
    private static final int GEOHASH_LEN_5 = 5;

    @Override
    protected void doSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                            ContextWrapper<SuggestionContext> contextWrapper,
                            ResponseWrapper<SuggestionResponse> responseWrapper)
            throws SearchFlowException {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        String query = request.getQuery().toLowerCase();
        // When the locale has no language, the first primary language from the language context is
        // used, so that list must not be empty. This line runs before the try, so a failure here
        // is not wrapped in SearchFlowException.
        String language = request.getLocale().getLanguage() != null ? request.getLocale().getLanguage()
                : (String) request.getLanguageContext().getPrimaryLanguages().get(0);
        // For the CN region with English, the query from QueryUtil.getNormalizedQuery replaces the
        // lowercased one for both the searches and the cache decision.
        if (Region.is(Region.CN) && ACLanguage.parse(language).equals(ACLanguage.ENGLISH)) {
            query = QueryUtil.getNormalizedQuery(request);
        }

        boolean isSkippedPrefixQuery = false;
        try {
            double lat = request.getUserLat();
            double lon = request.getUserLon();

            STimer.push("LocalStreetSuggestionCommand:Get street regions");
            List regions = SuggestionQueryHelper.getStreetRegions(
                    context.getAdminArea(), lat, lon, GEOHASH_LEN_5);
            STimer.pop();

            if (Region.is(Region.CN)) {
                RECALL_SIZE = 10;
            }

            List<Suggestion> suggestions = new ArrayList<Suggestion>();
            Map searchedDocsMap = null;

            // With an admin area the blocks argument is null and the area scopes a single search,
            // with no widening of the radius.
            if (context.getAdminArea() != null) {
                STimer.push("LocalStreetSuggestionCommand: search with admin");
                searchedDocsMap = AddressSearcherFactory.getStreetSearcher().getStreetsByPrefix(
                        regions, query, null, context.getAdminArea(), context.getLanguages(),
                        RECALL_SIZE, isSkippedPrefixQuery);
                STimer.pop();
            } else {
                // Without an admin area the policy decides whether to skip the prefix query.
                isSkippedPrefixQuery = policy.skipPrefixForLocalStreet(query);

                // Collects the blocks already queried so each distance searches only its new ring;
                // for example, with distances 1 and 3 km, the 3 km step queries its blocks minus
                // the 1 km blocks.
                List<String> alreadySearchedGeohashBlocks = new ArrayList<String>();

                // Widen the radius step by step until streets are found
                for (double mSearchDistance : distanceRangeArray) {
                    List<String> dataCenterUnit = POISearcher.getSchemaPlaceQueryBuilder().getGeohashBlocksByRadius(
                            lat, lon, mSearchDistance, GEOHASH_LEN_5);
                    dataCenterUnit.removeAll(alreadySearchedGeohashBlocks);
                    // A distance whose blocks were all covered by earlier steps is skipped without
                    // running a search.
                    if (dataCenterUnit.size() < 1) {
                        continue;
                    }

                    STimer.push("LocalStreetSuggestionCommand:Search with " + mSearchDistance);

                    // Each search overwrites searchedDocsMap, so after the loop it holds the
                    // result of the last ring searched.
                    searchedDocsMap = AddressSearcherFactory.getStreetSearcher()
                            .getStreetsByPrefix(regions, query, dataCenterUnit, null,
                                    context.getLanguages(), RECALL_SIZE, isSkippedPrefixQuery);
                    // The loop stops at the first ring with any street document, so the
                    // suggestions come only from that ring.
                    if (getStreetDocCount(searchedDocsMap) > 0) {
                        break;
                    }
                    STimer.pop();

                    alreadySearchedGeohashBlocks.addAll(dataCenterUnit);
                }
            }



            STimer.push("LocalStreetSuggestionCommand:Retrieve the street suggestions");
            // searchedDocsMap is still null here when no search ran, for example when
            // distanceRangeArray is empty or every ring was filtered out.
            suggestions.addAll(retrieveStreetSuggestions(AddressSearcherFactory.getStreetSearcher(), request, context,
                        searchedDocsMap, AddressType.STREET, null));

            STimer.pop();

            // The cache decision is made in every case except a CN request with SZM among its
            // languages and an unskipped prefix query; outside CN it always runs.
            if (!Region.is(Region.CN) || !context.getLanguages().contains("SZM") || isSkippedPrefixQuery) {
                setSkipCache(CollectionUtils.size(suggestions), query, request, context);
            }

            context.putSuggestionsForTaskType(getTaskType(), suggestions);
            context.setActiveCommandType(AutoSuggestCmdType.LOCAL);
        } catch (Exception e) {
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.STREET_LOCAL;
    }

    @Override
    protected boolean isSkipSearch(RequestWrapper<SuggestionRequest> requestWrapper,
                                   ContextWrapper<SuggestionContext> contextWrapper,
                                   ResponseWrapper<SuggestionResponse> responseWrapper) {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();
        // The policy's local-street rule alone decides whether the search is skipped.
        return !policy.runLocalStreetCommand(context, request);
    }
}
