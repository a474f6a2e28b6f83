/*
 * Builds Lucene geohash queries that find documents near a latitude and longitude. getGeohashList
 * turns a radius in kilometres into the geohash cells covering that circle, and collapses long
 * lists through simplifyGeohash. The smart, boost and admin builders call it once per radius in an
 * ascending ladder and OR the resulting clauses. The smart builder always adds the nearest-cell
 * query from getNearestGeohashQuery, and the boost builder adds it on request. Because the rings
 * are nested, a document near the centre can match several clauses. All methods are static and
 * share no state.
 */
package com.fenvovel.lucene.core.builder.query;

import com.spatial4j.core.distance.DistanceUtils;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.GeohashUtil;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.search.commons.geohash.CommonGeoHashUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.spatial.prefix.tree.Cell;

/**
 * query builder for geohash term
 */
public class GeocoderGeoQueryHelper {

    /**
     * Get nearest point Geohash Query
     * 
     * @param lat
     * @param lon
     * @return
     */
    public static Query getNearestGeohashQuery( double lat, double lon ) {
        BooleanQuery booleanQuery = new BooleanQuery();
        // ORs two clauses at the geocoder's maximum geohash level: the point's own cell, and the
        // cell set that getAdjacentGeoHashInclusive returns around it.
        String hash = CommonGeoHashUtils.getGeoHash( lat, lon,
                GeohashUtil.getGeocoderGeohashMaxLevel() );

        // Wrapped in a one-element list because the street geohash helper takes a list.
        List<String> nearbyHash = Arrays.asList( hash );
        booleanQuery.add( LuceneQueryHelper
                .createStreetGeohashQuery( nearbyHash ),
                BooleanClause.Occur.SHOULD );

        booleanQuery.add( LuceneQueryHelper.createStreetGeohashQuery(
                CommonGeoHashUtils.getAdjacentGeoHashInclusive( lat, lon,
                        GeohashUtil.getGeocoderGeohashMaxLevel() ) ),
                BooleanClause.Occur.SHOULD );

        return booleanQuery;
    }

    /**
     * Get nearest point query plus geohash queries for growing radii up to maxDistance
     * 
     * @param lat
     * @param lon
     * @param minDistance
     * @param maxDistance
     * @param distanceRangeArray
     * @param schema
     * @return
     */
    public static Query getSmartGeoHashQuery( double lat, double lon,
            double minDistance, double maxDistance,
            double[] distanceRangeArray, AddressSchema schema ) {
        BooleanQuery booleanQuery = new BooleanQuery();

        Query isNearestQuery = getNearestGeohashQuery( lat, lon );

        booleanQuery.add( isNearestQuery, BooleanClause.Occur.SHOULD );

        // Appends maxDistance when the top rung is below it, so the ladder reaches maxDistance.
        // For example, {10, 20, 50} with 80 becomes {10, 20, 50, 80}. Only the local reference
        // changes, so the caller's array is untouched. The array must be non-empty and ascending,
        // since only its last element is checked and the loop stops at the first rung that reaches
        // maxDistance.
        if( distanceRangeArray[distanceRangeArray.length - 1] < maxDistance ) {
            double[] newDistanceRangeArray = new double[distanceRangeArray.length + 1];
            System.arraycopy( distanceRangeArray, 0, newDistanceRangeArray, 0,
                    distanceRangeArray.length );
            newDistanceRangeArray[distanceRangeArray.length] = maxDistance;
            distanceRangeArray = newDistanceRangeArray;
        }

        for( int i = 0; i < distanceRangeArray.length; i++ ) {
            double curRadius = distanceRangeArray[i];
            // Rungs below minDistance add nothing; with minDistance 15, the 10 rung is skipped.
            if( curRadius < minDistance ) {
                continue;
            }
            // Clamps the first rung at or beyond maxDistance to maxDistance, so 50 becomes 30 when
            // maxDistance is 30. The later check then ends the loop, so no larger ring is added.
            if( maxDistance <= curRadius ) {
                curRadius = maxDistance;
            }
            List<String> geohashList = getGeohashList( curRadius, lat, lon );
            // The street geohash schema has its own helper; any other schema gets a geohash query
            // on the schema's field name.
            if( schema.equals( AddressSchema.STR_INDEXED_STREET_GEOHASH ) ) {
                booleanQuery
                        .add( LuceneQueryHelper
                                .createStreetGeohashQuery( geohashList ),
                                BooleanClause.Occur.SHOULD );
            } else {
                booleanQuery
                        .add( LuceneQueryHelper.createGeohashQuery(
                                geohashList, schema.getField() ),
                                BooleanClause.Occur.SHOULD );
            }
            if( maxDistance <= curRadius ) {
                break;
            }
        }

        return booleanQuery;
    }

