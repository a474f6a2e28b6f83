/*
 * Answers whether any POI of a given category lies near a point or inside a set of geohash cells.
 * Each check builds an exact-match query on the CATEGORY_ID field from the category id and wraps
 * it in a cached geohash filter. It then asks the POI searcher for at least one hit across index
 * areas picked for the same location or cells. Name-based overloads first resolve the name to
 * categories by alias, and return true as soon as one of those categories matches. An IOException,
 * or a missing query or filter, yields false rather than an error.
 */
package com.fenvovel.onboard.search.places.utils;

import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.datatypes.GeoPoint;
import com.fenvovel.onboard.search.address.helper.IndexAreaConfigHelper;
import com.fenvovel.onboard.search.places.commands.utils.PlaceGeoQueryHelper;
import com.fenvovel.onboard.search.places.commands.utils.PlaceQueryCacheHelper;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;

public class CategoryUtils {
    private CategoryUtils() {

    }

    /**
     * get geohash filter query
     */
    private static Filter getGeohashFilterQuery(GeoPoint location, double distance) {
        // The geohash cells cover the given radius around the point; hasCategoryNearby passes the
        // same location and distance to the index-area lookup, so the filter and the searched
        // areas describe one region.
        List<String> hashList = PlaceGeoQueryHelper
                .getGeohashList(distance, location.getLat(), location.getLon());
        return PlaceQueryCacheHelper.getGeohashLocationCacheFilter(hashList);
    }

    /**
     * get geohash filter query
     */
    private static Filter getGeohashFilterQuyer(List<String> hashList) {
        return PlaceQueryCacheHelper.getGeohashLocationCacheFilter(hashList);
    }

    /**
     * Category nearby or not
     */
    public static boolean hasCategoryNearby(Category category, GeoCode location, int distance_in_km) {
        // Converts the GeoCode to a GeoPoint and widens the int radius to double, then delegates
        // to the GeoPoint overload, so both take the same path.
        return hasCategoryNearby(category, new GeoPoint(location.getLatitude(), location.getLongitude()), distance_in_km);
    }

    /**
     * Category nearby or not
     */
    public static boolean hasCategoryNearby(Category category, GeoPoint location, double distance_in_km) {
        try {
            // The token list holds just the id as a string, so a category with id 7001 gives the
            // single token "7001" for the exact match.
            List<String> tokens = getCategoryIdStrList(category);
            Query query = SchemaPlaceQueryBuilder.getInstance().getExactMatchQuery(tokens, "CATEGORY_ID");

            // Index areas are chosen from the same location and radius as the geohash filter
            // below, so the hit test only searches areas that can hold matching cells.
            List<IndexArea> indexAreaNames = IndexAreaConfigHelper.getStaticIndexAreas(location, distance_in_km);
            Filter filterQuery = getGeohashFilterQuery(location, distance_in_km);
            // Both parts are required; if either the category query or the geohash filter comes
            // back null, no search runs and the method falls through to false.
            if (query != null && filterQuery != null) {
                Query newQuery = new FilteredQuery(query, filterQuery);
                return SearcherFactory.getPoiSearcher().hasHit(indexAreaNames, newQuery);
            }
        } catch (IOException e) {

        }
        return false;
    }

    /**
     * Category nearby or not
     */
    public static boolean hasCategoryNearby(String category, GeoPoint location, double distance_in_km) {
        // getCategoryByName returns null when its alias search throws, so null and an empty result
        // both end here as false.
        Collection<Category> categoryList = CategoryUtils.getCategoryByName(category);
        if (CollectionUtils.isEmpty(categoryList)) {
            return false;
        }
        // Stops at the first category with a hit; the order of the alias results only affects how
        // many searches run, not the answer.
        for (Category matchingCategory : categoryList) {
            if (hasCategoryNearby(matchingCategory, location, distance_in_km)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Category in grids or not
     */
    public static boolean hasCategoryInGrids(String category, List<String> hashList) {
        // Same name resolution as hasCategoryNearby, but each candidate is checked against
        // explicit geohash cells instead of a radius.
        Collection<Category> categoryList = CategoryUtils.getCategoryByName(category);
        if (CollectionUtils.isEmpty(categoryList)) {
            return false;
        }
        for (Category matchingCategory : categoryList) {
            if (hasCategoryInGrids(matchingCategory, hashList)) {
                return true;
            }
        }
        return false;
    }

    public static Collection<Category> getCategoryByName(String category) {
        Collection<Category> ret = null;
        try {
            // Any exception from the alias search is swallowed, leaving ret null; callers must
            // treat null like an empty collection.
            ret = SearcherFactory.getCategorySearcher().getCategoryByAliasTerm(category);
        } catch (Exception e) {
        }
        return ret;
    }

    public static Query getCategoryQuery(Category category) {
        Query query = null;
        List<String> tokens = getCategoryIdStrList(category);
        try {
            // The query stays null if building it throws IOException, which the grid and nearby
            // checks treat as no match.
            query = SchemaPlaceQueryBuilder.getInstance().getExactMatchQuery(tokens, "CATEGORY_ID");
        } catch (IOException e) {

        }
        return query;
    }

    /**
     * Category in grids or not
     */
    public static boolean hasCategoryInGrids(Category category, List<String> hashList) {
        try {
            // getCategoryQuery handles its own IOException and returns null, which the null check
            // below turns into false.
            Query query = getCategoryQuery(category);
            // Index areas are derived from the given geohash list itself rather than from a point
            // and radius.
            List<IndexArea> indexAreas = IndexAreaConfigHelper.getStaticIndexAreasByGeohashes(hashList);

            Filter filterQuery = getGeohashFilterQuyer(hashList);
            if (query != null && filterQuery != null) {
                Query newQuery = new FilteredQuery(query, filterQuery);
                return SearcherFactory.getPoiSearcher().hasHit(indexAreas, newQuery);
            }
        } catch (IOException e) {
        }
        return false;
    }

    public static List<String> getCategoryIdStrList(Category category) {
        // The category must be non-null, because its id is read directly.
        return getCategoryIdStrList(category.getCategoryId());
    }

    public static List<String> getCategoryIdStrList(int categoryId) {
        // Always returns a new mutable list with exactly one element, the decimal string of the
        // id.
        List<String> tokens = new ArrayList<>();
        tokens.add(String.valueOf(categoryId));
        return tokens;
    }
}
