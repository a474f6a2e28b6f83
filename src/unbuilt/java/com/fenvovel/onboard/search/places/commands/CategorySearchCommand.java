/*
 * Runs a category search whose radius widens step by step around the request point. doExecute
 * first settles on a maximum radius and a result threshold. The radius comes from adaptive radius
 * config for the expanded category ids, a fallback of 80 km, or the request's own radius. It then
 * walks fixed distance steps; each step builds a match-all query filtered by category and limited
 * to geohash cells covering the circle, and runs it tagged with that step's match type. The loop
 * ends once the maximum radius has been searched or enough documents are found, so nearer steps
 * carry the stronger band.
 */
package com.fenvovel.onboard.search.places.commands;

import com.spatial4j.core.distance.DistanceUtils;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.config.AdaptiveRadiusConfig;
import com.fenvovel.search.commons.types.SearchMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.spatial.prefix.tree.Cell;

public class CategorySearchCommand extends PlaceSearchCommand {
    /**
     * Distance steps in km, parallel to matchTypeArray, which must have the same length.
     */
    static double[] distanceRangeArray = new double[]{1d, 2d, 5d, 10.0, 20.0, 50.0, 100.0};
    static int DEFAUTL_CAT_ENOUGH_RESULT_NUM_EMBEDDED = 80;
    static int DEFAUTL_CAT_ENOUGH_RESULT_NUM_CLOUD = 200;
    /**
     * Band per step: the 1 and 2 km steps map to band 1, 5 and 10 km to band 2, and 20, 50 and 100
     * km to band 3.
     */
    static MatchType[] matchTypeArray = new MatchType[]{
            MatchType.CATEGORY_BAND1,
            MatchType.CATEGORY_BAND1,

            MatchType.CATEGORY_BAND2,
            MatchType.CATEGORY_BAND2,

            MatchType.CATEGORY_BAND3,
            MatchType.CATEGORY_BAND3,
            MatchType.CATEGORY_BAND3
    };

    public CategorySearchCommand() {
        super(MatchType.CATEGORY_BAND1);
    }

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
                             ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper)
            throws SearchFlowException {

        PlaceSearchContext context = contextWrapper.getContext();
        try {
            double categoryRadiusInKM = AdaptiveRadiusConfig.getInstance().getMaxSecondRadiusInKM(context.getExpendedCatIds());
            //if there is no record, we will use predefined max range: 80KM
            if (categoryRadiusInKM < 0) {
                categoryRadiusInKM = 80;
            }

            PlaceSearchRequest request = requestWrapper.getRequest();

            // The stop threshold is 80 docs embedded or 200 in cloud, raised to the requested
            // number when that is larger; a cloud request for 300 needs 300.
            int defaultEnoughResultNum = DEFAUTL_CAT_ENOUGH_RESULT_NUM_EMBEDDED;
            if (requestWrapper.getRequest().getSearchMode() == SearchMode.Cloud) {
                defaultEnoughResultNum = DEFAUTL_CAT_ENOUGH_RESULT_NUM_CLOUD;
            }
            defaultEnoughResultNum = request.getNumber() > defaultEnoughResultNum ? request.getNumber() : defaultEnoughResultNum;
            // A positive request radius overrides both config and fallback, converted from metres
            // to km: 2500 m becomes 2.5 km.
            if (request.getRadiusInMeter() != null && request.getRadiusInMeter() > 0.0) {
                categoryRadiusInKM = request.getRadiusInMeter() / 1000.0d;
            }

            Query categoryQuery = getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(context.getExpendedCatIds());
            // The category filter is built once and cached, so each radius step reuses it instead
            // of re-evaluating the category query.
            CachingWrapperFilter categoryFilter = new CachingWrapperFilter(new QueryWrapperFilter(categoryQuery));


            for (int i = 0; i < distanceRangeArray.length; i++) {
                double curDistanceRange = distanceRangeArray[i];
                // Caps the step at the maximum radius. Example: with a maximum of 8 km it searches
                // 1, 2 and 5 km, then 8 km in place of 10 km with band 2, then stops.
                if (categoryRadiusInKM <= curDistanceRange) {
                    curDistanceRange = categoryRadiusInKM;
                }
                // Each step is timed under its own label, with the query text and the resulting
                // document count recorded before the pop.
                STimer.push("cat-search-radius-" + curDistanceRange);
                SearchQuery filteredQuery = new SearchQuery(getCategoryQueryByRadius(request, context, curDistanceRange, categoryFilter), matchTypeArray[i]);
                STimer.put("query", filteredQuery.getQuery().toString());
                this.executeSearchQuery(Arrays.asList(filteredQuery), requestWrapper, contextWrapper, responseWrapper);
                STimer.put("docs", String.valueOf(context.getDocIdMap().size()));
                STimer.pop();
                // Stops after the step that reaches the maximum radius, or once the doc map holds
                // at least the threshold. A maximum above 100 km ends after the 100 km step
                // without reaching it.
                if (categoryRadiusInKM <= distanceRangeArray[i] || context.getDocIdMap().size() >= defaultEnoughResultNum) {
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure is printed and rethrown as a SearchFlowException with SEARCH_ERROR.
            e.printStackTrace();
            throw new SearchFlowException(e, "SEARCH_ERROR");
        }
    }

    private Query getCategoryQueryByRadius(PlaceSearchRequest request, PlaceSearchContext context,
                                           double radiusInKM) throws IOException {
        double searchRadInDegree = DistanceUtils.dist2Degrees(radiusInKM, DistanceUtils.EARTH_MEAN_RADIUS_KM);
        request.setEffectiveRadiusInDegree(searchRadInDegree);
        List<Cell> cellList = GeohashHelper.getPOICircleGeohashCells(request.getSearchLat(), request.getSearchLon(),
                searchRadInDegree, searchRadInDegree / 10.0D, true);

        Collection<String> cellListStr = new ArrayList<>();
        for (Cell cell : cellList) {
            cellListStr.add(cell.getTokenString());
        }
        return getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(context.getExpendedCatIds(), cellListStr, request.getAdmin());

    }

    private Query getCategoryQueryByRadius(PlaceSearchRequest request, PlaceSearchContext context,
                                           double radiusInKM, Filter categoryFilter) throws IOException {
        // Converts km to degrees on the mean earth radius. The request's effective radius is
        // overwritten on each step, so it ends at the last radius searched.
        double searchRadInDegree = DistanceUtils.dist2Degrees(radiusInKM, DistanceUtils.EARTH_MEAN_RADIUS_KM);
        request.setEffectiveRadiusInDegree(searchRadInDegree);
        // Cells cover the circle around the search point, with the precision argument set to a
        // tenth of the radius.
        List<Cell> cellList = GeohashHelper.getPOICircleGeohashCells(request.getSearchLat(), request.getSearchLon(),
                searchRadInDegree, searchRadInDegree / 10.0D, true);

        Collection<String> cellListStr = new ArrayList<>();
        for (Cell cell : cellList) {
            cellListStr.add(cell.getTokenString());
        }
        // Matches every document, then the cached category filter keeps only category hits before
        // the location and admin restriction is applied.
        Query innerQuery = new MatchAllDocsQuery();
        Query filteredQuery = new FilteredQuery(innerQuery, categoryFilter);

        return getSchemaPlaceQueryBuilder().getLocationFilteredQuery(filteredQuery, cellListStr, request.getAdmin());

    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context)
            throws IOException {
        //No use, we use query array directly
        return null;
    }
}
