/*
 * Searches for places of the chains held in the context by repeating one chain-ID query over a
 * widening circle around the search point. doExecute walks fixed radii from 1 to 100 km, capped by
 * the request radius, and builds a geohash-filtered query for each through getChainQueryByRadius.
 * It runs each query through the parent's executeSearchQuery with a match type that weakens as the
 * radius grows. It stops once the cap is reached or the context's doc ID map holds at least 100
 * entries.
 */
package com.fenvovel.onboard.search.places.commands;

import com.spatial4j.core.distance.DistanceUtils;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.query.SearchQuery;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.search.Query;
import org.apache.lucene.spatial.prefix.tree.Cell;

/**
 * <code>ChainIdSearchCommand</code> implement search functionality for searching chain. 
 * Search is expanding from 1km, 3km, 5km, 10km, 20km, 50km to 100km, limited by the specified radius,
 * until enough results are found.
 *
 */
public class ChainIdSearchCommand extends PlaceSearchCommand {
    /**
     * Radii in kilometres, tried in order; each index pairs with the same index of matchTypeArray.
     */
    static double[] distanceRangeArray = {1, 3, 5, 10, 20, 50,100};
    static int CHAIN_ENOUGH_RESULT_NUM = 100;
    static int CHAIN_DEFAULT_SEARCH_DISTANCE_IN_KM = 100;
    /**
     * Match type per radius step: the 1 and 3 km steps use CHAIN_BAND1, 5 and 10 km use
     * CHAIN_BAND2, and 20, 50 and 100 km use CHAIN_BAND3; its length must stay equal to that of
     * distanceRangeArray.
     */
    static MatchType[] matchTypeArray = new MatchType[]{MatchType.CHAIN_BAND1, MatchType.CHAIN_BAND1, MatchType.CHAIN_BAND2, MatchType.CHAIN_BAND2, MatchType.CHAIN_BAND3, MatchType.CHAIN_BAND3, MatchType.CHAIN_BAND3};

    public ChainIdSearchCommand() {
        super(MatchType.CATEGORY_BAND1);
    }

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> request,
            ContextWrapper<PlaceSearchContext> contextWrapper,
            ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchContext context = contextWrapper.getContext();
        try {

            // Without a positive request radius the cap is 100 km, the last step, so all seven
            // radii can run.
            double maxRadius = ChainIdSearchCommand.CHAIN_DEFAULT_SEARCH_DISTANCE_IN_KM;
            PlaceSearchRequest placeSearchRequest = request.getRequest();
            if (placeSearchRequest.getRadiusInMeter() != null && placeSearchRequest.getRadiusInMeter() > 0) {
                maxRadius = placeSearchRequest.getRadiusInMeter() / 1000;
            }

            for (int i = 0; i < distanceRangeArray.length; i++) {
                double radius = distanceRangeArray[i];
                // Example: a request radius of 7000 m gives a cap of 7 km; the steps run at 1, 3,
                // 5 and then 7 km instead of 10, and the break test below ends the loop there
                // since 7 <= 10.
                radius = radius < maxRadius ? radius : maxRadius;
                Query query = getChainQueryByRadius(placeSearchRequest, context, radius);
                List<SearchQuery> searchQueries = Arrays.asList(new SearchQuery(query, matchTypeArray[i]));
                executeSearchQuery(searchQueries, request, contextWrapper, responseWrapper);

                // The result count is checked only after each search, so the first radius is
                // searched even if the context already holds 100 docs.
                if (maxRadius <= distanceRangeArray[i] || context.getDocIdMap().size() >= CHAIN_ENOUGH_RESULT_NUM) { // result is enough or reached max radius
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SearchFlowException(e, "SEARCH_ERROR");
        }

    }

    private Query getChainQueryByRadius(PlaceSearchRequest placeSearchRequest, PlaceSearchContext context, double radius) throws IOException {
        // The kilometre radius becomes an angle in degrees on a sphere of the Earth's mean radius,
        // the unit the geohash cell lookup takes; the allowed error is a tenth of that angle.
        final double spatialContextRadius = DistanceUtils.dist2Degrees(radius, DistanceUtils.EARTH_MEAN_RADIUS_KM);
        final double distErr = spatialContextRadius / 10.0;
        List<Cell> cells = GeohashHelper.getPOICircleGeohashCells(placeSearchRequest.getSearchLat(), placeSearchRequest.getSearchLon(), spatialContextRadius,
                distErr, true);
        Collection<String> geohashes = new ArrayList<>();
        for (Cell cell : cells) {
            geohashes.add(cell.getTokenString());
        }
        // The query combines the context's chain IDs with the covering geohash tokens and the
        // request's admin value.
        return getSchemaPlaceQueryBuilder().getChainIdSearchQuery(context.getChainIds(), geohashes,
                placeSearchRequest.getAdmin());
    }


    @Override
    protected List<SearchQuery> buildQuery(PlaceSearchRequest input, PlaceSearchContext context) throws IOException {
        // queries are built per radius in doExecute
        return null;
    }

}
