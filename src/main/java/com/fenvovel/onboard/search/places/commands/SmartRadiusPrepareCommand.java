/*
 * Prepares the context for the smart radius commands. It fixes the smart recall number and, unless
 * a loose geo query is chosen instead, builds the smart geo query from a start distance, a radius
 * and a set of distance bands. The radius comes from the request radius, the nearby limits or the
 * stopped distance, and is capped around streets. Radii above 5 may be narrowed or replaced after
 * probing the index with hit counts. Category queries probe category matches near the search
 * point, while keyword queries probe wordgram matches; when those are few, a loose geo filter is
 * set and name hints go into the query detection. Under the strict-admin feature with an admin
 * present, isSkipped sets the recall number itself and the rest is skipped.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.onboard.commons.config.SearchConfig;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;
import com.fenvovel.onboard.search.places.commands.utils.PlaceSearchContextHelper;
import com.fenvovel.onboard.search.places.config.AdaptiveRadiusConfig;
import com.fenvovel.onboard.search.places.config.PlaceRadiusConfig;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.util.Collection;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * initialize the smart geo query
 *
 */
public class SmartRadiusPrepareCommand extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {

    /**
     * Distance bands in km passed to getSmartGeoHashQuery; the sparse variant drops the 1 km band,
     * and the street variants stop at 20 km instead of reaching NEARBY_MAX_RADIUS.
     */
    static double[] denseDistanceRangeArray = {1, 2, 5, 10, 20, 50, PlaceRadiusConfig.NEARBY_MAX_RADIUS};  //in km.

    static double[] sparseDistanceRangeArray = {2, 5, 10, 20, 50, PlaceRadiusConfig.NEARBY_MAX_RADIUS};  //in km.

    static double[] denseDistanceRangeArrayWithStreet = {1, 2, 5, 10, 20};  //in km.

    static double[] sparseDistanceRangeArrayWithStreet = {2, 5, 10, 20};  //in km.

    /**
     * Shared searcher used here only to count hits for the radius probes.
     */
    static POISearcher poiSearcher = SearcherFactory.getPoiSearcher();

    /**
     * Base recall size, read from configuration once when the class loads.
     */
    public final static int MIN_RECALL_SIZE = SearchConfig.getConf().getInt("recall.size.place");