    /**
     * Get geohash boost query for each radius, optionally with the nearest point query
     * 
     * @param lat
     * @param lon
     * @param distanceRangeArray
     * @param schema
     * @param ifNearest
     * @return
     */
    public static Query getGeohashBoostQuery( double lat, double lon,
            double[] distanceRangeArray, AddressSchema schema, boolean ifNearest ) {
        // The true argument disables coord scoring, so a score is not scaled by the share of
        // clauses matched. Unlike the smart query, every rung is used at its own radius, with no
        // minimum, no clamping and no added maxDistance rung.
        BooleanQuery booleanQuery = new BooleanQuery( true );
        if( ifNearest ) {
            Query isNearestQuery = getNearestGeohashQuery( lat, lon );
            booleanQuery.add( isNearestQuery, BooleanClause.Occur.SHOULD );
        }

        for( int i = 0; i < distanceRangeArray.length; i++ ) {
            double curRadius = distanceRangeArray[i];
            List<String> geohashList = getGeohashList( curRadius, lat, lon );
            if( schema.equals( AddressSchema.STR_INDEXED_STREET_GEOHASH ) ) {
                booleanQuery
                        .add( LuceneQueryHelper
                                .createStreetGeohashQuery( geohashList ),
                                BooleanClause.Occur.SHOULD );
            } else {
                booleanQuery
                        .add( LuceneQueryHelper.createGeohashQuery(
                                geohashList, schema.getField() ),
                                BooleanClause.Occur.SHOULD );

            }
        }

        return booleanQuery;
    }

    public static Query getAdminSmartGeoHashQuery( double lat, double lon,
            double minDistance, double maxDistance, double[] distanceRangeArray ) {
        BooleanQuery booleanQuery = new BooleanQuery();

        // Same ladder handling as getSmartGeoHashQuery, but with no nearest-cell clause, and each
        // ring is built by the admin geohash helper.
        if( distanceRangeArray[distanceRangeArray.length - 1] < maxDistance ) {
            double[] newDistanceRangeArray = new double[distanceRangeArray.length + 1];
            System.arraycopy( distanceRangeArray, 0, newDistanceRangeArray, 0,
                    distanceRangeArray.length );
            newDistanceRangeArray[distanceRangeArray.length] = maxDistance;
            distanceRangeArray = newDistanceRangeArray;
        }

        for( int i = 0; i < distanceRangeArray.length; i++ ) {
            double curRadius = distanceRangeArray[i];
            if( curRadius < minDistance ) {
                continue;
            }
            if( maxDistance <= curRadius ) {
                curRadius = maxDistance;
            }
            List<String> geohashList = getGeohashList( curRadius, lat, lon );
            booleanQuery
                    .add( LuceneQueryHelper.createAdminGeohashQuery( geohashList ),
                            BooleanClause.Occur.SHOULD );

            if( maxDistance <= curRadius ) {
                break;
            }
        }
        return booleanQuery;
    }

    public static Query getAdminGeoBoostQuery( GeoCode location ) {
        // Takes the inclusive adjacent geohashes at level 4 and ORs one exact term per hash on the
        // admin geohash field.
        List<String> nearbyHash = CommonGeoHashUtils
                .getAdjacentGeoHashInclusive( location.getLatitude(),
                        location.getLongitude(), 4 );

        BooleanQuery booleanQuery = new BooleanQuery();
        for( String hash : nearbyHash ) {
            Term term = new Term( AddressSchema.STR_INDEXED_ADMIN_GEOHASH
                    .getField(), hash );
            Query tempQuery = new TermQuery( term );
            booleanQuery.add( tempQuery, BooleanClause.Occur.SHOULD );
        }
        return booleanQuery;
    }

