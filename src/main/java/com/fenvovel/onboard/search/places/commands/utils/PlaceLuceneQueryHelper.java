/*
 * Wraps the shared cached importance and category filters from PlaceQueryCacheHelper in
 * constant-score queries, so a match adds a fixed score instead of a term-frequency score. The
 * national landmark query combines several of these filters.
 */
package com.fenvovel.onboard.search.places.commands.utils;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.Query;

/**
 * Helper class for making lucene score query
 */
public class PlaceLuceneQueryHelper
{
    public static Query getParentPlaceQuery()
    {
        return new ConstantScoreQuery(PlaceQueryCacheHelper.PARENT_CACHE_FILTER);
    }

    public static Query getPopularCategoryPlaceQuery()
    {
        return new ConstantScoreQuery(PlaceQueryCacheHelper.POPULAR_CATEGORY_CACHE_FILTER);
    }

    public static Query getNationalLandmarkQuery()
    {
        BooleanQuery nlQuery = new BooleanQuery();
        nlQuery.add(new ConstantScoreQuery(PlaceQueryCacheHelper.NATIONAL_LANDMARK_CACHE_FILTER), BooleanClause.Occur.SHOULD);
        nlQuery.add(new ConstantScoreQuery(PlaceQueryCacheHelper.AIRPORT_CACHE_FILTER), BooleanClause.Occur.SHOULD);
        BooleanQuery retVal = new BooleanQuery();
        // A document must be a national landmark or an airport; being a parent place is optional
        // and only raises its score.
        retVal.add(nlQuery, BooleanClause.Occur.MUST);
        retVal.add(new ConstantScoreQuery(PlaceQueryCacheHelper.PARENT_CACHE_FILTER), BooleanClause.Occur.SHOULD);
        return retVal;
    }
    
    public static Query getPreferredNationalLandmarkQuery()
    {
        return new ConstantScoreQuery(PlaceQueryCacheHelper.NATIONAL_LANDMARK_CACHE_FILTER);
    }

    /**
     * Create query to find the important landmark poi
     *
     * @return important landmark query
     */
    public static Query getLandmarkQuery()
    {
        return new ConstantScoreQuery(PlaceQueryCacheHelper.LANDMARK_CACHE_FILTER);
    }

    public static Query getAirportQuery()
    {
        return new ConstantScoreQuery(PlaceQueryCacheHelper.AIRPORT_CACHE_FILTER);
    }
}
