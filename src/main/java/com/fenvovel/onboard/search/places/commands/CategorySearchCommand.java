/*
 * Runs a category search that widens the radius around the search point through fixed steps from 1
 * to 100 km, issuing one geohash-restricted query per step. It stops when the context's doc map
 * holds enough documents or the radius cap is reached. The category filter is built once and
 * cached, then combined with each step's location cells. Each step tags its hits with the match
 * band at the same index in matchTypeArray. The cap comes from the adaptive-radius config for the
 * expanded category ids, and a positive request radius overrides it.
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

public class CategorySearchCommand extends PlaceSearchCommand
{

    /**
     * Radius steps in km; each index pairs with matchTypeArray, so both arrays must keep the same
     * length of seven.
     */
    static double  distanceRangeArray[]         = { 1, 2, 5, 10, 20, 50, 100 };
    /**
     * Minimum document count to stop widening in non-cloud mode; the cloud value is below.
     */
    static int     DEFAUTL_CAT_ENOUGH_RESULT_NUM_EMBEDDED = 80;

    static int     DEFAUTL_CAT_ENOUGH_RESULT_NUM_CLOUD = 200;

    public CategorySearchCommand()
    {
        // Default match type given to the parent; each radius step supplies its own band instead.
        super(MatchType.CATEGORY_BAND1);
    }

    /**
     * 1 and 2 km map to BAND1, 5 and 10 km to BAND2, and 20, 50 and 100 km to BAND3.
     */
    static MatchType matchTypeArray[] = new MatchType[] // 
                                        { //
    MatchType.CATEGORY_BAND1, //
            MatchType.CATEGORY_BAND1, //
            MatchType.CATEGORY_BAND2, //
            MatchType.CATEGORY_BAND2, //
            MatchType.CATEGORY_BAND3, //
            MatchType.CATEGORY_BAND3, //
            MatchType.CATEGORY_BAND3 //
    };//

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException
    {
        PlaceSearchContext context = contextWrapper.getContext();

        try
        {
            // A negative value means no configured cap, so the search falls back to 80 km.
            double maxSearchRadiusKMByCategory = AdaptiveRadiusConfig.getInstance().getMaxSecondRadiusInKM(context.getExpendedCatIds());
            if(maxSearchRadiusKMByCategory < 0)
            {
                maxSearchRadiusKMByCategory = 80.0;
            }
            PlaceSearchRequest request = requestWrapper.getRequest();
            int numberNeeded = DEFAUTL_CAT_ENOUGH_RESULT_NUM_EMBEDDED;
            if (requestWrapper.getRequest().getSearchMode() == SearchMode.Cloud)
            {
                numberNeeded = DEFAUTL_CAT_ENOUGH_RESULT_NUM_CLOUD;
            }

            // The target is at least the requested result count: a cloud request for 300 raises
            // the target from 200 to 300.
            if (request.getNumber() > numberNeeded)
            {
                numberNeeded = request.getNumber();
            }

            // A positive request radius replaces the category cap; for example, 3500 m becomes 3.5
            // km.
            if(request.getRadiusInMeter() != null && request.getRadiusInMeter() > 0)
            {
                maxSearchRadiusKMByCategory = request.getRadiusInMeter() / 1000.0;
            }

            Query categoryQuery = getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(context.getExpendedCatIds());
            // The caching wrapper lets every radius step reuse the category match set instead of
            // re-running the category query.
            Filter filter = new CachingWrapperFilter(new QueryWrapperFilter(categoryQuery));
            // widen the radius step by step until enough documents are found
            for (int i = 0; i < distanceRangeArray.length; i++)
            {
                double radius = distanceRangeArray[i];
                // Clamps the step to the cap: with a 3.5 km cap the steps are 1, 2 and then 3.5
                // km.
                if(maxSearchRadiusKMByCategory <= radius)
                {
                    radius = maxSearchRadiusKMByCategory;
                }
                // Each push must be paired with the pop below so timer sections stay nested.
                STimer.push("cat-search-radius-" + radius);
                SearchQuery sq = new SearchQuery(getCategoryQueryByRadius(request, context, radius, filter),
                        matchTypeArray[i]);
                STimer.verbose("query", sq.getQuery().toString());
                // The count check below reads the context's doc map, so it relies on this call
                // recording hits there.
                executeSearchQuery(Arrays.asList(sq),requestWrapper, contextWrapper, responseWrapper);
                STimer.verbose("docs", String.valueOf(context.getDocMap().size()));
                STimer.pop();

                // Stops after the step that reached the cap, even with too few documents: with the
                // 80 km default, the 100 km step is searched at 80 km and the loop ends. A cap
                // above 100 km ends after the 100 km step.
                if(maxSearchRadiusKMByCategory <= distanceRangeArray[i])
                {
                    break;
                }

                // Stops widening once enough documents are collected.
                if (context.getDocMap().size() >= numberNeeded) break;
            }
        }
        catch (Exception e)
        {
            // Every failure, including an IOException while building queries, is printed and
            // rethrown as a SEARCH_ERROR flow exception.
            e.printStackTrace();
            throw new SearchFlowException(e , "SEARCH_ERROR");
        }
    }

    /**
     * Variant that puts the category ids straight into the location query instead of a cached
     * filter; the radius conversion and side effect match the filter variant.
     */
    private Query getCategoryQueryByRadius(PlaceSearchRequest request, PlaceSearchContext context, double radius) throws IOException
    {
        // Converts km to degrees of arc on the mean earth radius; 1 km is about 0.009 degrees.
        double deltaDegree = DistanceUtils.dist2Degrees(radius, DistanceUtils.EARTH_MEAN_RADIUS_KM);
        // Side effect: the request keeps the radius of the most recent step.
        request.setEffectiveRadiusInDegree(deltaDegree);
        // Geohash cells covering the circle, with a tenth of the radius passed as the finer
        // distance argument.
        List<Cell> cells = GeohashHelper.getPOICircleGeohashCells(request.getSearchLat(), request.getSearchLon(), deltaDegree, deltaDegree / 10.0, true);
        Collection<String> geoHashCellList = new ArrayList<String>();
        for (Cell cell : cells)
        {
            geoHashCellList.add(cell.getTokenString());
        }
        return getSchemaPlaceQueryBuilder().getCategoryIdSearchQuery(context.getExpendedCatIds(), geoHashCellList, request.getAdmin());
    }

    /**
     * Version used by doExecute: every document passing the cached category filter, restricted to
     * the geohash cells and the request's admin.
     */
    private Query getCategoryQueryByRadius(PlaceSearchRequest request, PlaceSearchContext context, double radius, Filter filter) throws IOException
    {
        double deltaDegree = DistanceUtils.dist2Degrees(radius, DistanceUtils.EARTH_MEAN_RADIUS_KM);
        request.setEffectiveRadiusInDegree(deltaDegree);
        List<Cell> cells = GeohashHelper.getPOICircleGeohashCells(request.getSearchLat(), request.getSearchLon(), deltaDegree, deltaDegree / 10.0, true);
        Collection<String> geoHashCellList = new ArrayList<String>();
        for (Cell cell : cells)
        {
            geoHashCellList.add(cell.getTokenString());
        }
        Query baseQuery = new FilteredQuery(new org.apache.lucene.search.MatchAllDocsQuery(), filter);
        return getSchemaPlaceQueryBuilder().getLocationFilteredQuery(baseQuery, geoHashCellList, request.getAdmin());
    }

    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest request, PlaceSearchContext context) throws IOException
    {
        // Returns null, and doExecute builds its own queries without calling it.
        return null;  // queries are built per radius in doExecute
    }


}