    /**
     * get the list of geohash
     * 
     * @param curRadius
     * @param lat
     * @param lng
     * @return
     */
    public static List<String> getGeohashList( double curRadius, double lat,
            double lng ) {
        // Converts kilometres to degrees of arc on the Earth's mean radius, so the input must be
        // in kilometres; 10 km becomes about 0.0899 degrees.
        curRadius = DistanceUtils.dist2Degrees( curRadius,
                DistanceUtils.EARTH_MEAN_RADIUS_KM );
        // One twentieth of the radius in degrees, about 0.0045 for 10 km, is passed as
        // GeohashHelper's threshold argument.
        double geoQueryThreshold = curRadius / 20.0;
        List<Cell> cellList = GeohashHelper.getGeocoderCircleGeohashCells( lat,
                lng, curRadius, geoQueryThreshold, true );
        List<String> geohashList = new ArrayList<String>();

        for( Cell cell : cellList ) {
            geohashList.add( cell.getTokenString() );
        }
        // Lists of 30 cells or fewer are returned as collected; only longer lists are simplified.
        if( geohashList.size() > 30 ) {
            geohashList = simplifyGeohash( geohashList );
        }
        return geohashList;
    }

    /**
     * Walks the list in order and replaces long runs of sibling cells with their shared prefix,
     * building a new list. Two neighbouring entries are siblings when they have equal length and
     * the second starts with the first minus its last character.
     */
    private static List<String> simplifyGeohash( List<String> geohashList ) {
        try {
            List<String> finalList = new ArrayList<String>();
            int startIndex = -1;
            int endIndex = 0;
            for( int i = 0; i < geohashList.size() - 1; i++ ) {
                boolean isSimilar = false;
                // Four-character hashes are copied as they are and never join a run.
                if( geohashList.get( i ).length() == 4 ) {
                    finalList.add( geohashList.get( i ) );
                    continue;
                } else if( geohashList.get( i + 1 ).length() == geohashList
                        .get( i ).length() ) {
                    String subGeohash = geohashList.get( i ).substring( 0,
                            geohashList.get( i ).length() - 1 );
                    if( geohashList.get( i + 1 ).startsWith( subGeohash ) ) {
                        isSimilar = true;
                        if( startIndex == -1 ) {
                            startIndex = i;
                        }
                        endIndex = i + 1;
                    }
                }
                if( !isSimilar ) {
                    // A run closes at entry i, which is its last member. If the run spans 25 steps
                    // or more, such as startIndex 3 to endIndex 28 (26 entries), it becomes entry
                    // i minus its last character. A shorter run is copied whole, and an entry
                    // outside any run is copied alone.
                    if( endIndex - startIndex >= 25 ) {
                        finalList.add( geohashList.get( i ).substring( 0,
                                geohashList.get( i ).length() - 1 ) );
                    } else {
                        if( startIndex != -1 ) {
                            for( int j = startIndex; j <= i; j++ ) {
                                finalList.add( geohashList.get( j ) );
                            }
                        } else {
                            finalList.add( geohashList.get( i ) );
                        }
                    }
                    startIndex = -1;
                    endIndex = -1;
                }
            }
            // The loop stops before the last entry, so that entry is handled here. A run still
            // open at the end is copied in full and never collapsed; otherwise the last entry is
            // added alone.
            if( startIndex != -1 ) {
                for( int i = startIndex; i < geohashList.size(); i++ ) {
                    finalList.add( geohashList.get( i ) );
                }
            } else {
                finalList.add( geohashList.get( geohashList.size() - 1 ) );
            }
            return finalList;
        } catch( Exception e ) {
            // Any exception, such as one raised by an empty input list or an empty hash, returns
            // the input list unchanged.
            return geohashList;
        }
    }

}
