/*
 * Retrieves places by category id within the prepared geo area, and repeats the search over a
 * wider adaptive radius when too few results come back. Categories come from the context's
 * expanded category ids. When those are empty, the query identifier's exact confidences are used,
 * or else its fuzzy ones; this choice also sets the match type and may cap the recall size. The
 * first search uses the smart geo query, or the loose one if none was set, plus the request admin.
 * shouldExpandRadius then checks the doc map, and getExpandRadius supplies the wider radius for a
 * second search with the same category query and match type.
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
import com.fenvovel.onboard.search.places.config.PlaceRadiusConfig;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Query;

/**
 * a search command for smart radius category searcher
 *
 */
public class SmartRadiusCategorySearchCommand extends PlaceSearchCommand {

    /**
     * Recall cap for fuzzy category matches when the query has no good category; e.g. a smart
     * recall number of 120 becomes 50, while 30 stays 30.
     */
    static int FUZZY_RECALL_SIZE = 50;

    /**
     * Distance bands for the expanded search, passed to getSmartGeoHashQuery together with the
     * start distance 20 and the expand radius.
     */
    static double[] toExtendSparseDistanceRangeArray = {20, 50, 100, 200, 500};

    public SmartRadiusCategorySearchCommand() {
        super(MatchType.CATEGORY_BAND1);
    }

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> response) throws SearchFlowException {
        PlaceSearchRequest placeSearchRequest = request.getRequest();
        PlaceSearchContext context = contextWrapper.getContext();
        try {
            Collection<Integer> searchCatIds = context.getExpendedCatIds();
            int recallNumber = context.getSmartRecallNumber();
            MatchType matchType = MatchType.CATEGORY_BAND1;
            // Expanded category ids win. Without them, exact confidences give
            // CATEGORY_BRAND_EXACT, and fuzzy confidences give CATEGORY_BRAND_FUZZY. A good
            // category in the query upgrades the fuzzy case to exact and keeps the full recall
            // size.
            if(CollectionUtils.isEmpty(searchCatIds)){
                if(CollectionUtils.isNotEmpty(context.getQueryIdentifier().getExactCategoryConf())){
                    matchType = MatchType.CATEGORY_BRAND_EXACT;
                    searchCatIds = getCatIds(context.getQueryIdentifier().getExactCategoryConf());
                }else{
                    matchType = MatchType.CATEGORY_BRAND_FUZZY;
                    searchCatIds = getCatIds(context.getQueryIdentifier().getFuzzyCategoryConf());

                    if(!context.getQueryIdentifier().containsGoodCategory()) {
                        recallNumber = Math.min(recallNumber, FUZZY_RECALL_SIZE);
                    } else{
                        matchType = MatchType.CATEGORY_BRAND_EXACT;
                    }
                }
            }

            Query categoryIdQuery = getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(searchCatIds);
            // ConstantScoreQuery gives every category match the same score, so the category clause
            // alone does not rank the hits.
            ConstantScoreQuery constantScoreQuery = new ConstantScoreQuery(categoryIdQuery);

            // Here the smart geo query is preferred and the loose one is only a fallback, the
            // reverse of the query-rewrite command.
            Query geoQuery = context.getSmartGeoQuery();
            if (geoQuery == null) {
                geoQuery = context.getLooseGeoQuery();
            }

            Query searchQuery = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(constantScoreQuery, placeSearchRequest.getAdmin(), geoQuery);
            SearchQuery query = new SearchQuery(searchQuery, matchType, recallNumber);
            executeSearchQuery(Arrays.asList(query), request, contextWrapper, response);

            // The expansion check runs after the first search, so it sees the doc map as that
            // search left it.
            if (shouldExpandRadius(placeSearchRequest, context)) {
                double extendRadius = getExpandRadius(placeSearchRequest, context, searchCatIds);

                // A non-positive radius means no usable second-tier radius was found for these
                // categories, and no second search is made.
                if (extendRadius > 0) {
                    geoQuery = PlaceGeoQueryHelper.getSmartGeoHashQuery(request.getRequest().getSearchLat(),
                            request.getRequest().getSearchLon(), 20, extendRadius, toExtendSparseDistanceRangeArray);
                    searchQuery = getSchemaPlaceQueryBuilder().getLocationFilteredQuery(constantScoreQuery, placeSearchRequest.getAdmin(), geoQuery);
                    query = new SearchQuery(searchQuery, matchType, recallNumber);
                    executeSearchQuery(Arrays.asList(query), request, contextWrapper, response);
                }
            }

        } catch (Exception e) {
            // Failures are printed and rethrown as a SEARCH_ERROR flow exception rather than
            // swallowed.
            e.printStackTrace();
            throw new SearchFlowException(e, "SEARCH_ERROR");
        }

    }

    /**
     * Expansion needs a request that is neither nearby-only nor given an explicit radius, fewer
     * documents than the requested page end, no street in the query, and either expanded category
     * ids or exact confidences; fuzzy-only queries never expand. E.g. start index 20 and number 10
     * need 30 documents, so a doc map of 12 qualifies.
     */
    private boolean shouldExpandRadius(PlaceSearchRequest request, PlaceSearchContext context) {

        if (request.isNearbyOnly()) {
            return false;
        }

        if (request.getRadiusInMeter() != null) {
            return false;
        }

        if(context.getDocMap().size() < request.getStartIndex() + request.getNumber() && !context.getQueryIdentifier().containsStreet()){
            if(CollectionUtils.isNotEmpty(context.getExpendedCatIds()) || CollectionUtils.isNotEmpty(context.getQueryIdentifier().getExactCategoryConf())){
                return true;
            }
        }

        return false;
    }

    /**
     * Starts from the configured maximum second-tier radius for the categories and returns -1 when
     * that is not positive. With an address tag and a first-tier radius below NEARBY_MAX_RADIUS,
     * the result is capped at NEARBY_MAX_RADIUS.
     */
    private double getExpandRadius(PlaceSearchRequest request, PlaceSearchContext context, Collection<Integer> categoryIds) {
        double extendRadius = -1;

        double radius = AdaptiveRadiusConfig.getInstance().getMaxSecondRadiusInKM(categoryIds);
        if (radius > 0) {
            extendRadius = radius;

            if(context.getQueryIdentifier().isAddressTagNotEmpty()
                    && AdaptiveRadiusConfig.getInstance().getMaxFirstRadiusInKM(categoryIds) < PlaceRadiusConfig.NEARBY_MAX_RADIUS){
                extendRadius = Math.min(extendRadius, PlaceRadiusConfig.NEARBY_MAX_RADIUS);
            }
        }


        return extendRadius;
    }

    /**
     * Maps confidences to their category ids in list order; duplicates are kept and an empty list
     * yields an empty result.
     */
    private List<Integer> getCatIds(List<CategoryConfidence> list){
        List<Integer> catids = new ArrayList<>(list.size());
        for(CategoryConfidence conf: list){
            catids.add(conf.getCategory().getCategoryId());
        }

        return catids;
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest placeSearchRequest, PlaceSearchContext placeSearchContext) throws IOException {
        // Queries are built in doExecute, so this hook returns none.
        return null;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> response) {
        // Skipped when there are no expanded category ids in the CN region, or when no category
        // source at all (expanded ids, exact or fuzzy confidences) is available.
        PlaceSearchContext context = contextWrapper.getContext();
        if (CollectionUtils.isEmpty(context.getExpendedCatIds()) && Region.is(Region.CN)) {
            return true;
        }

        if(CollectionUtils.isEmpty(context.getExpendedCatIds()) && CollectionUtils.isEmpty(context.getQueryIdentifier().getExactCategoryConf())
                && CollectionUtils.isEmpty(context.getQueryIdentifier().getFuzzyCategoryConf()))
            return true;

        return false;
    }

}
