/*
 * Reads the query as the start of a category or chain name and records the candidates in the
 * context's place query identifier. Categories whose aliases start with the query are fetched, and
 * each gets a best matching label and a similarity score; categories without a label are dropped.
 * Chain ids matched by tag prefix are kept only when the chain has at least one place in the
 * geohash cells around the user, and each kept chain is scored against its display name. Last, it
 * stores the result of isPrefixAirportCode for the raw query. Any failure along the way is
 * rethrown as a SearchFlowException.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.analyzers.preprocess.CosePreprocessorBasic;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.StringFuncs;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.places.queryunderstanding.AirportQueryUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.BrandConfidence;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

public class PlacePartialQueryIdentifier extends SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>
{
    /**
     * Upper bounds passed to the chain and category searchers as their recall size.
     */
    private static final int RECALL_SIZE_CHAIN = 10;
    private static final int RECALL_SIZE_CATEGORY = 10;
    /**
     * Geohash precision used around the user; a four-character geohash cell spans roughly 39 km by
     * 20 km.
     */
    private static final int GEOHASH_LEN = 4;

    @Override
    protected void doExecute(RequestWrapper<SuggestionRequest> requestWrapper, ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper) throws SearchFlowException
    {
        SuggestionRequest request = requestWrapper.getRequest();
        SuggestionContext context = contextWrapper.getContext();

        String query = request.getQuery();

        try
        {
            STimer.push("place partial category identification");
            List<Category> matchCategories = SearcherFactory.getCategorySearcher().getPopularCategoryByAliasPrefix(
                query, context.getLanguages(), 3, RECALL_SIZE_CATEGORY);
            STimer.pop();
            List<CategoryConfidence> categoryConfList = new ArrayList<>();
            for (Category category : matchCategories)
            {
                String label = getBestMatchCategoryLabel(query, category);
                // getBestMatchCategoryLabel can return null when no alias fits, so such categories
                // get no confidence entry.
                if (StringUtils.isBlank(label))
                {
                    continue;
                }
                // Confidence compares the query with the chosen label, not with any other name of
                // the category.
                double confidence = getCategoryConfidence(query, label);
                CategoryConfidence categoryConf = new CategoryConfidence(category, confidence);
                categoryConf.setBestMatchLabel(label);
                categoryConfList.add(categoryConf);
            }
            context.getPlaceQueryIdentifier().addPartialCategoryConf(categoryConfList);

            STimer.push("place partial chain identification");

            Map<String, String> brandId2DisplayName = new HashMap<>();
            // The searcher fills brandId2DisplayName for the ids it returns, and the map is read
            // below to name and score each brand.
            List<String> brandMatchIdList = SearcherFactory.getChainSearcher().getChainIdByTagPrefix(
                query, context.getLanguages(), brandId2DisplayName, RECALL_SIZE_CHAIN);
            STimer.pop();

            List<BrandConfidence> brandConfList = new LinkedList<BrandConfidence>();
            for (String id : brandMatchIdList)
            {
                // Each candidate triggers a POI search, so up to RECALL_SIZE_CHAIN searches run
                // per request.
                if (!hasLocalChainPlace(request, context, id))
                    continue;

                BrandConfidence brandConf = new BrandConfidence(id, brandId2DisplayName.get(id),
                    getBrandConfidence(query, brandId2DisplayName.get(id)));
                brandConfList.add(brandConf);
            }
            context.getPlaceQueryIdentifier().addPartialBrandConf(brandConfList);
            context.getPlaceQueryIdentifier().setPrefixAirportCode(AirportQueryUnderstander.isPrefixAirportCode(request.getQuery()));
        } catch (Exception e)
        {
            // Checked and runtime exceptions alike are wrapped, so callers see only
            // SearchFlowException from this command.
            throw new SearchFlowException(e, e.getMessage());
        }
    }

    /**
     * check if there is at least one place from a given brand
     */
    private boolean hasLocalChainPlace(SuggestionRequest request, SuggestionContext context, String id) throws IOException, ParseException
    {
        double lat = request.getUserLat();
        double lon = request.getUserLon();
        // The chain query is limited to the user's cell and its adjacent cells at GEOHASH_LEN,
        // together with the context's admin area.
        List<String> geohashes = GeohashHelper.getAdjacentGeohashes(lat, lon, GEOHASH_LEN);
        Query query = SchemaPlaceQueryBuilder.getInstance().getChainSuggestQuery(Arrays.asList(id),
            geohashes, context.getAdminArea(), request);
        return SearcherFactory.getPoiSearcher().hasHit(query);
    }

    /**
     * Protected so subclasses can change scoring; by default both brand and category confidence
     * are the percentage similarity of query and label.
     */
    protected double getBrandConfidence(String query, String label)
    {
        return StringFuncs.similarityInPercentage(query, label);
    }

    protected double getCategoryConfidence(String query, String label)
    {
        return StringFuncs.similarityInPercentage(query, label);
    }

    /**
     * At first only the first word of the cleaned query is matched against aliases. If that finds
     * nothing in region CN, the category's acronym label for the full query is tried, then an
     * alias match on the full query. Elsewhere the alias term is capitalised;
     * StringUtils.capitalize returns null for null input, so an unmatched category outside CN
     * yields null.
     */
    private String getBestMatchCategoryLabel(String query, Category category)
    {
        String firstWord = new CosePreprocessorBasic().removeSpecialChars(query)[0];
        String bestMatchAliasTerm = getAliasMatch(firstWord, category.getAliases());
        String bestMatchLabel;
        if (bestMatchAliasTerm == null && Region.is(Region.CN))
        {
            bestMatchLabel = category.getAcronymCategoryLabel(query);
            if (bestMatchLabel == null)
            {
                bestMatchLabel = getAliasMatch(query, category.getAliases());
            }
        } else
        {
            bestMatchLabel = StringUtils.capitalize(bestMatchAliasTerm);
        }
        return bestMatchLabel;
    }

    /**
     * Picks the alias that starts with the query, ignoring case, and has the fewest extra
     * characters. For query "caf" with aliases "cafe" (1 extra) and "cafeteria" (6 extra) it
     * returns "cafe". Ties keep the first alias met in the set's iteration order, and the loop
     * stops once an exact match with 0 extra is found. It returns null when no alias starts with
     * the query.
     */
    private String getAliasMatch(String query, Set<Category.CategoryAlias> aliases)
    {
        int diff = Integer.MAX_VALUE;
        String match = null;
        for (Category.CategoryAlias alias : aliases)
        {
            if (diff == 0)
            {
                break;
            }
            if (StringUtils.startsWithIgnoreCase(alias.term, query))
            {
                int d = alias.term.length() - query.length();
                if (d < diff)
                {
                    diff = d;
                    match = alias.term;
                }
            }
        }
        return match;
    }
}
