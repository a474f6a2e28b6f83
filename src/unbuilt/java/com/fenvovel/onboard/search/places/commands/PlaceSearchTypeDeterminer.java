/*
 * Decides how a place query is searched and records that decision, with its supporting
 * confidences, on the search context. Explicit chain ids or category ids in the request decide the
 * type at once. Otherwise the trimmed, lower-cased query is rewritten into expanded queries and
 * checked for airport codes. It is then matched against brands and against preferred, exact and
 * fuzzy category labels, and each match is stored on the context's query identifier. The
 * understanders read the query languages held on the context. Any failure is rethrown as a
 * SearchFlowException.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.queryunderstanding.AirportQueryUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.BrandTagUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryLabelUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryRewriter;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class PlaceSearchTypeDeterminer extends
        SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {
    /**
     * A query equal to one of these brand names, after lower-casing, is never turned into a
     * category label search.
     */
    private static Set<String> invalidCategoryLabelSet =
            new HashSet<String>(Arrays.asList("kfc", "burger king", "mcdonalds", "mcdonald's", "mcdonald"));

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
            ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper)
                    throws SearchFlowException {
        try {

            // if request has chainIds, set place search type as CHAIN_ID and
            // return
            if (!CollectionUtils.isEmpty(requestWrapper.getRequest().getChainIds())) {
                // Chain ids are checked before category ids, so a request carrying both becomes a
                // chain id search and its category ids are not copied.
                contextWrapper.getContext().setPlaceSearchType(PlaceSearchContext.PlaceSearchType.CHAIN_ID);
                contextWrapper.getContext().getChainIds().addAll(requestWrapper.getRequest().getChainIds());
                return;
            }

            // if request has categoryIds, set place search type as CATEGORY_ID
            // and return
            if (!CollectionUtils.isEmpty(requestWrapper.getRequest().getCatIds())) {
                contextWrapper.getContext().setPlaceSearchType(PlaceSearchContext.PlaceSearchType.CATEGORY_ID);
                contextWrapper.getContext().getExpendedCatIds().addAll(requestWrapper.getRequest().getCatIds());
                return;
            }

            // This normalised copy is used for rewriting and for the blocked-label check, while
            // the understanders below get the raw request query. A null query fails here and is
            // rethrown as SearchFlowException.
            String query = requestWrapper.getRequest().getQuery().trim().toLowerCase();

            Collection<String> expandedQueries = QueryRewriter.rewrite(query, contextWrapper.getContext().getNearByCountries(),
                    contextWrapper.getContext().getQueryLangs());

            // The HashSet drops duplicate rewrites and does not keep their order.
            contextWrapper.getContext().setExpandedQueries(new HashSet<String>(expandedQueries));

            AirportQueryUnderstander airportQueryUnderstander = new AirportQueryUnderstander();

            // This only sets a flag; an airport code match never changes the search type.
            if (airportQueryUnderstander.containAirportCode(requestWrapper.getRequest().getQuery())) {
                contextWrapper.getContext().getQueryIdentifier().setContainsAirportCode(true);
            }

            // The understanders below see CHI in place of SZM, and the languages are reset to SZM
            // at the end of the method and before each early return further down.
            boolean isSZM = QueryIdentifierHelper.isSZMSearch(contextWrapper.getContext().getQueryLangs());
            if (isSZM) {
                contextWrapper.getContext().setQueryLangs(QueryMultiLangIdentifier.CHI_LANG);
            }
            // match chainId
            BrandTagUnderstander brandTagUnderstander = new BrandTagUnderstander();
            Map<Integer, Float> chainIdConfidenceMap = brandTagUnderstander
                    .understandExactQuery(requestWrapper.getRequest(), contextWrapper.getContext());
            // The exact brand confidences are kept even when a category decides the type below. An
            // empty key set is what later opens the fuzzy branch.
            contextWrapper.getContext().getQueryIdentifier().setChainIdConf(chainIdConfidenceMap);

            CategoryLabelUnderstander categoryLabelUnderstander = new CategoryLabelUnderstander();
            SpecialCategoryLogic specialCategoryLogic = new SpecialCategoryLogic();

            // match preferred category
            List<CategoryConfidence> preferredCategoryConfidences =
                    categoryLabelUnderstander.matchPreferredCategoryLabel(requestWrapper.getRequest().getQuery(),
                            contextWrapper.getContext().getQueryLangs());
            // The preferred list goes through the special-category logic before it is applied. The
            // method returns only if that produced expanded category ids; otherwise exact label
            // matching still runs.
            if (CollectionUtils.isNotEmpty(preferredCategoryConfidences)) {
                preferredCategoryConfidences = specialCategoryLogic.processSpecialCategory(preferredCategoryConfidences);
                setPreferredCategory(requestWrapper.getRequest(), contextWrapper.getContext(), preferredCategoryConfidences);
                if (CollectionUtils.isNotEmpty(contextWrapper.getContext().getExpendedCatIds())) {
                    if (isSZM) {
                        contextWrapper.getContext().setQueryLangs(QueryMultiLangIdentifier.SZM_LANG);
                    }
                    return;
                }
            }
            List<CategoryConfidence> categoryConfidences =
                    categoryLabelUnderstander.matchExactCategoryLabel(requestWrapper.getRequest().getQuery(),
                            contextWrapper.getContext().getQueryLangs());

            // 优先用brandtag， 不用category
            if (CollectionUtils.isNotEmpty(categoryConfidences) && !isInValidCategoryLabel(query)) {
                categoryConfidences = specialCategoryLogic.processSpecialCategory(categoryConfidences);
                contextWrapper.getContext().getQueryIdentifier().addExactCategoryConf(categoryConfidences);

                // Outside Chinese-habit regions an exact category match is only recorded as a
                // confidence, and the search falls through to KEYWORD. Inside them it becomes a
                // CATEGORY_LABEL search: the request category is the first confidence's id, and
                // every confidence id is added to the expanded ids.
                if (KnowledgeHelper.isChineseHabitRegion()) {
                    requestWrapper.getRequest().setCatId(categoryConfidences.iterator().next().getCategory().getCategoryId());

                    List<Integer> catIds = new ArrayList<Integer>(categoryConfidences.size());
                    for (CategoryConfidence confidence : categoryConfidences) {
                        catIds.add(confidence.getCategory().getCategoryId());
                    }
                    contextWrapper.getContext().getExpendedCatIds().addAll(catIds);
                    contextWrapper.getContext().setPlaceSearchType(PlaceSearchContext.PlaceSearchType.CATEGORY_LABEL);
                    if (isSZM) {
                        contextWrapper.getContext().setQueryLangs(QueryMultiLangIdentifier.SZM_LANG);
                    }
                    return;
                }
            }

            // if no chainId and categoryId exists
            // identify fuzzy chainId and category
            contextWrapper.getContext().setPlaceSearchType(PlaceSearchContext.PlaceSearchType.KEYWORD);
            // From here the type is KEYWORD. Fuzzy category and brand matching run only when the
            // query languages are not a CHI search, and this is checked after the SZM to CHI
            // switch above.
            if(!QueryIdentifierHelper.isCHISearch(contextWrapper.getContext().getQueryLangs())){
                // Fuzzy matching runs only when neither an exact brand nor an exact category label
                // matched. For example, a query with one exact brand hit skips both fuzzy steps.
                if (CollectionUtils.isEmpty(chainIdConfidenceMap.keySet()) && CollectionUtils.isEmpty(categoryConfidences)) {

                    // match category label part
                    List<CategoryConfidence> fuzzyCategoryConfs = categoryLabelUnderstander
                            .matchFuzzyCategoryLabel(requestWrapper.getRequest().getQuery(), contextWrapper.getContext().getQueryLangs());
                    if (CollectionUtils.isNotEmpty(fuzzyCategoryConfs) && !isInValidCategoryLabel(query)) {
                        fuzzyCategoryConfs = specialCategoryLogic.processSpecialCategory(fuzzyCategoryConfs);
                        contextWrapper.getContext().getQueryIdentifier().addFuzzyCategoryConf(fuzzyCategoryConfs);
                    }
                    // Fuzzy brand matching is a fallback. It runs only when the category
                    // confidences gathered so far include no good category.
                    if (!contextWrapper.getContext().getQueryIdentifier().containsGoodCategory()) {
                        // match brandTag part
                        Map<Integer, Float> fuzzyChainIdConf = brandTagUnderstander
                                .understandFuzzyQuery(requestWrapper.getRequest(), contextWrapper.getContext());
                        contextWrapper.getContext().getQueryIdentifier().setFuzzyChainIdConf(fuzzyChainIdConf);
                    }
                }
            }
            //restore the SZM query languages
            if(isSZM){
                contextWrapper.getContext().setQueryLangs(QueryMultiLangIdentifier.SZM_LANG);
            }
        } catch (Exception e) {
            throw new SearchFlowException(e, "Place Search Type Determiner ERROR");
        }
    }

    /**
     * The query is lower-cased again, so callers may pass raw text. "KFC" returns true, while "kfc
     * store" or null returns false, because only a whole-query match counts.
     */
    public static boolean isInValidCategoryLabel(String query) {
        if (query != null && invalidCategoryLabelSet.contains(query.toLowerCase())) {
            return true;
        }
        return false;
    }

    /**
     * Applies preferred category labels: the type becomes CATEGORY_LABEL, the request category
     * becomes the first confidence's id, and every id is added to the expanded category ids. For a
     * blocked brand query nothing is changed, so the caller's expanded-id check decides whether
     * matching continues.
     */
    private static void setPreferredCategory(final PlaceSearchRequest request, final PlaceSearchContext context,
            final Collection<CategoryConfidence> preferredCategoryConfidences) {

        // The query is recomputed from the request rather than passed in, and it matches the
        // caller's normalised form.
        String query = request.getQuery().trim().toLowerCase();

        if (CollectionUtils.isNotEmpty(preferredCategoryConfidences) && !isInValidCategoryLabel(query)) {
            // set place search type as category_label
            context.setPlaceSearchType(PlaceSearchContext.PlaceSearchType.CATEGORY_LABEL);
            request.setCatId(
                    preferredCategoryConfidences.iterator().next().getCategory().getCategoryId());

            context.getQueryIdentifier().addExactCategoryConf(preferredCategoryConfidences);
            for (CategoryConfidence categoryConfidence : preferredCategoryConfidences) {
                context.getExpendedCatIds().add(categoryConfidence.getCategory().getCategoryId());
            }
        }
    }
}
