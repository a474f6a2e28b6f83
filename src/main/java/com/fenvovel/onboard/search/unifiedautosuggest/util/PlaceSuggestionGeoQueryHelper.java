/*
 * Builds the geohash queries for place suggestions around the user's position and stores them in
 * one PlaceSuggestionGeoQuery. The nearby query covers the maximum nearby radius. The tiered list
 * starts with the nearest geohash tier and adds one query per radius configured for the request.
 * The loose query requires the nearby area and boosts places in the 4-character cells around the
 * user. The preferred list holds 4-character, then 3-character cell queries.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.util;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.PlaceSuggestionGeoQuery;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;
import com.fenvovel.onboard.search.places.config.PlaceRadiusConfig;
import com.fenvovel.onboard.search.unifiedautosuggest.config.PlaceSuggestionRadiusConfig;
import com.fenvovel.search.commons.geohash.CommonGeoHashUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

public class PlaceSuggestionGeoQueryHelper {

    /*
     Builds the geohash queries for place search:
     nearby query, tiered queries, loose query and preferred tiered queries.
     */
    public static PlaceSuggestionGeoQuery createPlaceSuggestionGeoQuery(
            SuggestionRequest suggestionRequest, SuggestionContext context) {
        PlaceSuggestionGeoQuery placeGeoQuery = new PlaceSuggestionGeoQuery();
        // This one query object is stored on its own and also reused as the required clause of the
        // loose query.
        Query nearByQuery =PlaceGeoQueryHelper.getGeoHashQuery(suggestionRequest.getUserLat(), suggestionRequest.getUserLon(),  PlaceRadiusConfig.NEARBY_MAX_RADIUS);

        placeGeoQuery.setPlaceNearbyGeoQuery(nearByQuery);

        List<Query> tieredPlaceQueryList = PlaceSuggestionGeoQueryHelper.createTierredGeoQuery(suggestionRequest, suggestionRequest.getUserLocation());
        placeGeoQuery.addTieredPlaceGeoQueryList(tieredPlaceQueryList);

        // 4-char adjacent geohashes, for exact and prefix match.
        List<String> looseGeoHash = CommonGeoHashUtils.getAdjacentGeoHashInclusive(suggestionRequest.getUserLat(),
                                                                                   suggestionRequest.getUserLon(),
                                                                                   4);
        // The loose query and the first preferred tier share this query object.
        Query looseGeoHashQuery = LuceneQueryHelper.createPoiGeohashQuery(looseGeoHash);

        BooleanQuery looseQuery = new BooleanQuery();
        // The SHOULD clause only lifts the scores of places in the adjacent 4-character cells.
        // Matching stays bounded by the nearby radius.
        looseQuery.add(nearByQuery, BooleanClause.Occur.MUST);
        looseQuery.add(looseGeoHashQuery, BooleanClause.Occur.SHOULD);



        placeGeoQuery.setLoosePlaceGeoQuery(looseQuery);


        List<Query> preferredTieredPlaceQueryList = new ArrayList<>();

        preferredTieredPlaceQueryList.add(looseGeoHashQuery);


        // Three-character cells cover a wider area, so the second preferred tier widens the first.
        List<String> geoHashList2 = CommonGeoHashUtils.getAdjacentGeoHashInclusive(suggestionRequest.getUserLat(),
                                                                                   suggestionRequest.getUserLon(),
                                                                                   3); // for exact and prefix match.



        Query nnBoostQuery2 = LuceneQueryHelper.createPoiGeohashQuery(geoHashList2);
        preferredTieredPlaceQueryList.add(nnBoostQuery2);


        placeGeoQuery.setTieredPreferredPlaceGeoQueryList(preferredTieredPlaceQueryList);

        return placeGeoQuery;
    }




    /**
     * use for place searching.
     *
     * @param geoCode used for geo query.
     */
    public static List<Query> createTierredGeoQuery(SuggestionRequest suggestionRequest, GeoCode geoCode) {
        List<Query> geoQueryList = new ArrayList<Query>();
        double []radiusTiers = PlaceSuggestionRadiusConfig.getTierredRadius(suggestionRequest);

        //step 1, nearest geohash tier.
        geoQueryList.add(PlaceGeoQueryHelper.getNearestGeohashQuery(geoCode.getLatitude(), geoCode.getLongitude()));


        // all other tiers.
        for (int index = 0; index < PlaceSuggestionRadiusConfig.getTierredRadius(suggestionRequest).length; index++) {
            Query tierQuery = PlaceGeoQueryHelper.getGeoHashQuery(suggestionRequest.getUserLat(), suggestionRequest.getUserLon(), radiusTiers[index]);

                geoQueryList.add(tierQuery);
        }

        return geoQueryList;
    }

}
