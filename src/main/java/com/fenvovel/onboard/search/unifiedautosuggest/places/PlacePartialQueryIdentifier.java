/*
 * Works out which chains and categories a partly typed place query may stand for, and whether it
 * looks like an airport code, and records the results on the context's QueryIdentifier. doExecute
 * builds a nearby filter and a first-tier filter from the context's place geo queries and runs
 * brand identification first. It stops early once enough brands are verified; otherwise it goes on
 * to category and then airport identification. A brand or category candidate is kept only when the
 * POI searcher finds at least one indexed place with its id under the chosen geo filter. Category
 * candidates are also scored by label and alias similarity and sorted by confidence.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.places;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.QueryLabelSimilarityHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.PlaceSuggestionGeoQuery;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionResponse;
import com.fenvovel.onboard.search.places.queryunderstanding.AirportQueryUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.BrandConfidence;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryIdentifier;
import com.fenvovel.onboard.search.searchers.CategorySearcher;
import com.fenvovel.onboard.search.searchers.ChainSearcher;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.unifiedautosuggest.config.TierCommandConfig;
import com.fenvovel.query.knowledge.api.autosuggest.SuggestionQueryHelper;
import com.fenvovel.query.knowledge.cqu.SearchQueryNormalizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;

public class PlacePartialQueryIdentifier extends
        SearchFlowCommand<SuggestionRequest, SuggestionContext, SuggestionResponse>
{
    /**
     * Recall sizes passed to the chain and category searchers.
     */
    private final static int RECALL_SIZE_CHAIN = 10;
    private final static int RECALL_SIZE_CATEGORY = 10;
    /**
     * Minimum query length, compared against the int query length, at which a high-confidence
     * candidate is checked against the nearby filter instead of the first-tier filter.
     */
    private final static double LABEL_VERIFY_QUERY_LENGTH_FIRST_TIER = 3;
    
    /**
     * Recalls brands by prefix, falling back to fuzzy recall only when prefix recall finds nothing
     * and the config flag is on. It keeps those with a local place and passes them to the
     * QueryIdentifier in recall order. It returns without touching the identifier when no chain
     * searcher exists, and wraps any exception in SearchFlowException.
     */
    private void identifyBrand(SuggestionRequest request,
            SuggestionContext context, Filter nearbyFilter, Filter tierFilter)
            throws SearchFlowException
    {
        final String query = request.getQuery();
        final ChainSearcher chainSearcher = SearcherFactory.getChainSearcher();
        if (null == chainSearcher)
        {
            return;
        }
        Collection<String> languages = context.getLanguages();
        try
        {
            STimer.push("identify chain by prefix");
            List<BrandConfidence> brandConfs = chainSearcher.getBrandConfidenceByPrefix(query, languages, RECALL_SIZE_CHAIN, 0.5);
            STimer.pop();
            if (brandConfs.isEmpty() && this.isFuzzyChainSuggestEnabled())
            {
                STimer.push("identify chain by fuzzy");
                brandConfs = chainSearcher.getBrandConfidenceByFuzzy(
                        request, languages, RECALL_SIZE_CHAIN, 0.5);
                STimer.pop();
            }
            //chain candidate verification: verify local candidate by chain checking
            int mode = 0;
            STimer.push("chain verification");
            List<BrandConfidence> rt = new ArrayList<BrandConfidence>();
            for (BrandConfidence bc: brandConfs)
            {
                boolean verified = false;
                // The comparison is strict: confidence 0.9 with query "sta" (length 3) uses
                // nearbyFilter, while 0.9 with "st", or exactly 0.8 with any query, uses
                // tierFilter.
                if (bc.getConfidence() > 0.8
                        && query.length() >= LABEL_VERIFY_QUERY_LENGTH_FIRST_TIER)
                {
                    verified = this.hasLocalChainPlace(request, context, bc.getChainId(), nearbyFilter);
                }
                else
                {
                    verified = this.hasLocalChainPlace(request, context, bc.getChainId(), tierFilter);
                }
                if (verified)
                {
                    rt.add(bc);
                }
            }
            STimer.pop();
            // doExecute reads the size of this list to decide whether category and airport
            // identification run at all.
            context.getPlaceQueryIdentifier().addPartialBrandConf(rt);
        }
        catch (Exception e)
        {
            throw new SearchFlowException(e, e.getMessage());
        }
    }
    
    /**
     * Recalls popular categories by alias prefix, derives a best-matching label for each and
     * scores it twice: entity confidence and label confidence. It keeps those that pass the label
     * gate and have a local place, then hands them to the QueryIdentifier sorted by entity
     * confidence.
     */
    private void identifyCategory(SuggestionRequest request,
            SuggestionContext context, Filter nearbyFilter, Filter tierFilter)
            throws SearchFlowException
    {
        final String query = request.getQuery();
        final CategorySearcher catSearcher = SearcherFactory.getCategorySearcher();
        if (null == catSearcher)
        {
            return;
        }
        Collection<String> languages = context.getLanguages();
        try
        {
            STimer.push("identify category by prefix");
            List<Category> categories = catSearcher.getPopularCategoryByAliasPrefix(query,
                    languages, 5, RECALL_SIZE_CATEGORY);
            STimer.pop();
            STimer.push("category verification");
            List<CategoryConfidence> rt = new ArrayList<CategoryConfidence>();
            for (Category c : categories)
            {
                // A category with no usable label or alias match is dropped before any scoring or
                // index search.
                String bestMatchLabel = this.getBestMatchCategoryLabel(query, c, context);
                if (StringUtils.isBlank(bestMatchLabel))
                {
                    continue;
                }
                double catConf = this.getCategoryConfidence(query, bestMatchLabel, c);
                double catLabelConf = this.getCategoryLabelConfidence(query, bestMatchLabel, c);
                // The label gate applies only when languages are non-null and do not contain
                // "SZM"; then a label confidence of 0.55 drops the category, while in the other
                // cases it is kept.
                if(null != context.getLanguages()&& !context.getLanguages().contains("SZM") && catLabelConf < .6d)
                {
                    continue;
                }
                boolean verified = false;
                // Filter choice follows the same rule as for brands, but is driven by the entity
                // confidence, not the label confidence.
                if (catConf > 0.8
                        && request.getQuery().length() >= LABEL_VERIFY_QUERY_LENGTH_FIRST_TIER)
                {
                    verified = this.hasLocalCategoryPlace(request, context, c, nearbyFilter);
                }
                else
                {
                    verified = this.hasLocalCategoryPlace(request, context, c, tierFilter);
                }
                if (verified)
                {
                    CategoryConfidence cc = new CategoryConfidence(c, catConf);
                    cc.setLabelConfidence(catLabelConf);
                    cc.setBestMatchLabel(bestMatchLabel);
                    rt.add(cc);
                }
            }
            STimer.pop();
            
            // Sorts in descending order of entity confidence; Collections.sort is stable, so equal
            // confidences keep recall order.
            Collections.sort(rt, new Comparator<CategoryConfidence>()
            {
                @Override
                public int compare(CategoryConfidence o1, CategoryConfidence o2)
                {
                    return Double.compare(o2.getConfidence(), o1.getConfidence());
                }
                
            });
            context.getPlaceQueryIdentifier().addPartialCategoryConf(rt);
        }
        catch (Exception e)
        {
            throw new SearchFlowException(e, e.getMessage());
        }
    }
    
    /**
     * Sets the prefix-airport and full-airport flags independently, so a query may set both. Flags
     * are only ever set to true here, never cleared. IOException from the understander is wrapped.
     */
    private void identifyAirport(SuggestionRequest request,SuggestionContext context)throws SearchFlowException
    {
        try
        {
            QueryIdentifier queryIdentifier = context.getPlaceQueryIdentifier();
            if(AirportQueryUnderstander.isPrefixAirportCode(request.getQuery()))
            {
                queryIdentifier.setPrefixAirportCode(true);
            }
            if(AirportQueryUnderstander.isAirportCode(request.getQuery()))
            {
                queryIdentifier.setAirportCode(true);
            }
        }
        catch (IOException e)
        {
            throw new SearchFlowException(e, e.getMessage());
        }
    }
    
    /**
     * Requires at least one tiered geo query, since element 0 is read without a check. When the
     * verified brand count reaches the configured first-tier number, category and airport
     * identification are skipped, so the airport flags stay unset for that request.
     */
    @Override
    protected void doExecute(
            RequestWrapper<SuggestionRequest> request,
            ContextWrapper<SuggestionContext> context,
            ResponseWrapper<SuggestionResponse> response)
            throws SearchFlowException
    {
        SuggestionRequest sreq = request.getRequest();
        SuggestionContext sctx = context.getContext();
        PlaceSuggestionGeoQuery placeGeoQuery = sctx.getPlaceSuggestionGeoQuery();
        Query nearbyQuery = placeGeoQuery.getPlaceNearbyGeoQuery();
        Filter nearbyFilter = new QueryWrapperFilter(nearbyQuery);
        List<Query> tierQueries = placeGeoQuery.getTieredPreferredPlaceGeoQueryList();
        // Only the first tier is used for verification.
        Filter firstTierFilter = new QueryWrapperFilter(tierQueries.get(0));
        identifyBrand(sreq, sctx, nearbyFilter, firstTierFilter);
        if(sctx.getPlaceQueryIdentifier().getPartialBrandConfList().size()
                >= TierCommandConfig.getFirstTierEnoughNumber())
        {
            return;
        }
        identifyCategory(sreq, sctx, nearbyFilter, firstTierFilter);
        identifyAirport(sreq,sctx);
    }
    
    /**
     * Builds an exact match on the CHAIN_ID field, restricts it with the given filter, and asks
     * the POI searcher whether any hit exists in the index areas derived from the admin area and
     * user coordinates (with 80.0 passed along).
     */
    private boolean hasLocalChainPlace(SuggestionRequest request,
            SuggestionContext context, String chainId, Filter filter) throws IOException, ParseException
    {
        Query exactQuery = SchemaPlaceQueryBuilder.getInstance().getExactMatchQuery(
                Arrays.asList(chainId), "CHAIN_ID");
        FilteredQuery query = new FilteredQuery(exactQuery, filter);
        List<IndexArea> adminIds = SuggestionQueryHelper.getPlaceIndexAreas(context.getAdminArea(), request.getUserLat(), request.getUserLon(), 80.0);
        return SearcherFactory.getPoiSearcher().hasHit(adminIds, query);
    }
    
    /**
     * Same check as hasLocalChainPlace, on the CATEGORY_ID field with the category id turned into
     * a string.
     */
    private boolean hasLocalCategoryPlace(SuggestionRequest request,
            SuggestionContext context, Category c, Filter filter) throws IOException, ParseException
    {
        Query exactQuery = SchemaPlaceQueryBuilder.getInstance().getExactMatchQuery(
                Arrays.asList(String.valueOf(c.getCategoryId())), "CATEGORY_ID");
        List<IndexArea> adminIds = SuggestionQueryHelper.getPlaceIndexAreas(context.getAdminArea(), request.getUserLat(), request.getUserLon(), 80.0);
        FilteredQuery query = new FilteredQuery(exactQuery, filter);
        return SearcherFactory.getPoiSearcher().hasHit(adminIds, query);
    }
    
    
    
    /**
     * Returns the entity-suggest similarity of the query to the best label when it exceeds 0.75.
     * Otherwise it returns the maximum of that score and the best score over non-empty alias
     * terms. For example, a label score of 0.5 with aliases scoring 0.7 and 0.3 gives 0.7; exactly
     * 0.75 still falls through to the alias scan.
     */
    protected double getCategoryConfidence(String query, String bestMatchLabel, Category c)
    {
        double confidence = QueryLabelSimilarityHelper.getEntitySuggestConfidence(query, bestMatchLabel);
        double maybeGoodEnough = 0.75;
        if (confidence > maybeGoodEnough)
        {
            return confidence;
        }
        
        double aliasConfidence = 0;
        Set<Category.CategoryAlias> aliases = c.getAliases();
        if (CollectionUtils.isNotEmpty(aliases))
        {
            for (Category.CategoryAlias alias : aliases)
            {
                if (StringUtils.isNotEmpty(alias.term))
                {
                    double c2 = QueryLabelSimilarityHelper.getEntitySuggestConfidence(query, alias.term);
                    if (aliasConfidence < c2)
                    {
                        aliasConfidence = c2;
                    }
                }
            }
        }
        confidence = Math.max(confidence, aliasConfidence);
        return confidence;
    }
    
    /**
     * Mirrors getCategoryConfidence using label-suggest similarity and a 0.6 cutoff, so a label
     * score of 0.6 still triggers the alias scan.
     */
    protected double getCategoryLabelConfidence(String query, String bestMatchLabel, Category c)
    {
        double confidence = QueryLabelSimilarityHelper.getLabelSuggestConfidence(query, bestMatchLabel);
        double maybeGoodEnough = 0.6;
        if (confidence > maybeGoodEnough)
        {
            return confidence;
        }
        
        double aliasConfidence = 0;
        Set<Category.CategoryAlias> aliases = c.getAliases();
        if (CollectionUtils.isNotEmpty(aliases))
        {
            for (Category.CategoryAlias alias : aliases)
            {
                if (StringUtils.isNotEmpty(alias.term))
                {
                    double c2 = QueryLabelSimilarityHelper.getLabelSuggestConfidence(query, alias.term);
                    if (aliasConfidence < c2)
                    {
                        aliasConfidence = c2;
                    }
                }
            }
        }
        confidence = Math.max(confidence, aliasConfidence);
        return confidence;
    }
    
    /**
     * Puts the locale language first, then the context languages in their order without
     * duplicates: locale "en" with languages [fr, en] gives [en, fr]. Context languages must be
     * non-null here because they are iterated directly.
     */
    private List<String> getDisplayLanguages(SuggestionContext sctx)
    {
        List<String> rt = new ArrayList<String>();
        if (StringUtils.isNotEmpty(sctx.getLocaleLanguage()))
        {
            rt.add(sctx.getLocaleLanguage());
        }
        for (String lang : sctx.getLanguages())
        {
            if (!rt.contains(lang))
            {
                rt.add(lang);
            }
        }
        return rt;
    }
    
    private boolean shouldGetAcronym()
    {
        return Region.is(Region.CN);
    }
    
    /**
     * For each display language, it tries a label prefix match, then an alias match in that
     * language, then an acronym label when Region.is(Region.CN) holds. Matches are capitalized and
     * stored in insertion order.
     */
    private String getBestMatchCategoryLabel(String query, Category c, SuggestionContext sctx)
    {
        Map<String,String> result = new LinkedHashMap<String,String>();
        List<String> displayLangs = this.getDisplayLanguages(sctx);
        for(String lang: displayLangs)
        {
            String label = this.getLableMatch(query, c, lang);
            if(StringUtils.isEmpty(label))
            {
                label = this.getAliasMatch(query, c.getAliases(lang));
            }
            if(StringUtils.isEmpty(label) && this.shouldGetAcronym())
            {
                label = c.getAcronymCategoryLabel(query);
            }
            if(StringUtils.isNotBlank(label))
            {
                result.put(lang, StringUtils.capitalize(label));
            }
        }
        // With no per-language match, falls back to an alias match across all languages, which may
        // still be null.
        if(result.isEmpty())
        {
            String label = this.getAliasMatch(query, c.getAliases());
            if(null != label)
            {
                label = StringUtils.capitalize(label);
            }
            return label;
        }
        else if(result.containsKey(sctx.getLocaleLanguage()))
        {
            return result.get(sctx.getLocaleLanguage());
        }
        else
        {
            Map.Entry<String,String> first = result.entrySet().iterator().next();
            return first.getValue();
        }
    }
    
    /**
     * Returns the raw label in the given language when its normalized form starts, ignoring case,
     * with the normalized query. Returns null when the category has no label in that language, the
     * prefix does not match, or normalization throws.
     */
    private String getLableMatch(String query, Category c, String lang)
    {
        Map<String, String> labels = c.getCategoryLabel();
        if(labels.containsKey(lang))
        {
            String label = labels.get(lang);
            try
            {
                query = CategorySearcher.normalizeCategoryQuery(query);
                if(StringUtils.startsWithIgnoreCase(CategorySearcher.normalizeCategoryQuery(label), query))
                {
                    return label;
                }
            }
            catch (IOException e)
            {
                return null;
            }
        }
                
        return null;
    }
    
    /**
     * Compares each normalized query term with each normalized alias term. When an alias term
     * starts with a query term, distance is the alias term length minus the full query length, and
     * the smallest distance wins, with the earlier alias kept on ties. For query "caf", a
     * four-letter term gives 1 and a nine-letter term gives 6. A multi-term query can yield
     * negative distances, for example "coffee shop" (11) against "coffee" (6) gives -5.
     */
    private String getAliasMatch(String query, Set<Category.CategoryAlias> aliases)
    {
        if(CollectionUtils.isEmpty(aliases))
        {
            return null;
        }
        int distance = Integer.MAX_VALUE;
        String result = null;
        List<String> queryTerms = SearchQueryNormalizer.getNormalizedTermList(query);
        for(Category.CategoryAlias alias: aliases)
        {
            // Checked once per alias, so the remaining terms of the current alias are still
            // scanned after a zero distance is found.
            if(distance == 0)
            {
                break;
            }
            List<String> aliasTerms = SearchQueryNormalizer.getNormalizedTermList(alias.term);
            for(String qt: queryTerms)
            {
                try
                {
                    // If normalization throws, the term is compared as it was before
                    // normalization.
                    qt = CategorySearcher.normalizeCategoryQuery(qt);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                for(String at: aliasTerms)
                {
                    try
                    {
                        at = CategorySearcher.normalizeCategoryQuery(at);
                    }
                    catch (IOException e)
                    {
                    }
                    if(StringUtils.startsWithIgnoreCase(at, qt))
                    {
                        int currentDistance = at.length() - query.length();
                        if(currentDistance < distance)
                        {
                            distance = currentDistance;
                            result = alias.term;
                        }
                    }
                }
            }
        }
        return result;
    }
    

    /**
     * Skips the whole command when the context reports the query as shorter than its minimum
     * length.
     */
    @Override
    protected boolean isSkipped(
            RequestWrapper<SuggestionRequest> requestWrapper,
            ContextWrapper<SuggestionContext> contextWrapper,
            ResponseWrapper<SuggestionResponse> responseWrapper)
    {
        SuggestionRequest req = requestWrapper.getRequest();
        SuggestionContext ctx = contextWrapper.getContext();
        return ctx.lessThanMinQueryLength(req.getQuery());
    }
    
    /**
     * Any exception while reading the flag disables fuzzy chain recall.
     */
    private boolean isFuzzyChainSuggestEnabled()
    {
        try
        {
            return SearchConfig.getConf().getBoolean("enable.fuzzy.chain.unifiedauto");
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
