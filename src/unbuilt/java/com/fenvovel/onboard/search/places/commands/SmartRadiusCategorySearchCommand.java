/*
 * Recalls places by category id within the context's geo query, then retries over a wider geohash
 * neighbourhood when too few results come back. Category ids come from the context's expanded ids
 * when present, else from the query identifier's exact category confidences, else from its fuzzy
 * ones. The match type records which source was used. Both recalls go through executeSearchQuery,
 * and any exception becomes a SearchFlowException with code SEARCH_ERROR.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;
import com.fenvovel.onboard.search.places.config.AdaptiveRadiusConfig;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Query;

public class SmartRadiusCategorySearchCommand extends PlaceSearchCommand {

    /**
     * Upper bound on the recall size for fuzzy category matches when the query has no good
     * category.
     */
    static int FUZZY_RECALL_SIZE = 20;

    /**
     * Distance ranges passed to PlaceGeoQueryHelper.getSmartGeoHashQuery for the second, wider
     * recall.
     */
    static double[] toExtendSparseDistanceRangeArray = new double[]{20, 50, 100, 200, 500};

    public SmartRadiusCategorySearchCommand() {
        // CATEGORY_BAND1 is the default passed up; doExecute picks the actual match type per
        // request.
        super(MatchType.CATEGORY_BAND1);
    }

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchContext context = contextWrapper.getContext();
        try {
            PlaceSearchRequest request = requestWrapper.getRequest();

            Collection<Integer> catIdList = context.getExpendedCatIds();
            int recallNumber = context.getSmartRecallNumber();
            MatchType matchType = MatchType.CATEGORY_BAND1;
            // Fallback order: expanded ids keep CATEGORY_BAND1, exact confidences give
            // CATEGORY_BRAND_EXACT, and fuzzy ones give CATEGORY_BRAND_FUZZY, which is upgraded to
            // exact when a good category exists.
            if (CollectionUtils.isEmpty(catIdList)) {
                if (CollectionUtils.isNotEmpty(context.getQueryIdentifier().getExactCategoryConf())) {
                    matchType = MatchType.CATEGORY_BRAND_EXACT;
                    catIdList = getCatIds(context.getQueryIdentifier().getExactCategoryConf());
                } else {
                    matchType = MatchType.CATEGORY_BRAND_FUZZY;
                    catIdList = getCatIds(context.getQueryIdentifier().getFuzzyCategoryConf());

                    // without a good category the fuzzy recall is limited by FUZZY_RECALL_SIZE
                    if (!context.getQueryIdentifier().containsGoodCategory()) {
                        // E.g. a smart recall number of 100 drops to 20, while one of 10 stays 10.
                        recallNumber = Math.min(recallNumber, FUZZY_RECALL_SIZE);
                    } else {
                        // a good category counts as an exact match
                        matchType = MatchType.CATEGORY_BRAND_EXACT;
                    }
                }
            }

            Query finalQuery = getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(catIdList);
            // ConstantScoreQuery gives every category hit the same score, so which category a
            // place matched does not rank it.
            Query constantScoreQuery = new ConstantScoreQuery(finalQuery);

            Query geoQuery = context.getSmartGeoQuery();
            // The smart geo query is preferred here; the loose one is used only when the smart one
            // is null.
            if (geoQuery == null)
                geoQuery = context.getLooseGeoQuery();

            finalQuery = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(constantScoreQuery, request.getAdmin(), geoQuery);
            SearchQuery searchQuery = new SearchQuery(finalQuery, matchType, recallNumber);
            // The size check below reads the context's doc id map after this first recall.
            executeSearchQuery(Arrays.asList(searchQuery), requestWrapper, contextWrapper, responseWrapper);

            // addtional handling, for category/brand, do additional big radius query with geohash neighbor query
            // in order to recall results in big radius.
            if (request.getRadiusInMeter() == null
                    && contextWrapper.getContext().getDocIdMap().size() < request.getStartIndex() + request.getNumber()
                    && !contextWrapper.getContext().getQueryIdentifier().containsStreet()
                    && (CollectionUtils.isNotEmpty(context.getExpendedCatIds()) || CollectionUtils.isNotEmpty(contextWrapper.getContext().getQueryIdentifier().getExactCategoryConf())) ) {
                // keep the search result radius strict
                double secondRadiusInKM = AdaptiveRadiusConfig.getInstance().getMaxSecondRadiusInKM(catIdList);
                // Reached only when the request set no radius, and the doc id map holds fewer than
                // startIndex + number entries (e.g. start 10, number 10, 15 ids: 15 < 20). The
                // query must also lack a street and have expanded ids or exact confidences, so
                // fuzzy-only queries never widen. A non-positive configured radius skips the wider
                // pass.
                if (secondRadiusInKM > 0) {
                    // Centred on the request's search point, passing 20.0, the configured second
                    // radius and the sparse distance ranges.
                    Query neighbourHashQuery = PlaceGeoQueryHelper.getSmartGeoHashQuery(requestWrapper.getRequest().getSearchLat(),
                            requestWrapper.getRequest().getSearchLon(), 20.0, secondRadiusInKM, toExtendSparseDistanceRangeArray);
                    // Same constant-score category query and admin filter as the first recall;
                    // only the geo filter is swapped.
                    neighbourHashQuery = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(constantScoreQuery, request.getAdmin(), neighbourHashQuery);
                    searchQuery = new SearchQuery(neighbourHashQuery, matchType, recallNumber);
                    // Reuses the first pass's match type and recall number, so wider-radius hits
                    // carry the same match type.
                    executeSearchQuery(Arrays.asList(searchQuery), requestWrapper, contextWrapper, responseWrapper);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is printed and wrapped, so a failure in either recall stops the
            // command with SEARCH_ERROR.
            throw new SearchFlowException(e, "SEARCH_ERROR");
        }
    }

    /**
     * Maps each confidence to its category id in list order, keeping duplicates, and an empty list
     * yields an empty list. It serves both the exact and the fuzzy lists.
     */
    private List<Integer> getCatIds(List<CategoryConfidence> fuzzyCategoryConf) {
        List<Integer> catList = new ArrayList<>(fuzzyCategoryConf.size());
        for (CategoryConfidence cf : fuzzyCategoryConf) {
            catList.add(cf.getCategory().getCategoryId());
        }
        return catList;
    }


    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request,
                                           PlaceSearchContext context) throws IOException {
        // Always null; the queries are built inside doExecute.
        return null;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        PlaceSearchContext context = contextWrapper.getContext();
        // Without expanded ids, the CN region skips even when exact or fuzzy confidences exist.
        if (CollectionUtils.isEmpty(context.getExpendedCatIds()) && Region.is(Region.CN)) {
            return true;
        } else if (CollectionUtils.isEmpty(context.getExpendedCatIds())
                && CollectionUtils.isEmpty(context.getQueryIdentifier().getExactCategoryConf())
                && CollectionUtils.isEmpty(context.getQueryIdentifier().getFuzzyCategoryConf())) {
            // With all three category sources empty there are no ids to search.
            return true;
        } else {
            return false;
        }
    }

}