    /**
     * Upper bound passed to hitNum, limiting how many matches each probe counts.
     */
    public final static int MAX_DETECT_SIZE = 200;

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> contextWrapper,
            ResponseWrapper<PlaceSearchResponse> response) throws SearchFlowException
    {
        PlaceSearchContext context = contextWrapper.getContext();
        PlaceSearchRequest placeSearchRequest = request.getRequest();

        //get smart recall size
        int regularRecallNumber = request.getRequest().getNumber() + request.getRequest()
                .getStartIndex();
        // Recall size is the largest of the threshold, the configured add-on size and the page
        // end; e.g. threshold 100, add-on 60, start 0 and number 150 give 150.
        int recallNumber = getThreshold(context);
        int addonRecallSize = SearchConfig.getConf().getInt("place.smart.radius.recall.size.threshold");
        if (addonRecallSize > recallNumber) {
            recallNumber = addonRecallSize;
        }
        if (regularRecallNumber > recallNumber) {
            recallNumber = regularRecallNumber;
        }

        //for regular admin query, reduce the recall size.
        if (request.getRequest().isGoodAdminQuery() && !context.getQueryIdentifier().mightBeCategorySearch() && !FeatureManager.isStrictAdmin()) {
            // This fixed value replaces the maximum computed above, even when the page end is
            // larger.
            recallNumber = 20;
        }

        contextWrapper.getContext().setSmartRecallNumber(recallNumber);

        double radius = getInitialRadius(placeSearchRequest, context);

        boolean containStreet = contextWrapper.getContext().getQueryIdentifier().containsStreet();
        // The street cap is applied before probing, so detection runs only if the capped radius
        // still exceeds 5.
        if (containStreet) {
            radius = Math.min(radius, PlaceRadiusConfig.RADIUS_AROUND_STREET);
        }

        // Start distance for the smart geo query; stays 0 unless the category probe finds fewer
        // than 10 hits.
        double initRadius = 0;
        //detect radius for category query
        if (radius > 5) {
            // Any exception during detection is ignored, leaving radius, initRadius and the loose
            // geo query as far as they were set.
            try {
                if (context.isCategorySearch() || context.getQueryIdentifier().mightBeCategorySearch()) {
                    Query categoryQuery = null;
                    Collection<Integer> categoryIds = PlaceSearchContextHelper.getSearchCategoryIdList(context);
                    categoryQuery = POISearcher.getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(categoryIds);

                    Query geoQuery = PlaceGeoQueryHelper.getGeoHashQuery(request.getRequest().getSearchLat(), request.getRequest().getSearchLon(), 5);

                    BooleanQuery booleanQuery = new BooleanQuery();
                    booleanQuery.add(categoryQuery, BooleanClause.Occur.MUST);
                    booleanQuery.add(geoQuery, BooleanClause.Occur.MUST);

                    // Counts, up to MAX_DETECT_SIZE, the category matches inside the geohash query
                    // built with 5 around the search point.
                    int recallHint = poiSearcher.hitNum(context.getIndexAreas(), booleanQuery, MAX_DETECT_SIZE);

                    // Enough close matches to fill the recall shrink the radius to 5. Otherwise,
                    // fewer than 10 hits start the smart query at 5, and without a request radius
                    // a positive first-tier category radius replaces the radius. E.g. recall 50
                    // and 60 hits give radius 5; 7 hits give initRadius 5.
                    if (recallHint >= recallNumber) {
                        radius = 5;
                    } else {
                        if (recallHint < 10) {
                            initRadius = 5;
                        }
                        if (request.getRequest().getRadiusInMeter() == null) {
                            double catRadius = getFirstTierCategoryRadius(placeSearchRequest, context);
                            if (catRadius > 0) {
                                radius = catRadius;
                            }
                        }
                    }

                } else if (context.isKeywordSearch() && !FeatureManager.isStrictLanguage() && !context.getQueryIdentifier().matchBrandTag()) {
                    // The keyword probe counts wordgram matches of the expanded queries across the
                    // context's index areas, with no geo filter.
                    Query keywordQuery = POISearcher.getSchemaPlaceQueryBuilder().getPlaceWordGramQuery(context.getExpendedQueries(), context.getQueryLangs());
                    int recallHint = poiSearcher.hitNum(context.getIndexAreas(), keywordQuery, MAX_DETECT_SIZE);
                    // When the indexed areas hold no more matches than the recall size, a loose
                    // geo filter at the current radius is set, and the smart geo query below is
                    // then not built.
                    if (recallHint <= recallNumber) {
                        context.setLooseGeoQuery(PlaceGeoQueryHelper.getGeoHashFilterQuery(request.getRequest().getSearchLat(), request.getRequest().getSearchLon(), radius));
                    }

                    // Five or more matches mark the query as containing a good name; fewer are
                    // stored as the wordgram match count.
                    if (recallHint >= 5) {
                        context.getQueryDetection().setContainsGoodName(true);
                    } else {
                        context.getQueryDetection().setWordGramMatchCount(recallHint);
                    }
                }

            } catch (Exception e) {
            }
        }

        // Band choice: dense by default, sparse for good admin queries that are not category
        // searches, and the street bands when the query names a street (sparse ones for any good
        // admin query).
        if (context.getLooseGeoQuery() == null) {
            double[] distanceRArray = denseDistanceRangeArray;
            if (request.getRequest().isGoodAdminQuery() && !context.getQueryIdentifier().mightBeCategorySearch()) {
                distanceRArray = sparseDistanceRangeArray;
            }

            if (containStreet) {
                distanceRArray = denseDistanceRangeArrayWithStreet;
                if (request.getRequest().isGoodAdminQuery()) {
                    distanceRArray = sparseDistanceRangeArrayWithStreet;
                }
            }

            // initRadius and radius bound the smart geo query, which the search commands later
            // read from the context.
            Query smartGeoQuery = PlaceGeoQueryHelper.getSmartGeoHashQuery(request.getRequest().getSearchLat(),
                    request.getRequest().getSearchLon(), initRadius, radius, distanceRArray);
            contextWrapper.getContext().setSmartGeoQuery(smartGeoQuery);
        }
    }

    /**
     * Returns km. An explicit request radius above 0.1 is converted from metres, e.g. 2500 becomes
     * 2.5. Otherwise it returns the nearby-only limit or NEARBY_MAX_RADIUS, lowered to the stopped
     * distance when that is above 0.1 and smaller.
     */
    private double getInitialRadius(PlaceSearchRequest request, PlaceSearchContext context) {

        if (request.getRadiusInMeter() != null && request.getRadiusInMeter() > 0.1) {
            return request.getRadiusInMeter() / 1000.0;
        }

        double maxDistance = -1.0;
        if (request.isNearbyOnly()) {
            // 20 miles with chain ids, otherwise 40 miles
            maxDistance = !context.getQueryIdentifier().getChainIdConf().isEmpty() ? PlaceRadiusConfig.NEAR_DESTINATION_CHAIN_RADIUS
                    : PlaceRadiusConfig.NEAR_DESTINATION_DEFAULT_RADIUS;
        } else {
            maxDistance = PlaceRadiusConfig.NEARBY_MAX_RADIUS;
        }

        if (context.getStoppedDistance() > 0.1 && maxDistance > context.getStoppedDistance()) {
            maxDistance = context.getStoppedDistance();
        }

        return maxDistance;
    }

    /**
     * Nearby-only requests take the near-destination radius of the exact category ids, and others
     * the adaptive first-tier maximum. Non-positive values become -1, and the address-tag cap uses
     * min, so it never turns -1 into a value that passes the caller's > 0 check.
     */
    private double getFirstTierCategoryRadius(PlaceSearchRequest request, PlaceSearchContext context) {

        double firstTierRadius = -1;
        if (request.isNearbyOnly()) {
            firstTierRadius = PlaceRadiusConfig.getNearDestinationCategoryRadius(PlaceSearchContextHelper.getExactSearchCategoryIdList(context));
        } else {
            Collection<Integer> categoryIds = PlaceSearchContextHelper.getSearchCategoryIdList(context);
            firstTierRadius = AdaptiveRadiusConfig.getInstance().getMaxFirstRadiusInKM(categoryIds);
        }

        if (firstTierRadius <= 0) {
            firstTierRadius = -1.0;
        }

        if (context.getQueryIdentifier().isAddressTagNotEmpty()) {
            firstTierRadius = Math.min(firstTierRadius, PlaceRadiusConfig.NEARBY_MAX_RADIUS);
        }

        return firstTierRadius;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> request, ContextWrapper<PlaceSearchContext> contextWrapper,
            ResponseWrapper<PlaceSearchResponse> response) {
        if (super.isSkipped(request, contextWrapper, response)) {
            return true;
        }
        PlaceSearchRequest placeSearchRequest = request.getRequest();

        //no need if it is bounding box or polygon search.
        if (placeSearchRequest.isBoundingBoxSearch() || placeSearchRequest.isPolygonSearch()) {
            return true;
        }

        // Under strict admin with a non-empty admin, recall is the larger of the threshold and the
        // page end, without the add-on size or the admin override of 20, and the command is
        // skipped; an empty admin runs the full command.
        if (FeatureManager.isStrictAdmin()) {
            if (request.getRequest().getAdmin().isEmpty()) {
                return false;
            }
            int regularRecallNumber = request.getRequest().getNumber() + request.getRequest().getStartIndex();
            int recallNumber = getThreshold(contextWrapper.getContext());

            if (regularRecallNumber > recallNumber) {
                recallNumber = regularRecallNumber;
            }

            contextWrapper.getContext().setSmartRecallNumber(recallNumber);
            return true;
        }
        return false;

    }

    /**
     * Halves the base recall size with a right shift when both QueryIdentifierHelper checks pass,
     * e.g. 100 becomes 50 and 101 also becomes 50.
     */
    private int getThreshold(PlaceSearchContext context) {
        if (QueryIdentifierHelper.isDenali() && QueryIdentifierHelper.isSZMSearch(context.getQueryLangs())) {
            return MIN_RECALL_SIZE >> 1;
        }
        return MIN_RECALL_SIZE;
    }

}
