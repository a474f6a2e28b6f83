/*
 * Classifies a place search request before any retrieval and fills the context's query identifier.
 * Explicit chain ids or category ids on the request decide the type at once. Otherwise the query
 * is normalized, rewritten into expanded queries, and checked for airport codes, brand matches and
 * category labels. A preferred category label, or an exact one under strict language mode, makes
 * the request a category label search and returns early; everything else becomes a keyword search,
 * possibly enriched with fuzzy category and brand confidences. For SZM queries the language is
 * switched to CHI_LANG during matching and set back before the method returns normally.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.GeoAdminGenerator;
import com.fenvovel.onboard.search.places.queryunderstanding.AirportQueryUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.BrandTagUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryLabelUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryTokenUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryRewriter;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class PlaceSearchTypeDeterminer extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse>
{
    /**
     * Brand names that must never count as category labels. Matching is on the whole lowercased
     * query, so "KFC" is excluded but "kfc near me" is not.
     */
    private static Set<String> invalidCategoryLabelSet = new HashSet<>(Arrays.asList("kfc", "burger king", "mcdonalds", "mcdonald's", "mcdonald"));

    /**
     * Any exception is wrapped as a SearchFlowException, including one from a null query reaching
     * trim().
     */
    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {
        try
        {
            PlaceSearchRequest request = requestWrapper.getRequest();
            PlaceSearchContext context = contextWrapper.getContext();

            // Chain ids take priority over category ids. Both paths return before the query
            // identifier, the rewrites or the language handling are touched.
            if (!CollectionUtils.isEmpty(request.getChainIds()))
            {
                context.setPlaceSearchType(PlaceSearchContext.PlaceSearchType.CHAIN_ID);
                context.getChainIds().addAll(request.getChainIds());
                return;
            }
            else if (!CollectionUtils.isEmpty(request.getCatIds()))
            {
                context.setPlaceSearchType(PlaceSearchContext.PlaceSearchType.CATEGORY_ID);
                context.getExpendedCatIds().addAll(request.getCatIds());
                return;
            }
            
            context.getQueryIdentifier().setQuery(request.getQuery());
            context.getQueryIdentifier().setAddressIdentifyResponse(request.getAddressIdentifyResponse());
            context.getQueryIdentifier().setTagCandidate(request.getTagCandidate());
            
            // Outside strict admin mode, requests from the multibox get a geo admin area set from
            // the request.
            if (!FeatureManager.isStrictAdmin() && request.isFromMultibox())
            {
                GeoAdminGenerator.setGeoAdminArea(request);
            }
            
            // Trimmed and lowercased with Locale.ROOT, so rewriting and the excluded-label check
            // do not depend on the default locale or on surrounding spaces.
            String trimmedLowerCaseQuery = request.getQuery().trim().toLowerCase(Locale.ROOT);
            Collection<String> expandedQueries = QueryRewriter.rewrite(
                    trimmedLowerCaseQuery, context.getNearByCountries(), context.getQueryLangs());
            context.setExpandedQueries(new HashSet<>(expandedQueries));
            
            if (AirportQueryUnderstander.containAirportCode(request.getQuery()))
            {
                context.getQueryIdentifier().setContainsAirportCode(true);
            }
            
            boolean isChinese = QueryIdentifierHelper.isSZMSearch(context.getQueryLangs());
            if (isChinese)
            {
                // Category and brand matching below run under CHI_LANG. The SZM language is
                // restored at the end and before each early return after a category match.
                context.setQueryLangs(QueryMultiLangIdentifier.CHI_LANG);
            }
            
            // brand term understanding
            BrandTagUnderstander brandTagUnderstander = new BrandTagUnderstander();
            // Exact brand confidences are computed first. Their key set later decides, together
            // with the exact category list, whether fuzzy matching runs.
            Map<String, Double> chainIdConfidences = brandTagUnderstander.understandExactQueryWithConfidence(request, context);
            context.getQueryIdentifier().setChainIdConf(chainIdConfidences);

            // understand category id
            CategoryLabelUnderstander categoryUnderstander = new CategoryLabelUnderstander();
            SpecialCategoryLogic specialCategoryLogic = new SpecialCategoryLogic();
            // Preferred labels are checked before exact ones and, when they yield category ids,
            // end the method as a category label search.
            List<CategoryConfidence> preferCategoryConfidences = categoryUnderstander.matchPreferredCategoryLabel(request.getQuery(), context.getQueryLangs());
            if (CollectionUtils.isNotEmpty(preferCategoryConfidences))
            {
                preferCategoryConfidences = specialCategoryLogic.processSpecialCategory(preferCategoryConfidences);
                setPreferredCategory(request, context, preferCategoryConfidences);
                // Returns only if category ids were actually added. setPreferredCategory adds none
                // for an excluded brand label, so such a query falls through to exact matching.
                if (CollectionUtils.isNotEmpty(context.getExpendedCatIds()))
                {
                    if (isChinese)
                    {
                        context.setQueryLangs(QueryMultiLangIdentifier.SZM_LANG);
                    }
                    return;
                }
            }
            
            List<CategoryConfidence> categoryConfidences = categoryUnderstander.matchExactCategoryLabel(request.getQuery(), context.getQueryLangs());
            // Exact labels are recorded in the query identifier in every mode. Only strict
            // language mode turns them into a category label search; otherwise the type becomes
            // keyword below.
            if (CollectionUtils.isNotEmpty(categoryConfidences) && !isInValidCategoryLabel(trimmedLowerCaseQuery))
            {
                categoryConfidences = specialCategoryLogic.processSpecialCategory(categoryConfidences);
                context.getQueryIdentifier().addExactCategoryConf(categoryConfidences);
                if (FeatureManager.isStrictLanguage())
                {
                    // The first confidence in list order becomes the request's single catId, while
                    // every confidence's id goes into the expanded ids.
                    request.setCatId(categoryConfidences.iterator().next().getCategory().getCategoryId());
                    List<Integer> categoryIds = new ArrayList<>(categoryConfidences.size());
                    for (CategoryConfidence cc : categoryConfidences)
                    {
                        categoryIds.add(cc.getCategory().getCategoryId());
                    }
                    context.getExpendedCatIds().addAll(categoryIds);
                    context.setPlaceSearchType(PlaceSearchContext.PlaceSearchType.CATEGORY_LABEL);
                    if (isChinese)
                    {
                        context.setQueryLangs(QueryMultiLangIdentifier.SZM_LANG);
                    }
                    return;
                }
            }
            
            context.setPlaceSearchType(PlaceSearchContext.PlaceSearchType.KEYWORD);
            // Fuzzy matching runs only when the exact steps found nothing. For example, "kfc" with
            // an exact label match is not recorded, yet its list is non-empty, so fuzzy matching
            // is skipped as well. For SZM queries the language checked here is still CHI_LANG.
            if (!QueryIdentifierHelper.isCHISearch(context.getQueryLangs())
                    && CollectionUtils.isEmpty(chainIdConfidences.keySet())
                    && CollectionUtils.isEmpty(categoryConfidences))
            {
                categoryConfidences = categoryUnderstander.matchFuzzyCategoryLabel(request.getQuery(), context.getQueryLangs());
                if (CollectionUtils.isNotEmpty(categoryConfidences)
                        && !isInValidCategoryLabel(trimmedLowerCaseQuery))
                {
                    categoryConfidences = specialCategoryLogic.processSpecialCategory(categoryConfidences);
                    context.getQueryIdentifier().addFuzzyCategoryConf(categoryConfidences);
                }
                
                // Fuzzy brand matching is tried only when no good category was found.
                if (!context.getQueryIdentifier().containsGoodCategory())
                {
                    Map<String, Double> fuzzyChainIdConf = brandTagUnderstander.understandFuzzyQuery(request, context);
                    context.getQueryIdentifier().setFuzzyChainIdConf(fuzzyChainIdConf);
                }
            }

            if (isChinese)
            {
                context.setQueryLangs(QueryMultiLangIdentifier.SZM_LANG);
            }
            // Runs after the language is restored, so token recognition sees the original SZM
            // language. Terminal recognition then refines the category tokens.
            context.getQueryIdentifier().setQueryTokenUnderstanding(
                    AirportQueryUnderstander.recognizeTerminal(CategoryTokenUnderstander.recognizeCategoryToken(request.getQuery(), context.getQueryLangs())));
        }
        catch (Exception ex)
        {
            throw new SearchFlowException(ex, "Place Search Type Determiner ERROR");
        }
    }

    /**
     * Null gives false. The query is lowercased here but not trimmed, so callers pass trimmed
     * text.
     */
    public static boolean isInValidCategoryLabel(String query)
    {
        if (query != null && invalidCategoryLabelSet.contains(query.toLowerCase(Locale.ROOT)))
        {
            return true;
        }
        return false;
    }

    /**
     * Acts only for a non-empty list and a query that is not an excluded brand label. The first
     * confidence supplies the request's catId, and every confidence adds its id to the expanded
     * category ids.
     */
    private static void setPreferredCategory(PlaceSearchRequest request, PlaceSearchContext context,
            Collection<CategoryConfidence> preferCategoryConfidences)
    {
        String trimmedLowerCaseQuery = request.getQuery().trim().toLowerCase(Locale.ROOT);
        if (CollectionUtils.isNotEmpty(preferCategoryConfidences) && !isInValidCategoryLabel(trimmedLowerCaseQuery))
        {
            context.setPlaceSearchType(PlaceSearchContext.PlaceSearchType.CATEGORY_LABEL);
            request.setCatId(preferCategoryConfidences.iterator().next().getCategory().getCategoryId());
            context.getQueryIdentifier().addExactCategoryConf(preferCategoryConfidences);
            for (CategoryConfidence preferCategoryConfidence : preferCategoryConfidences)
            {
                context.getExpendedCatIds().add(preferCategoryConfidence.getCategory().getCategoryId());
            }
        }
    }
}
