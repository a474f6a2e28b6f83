/*
 * Builds geohash-based Lucene queries around points. The prefix-term variants hand each point to
 * GeocoderGeoQueryHelper.getSmartGeoHashQuery with a fixed starting radius and radius ladder; for
 * a list of points, they OR the per-point queries. The term, exact and adjacent variants OR one
 * TermQuery for each term that the matching GeoHashTermBuilder method produces. No state is kept
 * between calls.
 */
package com.fenvovel.lucene.core.builder.query;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.lucene.core.builder.query.exception.QueryBuildFaildException;
import com.fenvovel.lucene.core.builder.term.GeoHashTermBuilder;
import com.fenvovel.lucene.core.schema.AddressSchema;

import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * geohash query builder
 */
public class GeoHashQueryBuilder extends QueryBuilder {
    private static final int GEOHASH_LENGTH_FIVE = 5;
    private static final float GEOHASH_BOOST_RADIUS = 1.5f;

    /**
     * Passed as the minimum distance, so ladder rungs below 10 are skipped. Distances are in
     * kilometres, the unit that getGeohashList converts from.
     */
    private static final double INIT_RADIUS = 10;
    /**
     * The radius ladder. With disThreshold 30, the query gets rings of 10, 20 and 30: the 50 rung
     * is clamped to 30 and the loop stops. With disThreshold 80, the helper appends 80, giving
     * rings of 10, 20, 50 and 80.
     */
    private static final double[] DISTANCERANGEARRAY = { 10, 20, 50 };

    /**
     * smart geohash builder with scope level
     * 
     * @param schema
     * @param point
     * @param level
     * @param disThreshold
     * @return
     * @throws QueryBuildFaildException
     */
    public static Query buildPrefixTermQuery( AddressSchema schema,
            GeoCode point, int level, float disThreshold, String actionMerge )
            throws QueryBuildFaildException {
        return GeocoderGeoQueryHelper.getSmartGeoHashQuery(
                point.getLatitude(), point.getLongitude(), INIT_RADIUS,
                disThreshold, DISTANCERANGEARRAY, schema );
    }

    /**
     * smart geohash builder with scope level
     * 
     * @param schema
     * @param points
     * @param level
     * @param disThreshold
     * @return
     * @throws QueryBuildFaildException
     */
    public static Query buildPrefixTermQuery( AddressSchema schema,
            List<GeoCode> points, int level, float disThreshold, String actionMerge )
            throws QueryBuildFaildException {
        // An empty points list gives an empty BooleanQuery. Otherwise a document matches if it
        // matches any point's query.
        BooleanQuery bq = new BooleanQuery();
        for( GeoCode point : points ) {
            bq.add(
                    buildPrefixTermQuery( schema, point, level, disThreshold,
                            actionMerge ), BooleanClause.Occur.SHOULD );
        }
        return bq;
    }

    /**
     * geohash term query
     * 
     * @param schema
     * @param point
     * @param level
     * @param minDistance
     * @param maxDistance
     * @param scatter
     * @return
     */
    public static Query buildTermQuery( AddressSchema schema, GeoCode point,
            int level, float minDistance, float maxDistance, String scatter ) {
        BooleanQuery query = new BooleanQuery();
        // Every term from GeoHashTermBuilder.buildTerms becomes an optional clause, so matching
        // any one term is enough.
        for( Term term : GeoHashTermBuilder.buildTerms( schema, point,
                level, minDistance, maxDistance, scatter ) ) {
            query.add( new TermQuery( term ), BooleanClause.Occur.SHOULD );
        }
        return query;
    }

    public static Query buildExactTermQuery( AddressSchema schema,
            GeoCode point, int level, String scatter ) {
        BooleanQuery query = new BooleanQuery();
        // Same OR-of-terms pattern, fed by buildExactTerms.
        for( Term term : GeoHashTermBuilder.buildExactTerms( schema, point,
                level, scatter ) ) {
            query.add( new TermQuery( term ), BooleanClause.Occur.SHOULD );
        }
        return query;
    }

    public static Query buildAdjacentTermQuery( AddressSchema schema,
            GeoCode point, int level, String scatter ) {
        BooleanQuery query = new BooleanQuery();
        // Same pattern again, fed by buildAdjacentTerms.
        for( Term term : GeoHashTermBuilder.buildAdjacentTerms( schema, point,
                level, scatter ) ) {
            query.add( new TermQuery( term ), BooleanClause.Occur.SHOULD );
        }

        return query;
    }

}
