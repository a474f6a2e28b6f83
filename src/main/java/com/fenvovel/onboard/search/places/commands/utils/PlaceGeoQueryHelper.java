package com.fenvovel.onboard.search.places.commands.utils;

import com.spatial4j.core.distance.DistanceUtils;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.onboard.commons.utils.GeohashUtil;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.search.commons.geohash.CommonGeoHashUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.spatial.prefix.tree.Cell;

/**
 * Helper class for lucene query for geo search
 */
public class PlaceGeoQueryHelper
{
    /**
     * For the use of boosting documents in current location comparing to other location.
     * 
     * @param lat
     *            current location latitude
     * @param lon
     *            current location longitude
     * @return lucene query
     */
    public static Query getNearestGeohashQuery(double lat, double lon)
    {
        BooleanQuery ret = new BooleanQuery();
        // The level is capped at 6, or lower if the POI geohash max level is lower.
        int maxLevel = Math.min(GeohashUtil.getPoiGeohashMaxLevel(), 6);
        String curLocGeoHash = CommonGeoHashUtils.getGeoHash(lat, lon, maxLevel);
        // The current cell is also part of the adjacent-inclusive list added next. A document in
        // that cell therefore matches both SHOULD clauses and scores above one found only in a
        // neighbouring cell.
        ret.add(LuceneQueryHelper.createPoiGeohashQuery(Arrays.asList(curLocGeoHash)), BooleanClause.Occur.SHOULD);
        ret.add(LuceneQueryHelper.createPoiGeohashQuery(CommonGeoHashUtils.getAdjacentGeoHashInclusive(lat, lon,
                maxLevel)), BooleanClause.Occur.SHOULD);
        return ret;
    }

    /**
     * For geohash boosting
     *
     * @param lat the latitude of current location
     * @param lon the longitude of current location
     * @param distanceArray the distance geohash buckets
     * @param useNearestQuery need to use near current location query or not
     * @return lucene query
     */
    public static Query getGeohashBoostQuery(double lat, double lon, double[] distanceArray, boolean useNearestQuery)
    {
        // Coord is disabled, so matching only some buckets does not scale the score down. Each
        // bucket is its own SHOULD clause, and the score adds up over the buckets a document
        // matches.
        BooleanQuery result = new BooleanQuery(true);
        if (useNearestQuery)
        {
            result.add(getNearestGeohashQuery(lat, lon), BooleanClause.Occur.SHOULD);
        }
        for (int i = 0; i < distanceArray.length; i++)
        {
            result.add(LuceneQueryHelper.createPoiGeohashQuery(getGeohashList(distanceArray[i], lat, lon)),
                    BooleanClause.Occur.SHOULD);
        }

        return result;
    }

    public static Query getSmartGeoHashQuery(double lat, double lon, double radius, double maxRadius,
            double[] defaultGeoHashLevel)
    {
        return getSmartGeoHashQuery(lat, lon, radius, maxRadius, defaultGeoHashLevel, true);
    }

    /**
     * Smart geo hash query
     *
     * @param lat the latitude of current location
     * @param lon the longitude of current location
     * @param radius the radius we applied to search or filter
     * @param maxRadius the max distance geohash
     * @param defaultGeoHashLevel the distance geohash buckets
     * @param useNearestQuery need to use near current location query or not
     * @return lucene query
     */
    public static Query getSmartGeoHashQuery(double lat, double lon, double radius, double maxRadius,
            double[] defaultGeoHashLevel, boolean useNearestQuery)
    {
        // Whether coord is disabled follows FeatureManager.isStrictLanguage().
        BooleanQuery booleanQ = new BooleanQuery(FeatureManager.isStrictLanguage());
        if (useNearestQuery)
        {
            booleanQ.add(getNearestGeohashQuery(lat, lon), BooleanClause.Occur.SHOULD);
        }
        // Buckets must be in ascending order and the array must not be empty. If the largest
        // bucket is below maxRadius, maxRadius is appended so the loop can still reach it, e.g.
        // {5, 10, 20} with maxRadius 50 becomes {5, 10, 20, 50}.
        if (defaultGeoHashLevel[defaultGeoHashLevel.length - 1] < maxRadius)
        {
            double[] array = new double[defaultGeoHashLevel.length + 1];
            System.arraycopy(defaultGeoHashLevel, 0, array, 0, defaultGeoHashLevel.length);
            array[defaultGeoHashLevel.length] = maxRadius;
            defaultGeoHashLevel = array;
        }
        for (int h = 0; h < defaultGeoHashLevel.length; h++)
        {
            double tmpRad = defaultGeoHashLevel[h];
            // Buckets smaller than the requested radius add no clause.
            if (tmpRad < radius)
            {
                continue;
            }

            // Example: radius 8, buckets {5, 10, 20} and maxRadius 15 give clauses for 10 and 15.
            // 5 is skipped, and 20 is clamped to 15 and ends the loop. If radius exceeds every
            // bucket, no distance clause is added.
            if (maxRadius <= tmpRad)
            {
                tmpRad = maxRadius;
            }
            booleanQ.add(LuceneQueryHelper.createPoiGeohashQuery(getGeohashList(tmpRad, lat, lon)),
                    BooleanClause.Occur.SHOULD);

            if (maxRadius <= tmpRad)
            {
                break;
            }
        }

        return booleanQ;
    }

    /**
     * Build the geohash level 4 of location adjacent for matching use with poi documents of geohash level 4.
     *
     * @param geoCode the location
     * @return lucene query
     */
    public static Query getAdminGeoBoostQuery(GeoCode geoCode)
    {
        // These are the level-4 cell of the location and its neighbours, matched against the
        // indexed admin geohash field rather than the POI geohash.
        List<String> geoHashes = CommonGeoHashUtils.getAdjacentGeoHashInclusive(geoCode.getLatitude(),
                geoCode.getLongitude(), 4);
        BooleanQuery booleanQuery = new BooleanQuery();
        for (String geohash : geoHashes)
        {
            TermQuery geoQuery = new TermQuery(
                    new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geohash));
            booleanQuery.add(geoQuery, BooleanClause.Occur.SHOULD);
        }
        return booleanQuery;
    }

    /**
     * Build Geohash query with center point list and radius (filter logic : any)
     *
     * @param geoCodes
     *            The center points
     * @param radius
     *            distance in km
     *
     * @return The query, or null if no center point is given
     */
    public static Query getGeoHashQuery(List<GeoCode> geoCodes, double radius)
    {
        if (CollectionUtils.isEmpty(geoCodes))
        {
            return null;
        }
        // A set, so cells shared by nearby centers are queried only once.
        Set<String> geoHashes = new HashSet<String>();
        for (GeoCode entry : geoCodes)
        {
            geoHashes.addAll(getGeohashList(radius, entry.getLatitude(), entry.getLongitude()));
        }
        return LuceneQueryHelper.createPoiGeohashQuery(geoHashes);
    }

    /**
     * Build Geohash query with center point
     *
     * @param lat
     *            latitude value
     * @param lon
     *            longitude value
     * @param radius
     *            distance in km
     * @return The query
     */
    public static Query getGeoHashQuery(double lat, double lon, double radius)
    {
        return LuceneQueryHelper.createPoiGeohashQuery(getGeohashList(radius, lat, lon));
    }

    /**
     * Build Geohash filter query with center point
     *
     * @param lat
     *            latitude value
     * @param lon
     *            longitude value
     * @param radius
     *            distance in km
     * @return The query
     */
    public static Query getGeoHashFilterQuery(double lat, double lon, double radius)
    {
        return LuceneQueryHelper.createPoiGeohashFilterQuery(getGeohashList(radius, lat, lon));
    }

    /**
     * Get the geo hash list
     *
     * @param radius
     *            distance in km
     * @param lat
     *            latitude value
     * @param lon
     *            longitude value
     * @return The geo hash list
     */
    public static List<String> getGeohashList(double radius, double lat, double lon)
    {
        // Converts km to degrees on the mean earth radius, e.g. 10 km is about 0.09 degrees.
        double radiusInDegree = DistanceUtils.dist2Degrees(radius, DistanceUtils.EARTH_MEAN_RADIUS_KM);
        List<Cell> cellList = GeohashHelper.getPOICircleGeohashCells(lat, lon, radiusInDegree, radiusInDegree / 20, true);
        List<String> geoHashes = new ArrayList<String>();
        for (Cell cell : cellList)
        {
            geoHashes.add(cell.getTokenString());
        }
        // Only lists longer than 30 cells are simplified.
        if (geoHashes.size() > 30)
        {
            geoHashes = simplifyGeohash(geoHashes);
        }
        return geoHashes;
    }

    /**
     * Introduce this API to merge geohashes, if specified criteria matches
     * e.g. combine [geohash5]0, 1, 2, .., n to geohash4
     * Uses a threshold of 25: if 25 or more sibling geohashes appear consecutively, they are simplified.
     *
     * @param geohashes: list of geohash in lexicographic order
     * @return the simplified geohash list
     */
    public static List<String> simplifyGeohash(List<String> geohashes)
    {
        return simplifyGeohash(geohashes, 25);
    }

    /**
     * Input must be sorted so that siblings sit next to each other. A run is a sequence of
     * consecutive hashes of equal length that differ only in their last character. A run spanning
     * indices start..end holds end - start + 1 hashes and is replaced by its parent once end -
     * start reaches threshold.
     */
    public static List<String> simplifyGeohash(List<String> geohashes, int threshold)
    {
        try
        {
            int start = -1;
            int end = 0;
            List<String> result = new ArrayList<String>();

            // The loop stops one short of the end because each element is compared with the next
            // one.
            for (int i = 0; i < geohashes.size() - 1; ++i)
            {
                // Level-4 hashes are copied as they are and never merged.
                if (geohashes.get(i).length() == 4)
                {
                    result.add(geohashes.get(i));
                    continue;
                }
                if (geohashes.get(i + 1).length() == geohashes.get(i).length() && geohashes.get(i + 1)
                        .startsWith(geohashes.get(i).substring(0, geohashes.get(i).length() - 1)))
                {
                    if (start == -1)
                    {
                        start = i;
                    }

                    end = i + 1;
                }
                else
                {
                    if (end - start >= threshold)
                    {
                        // simplify current range to its parent geohash
                        result.add(geohashes.get(i).substring(0, geohashes.get(i).length() - 1));
                    }
                    else
                    {
                        // unable to simplify, and insert current range to results
                        if (start != -1)
                        {
                            // last range exists, append
                            for (int j = start; j <= i; j++)
                            {
                                result.add(geohashes.get(j));
                            }
                        }
                        else
                        {
                            // last range doesn't exist
                            result.add(geohashes.get(i));
                        }
                    }
                    start = -1;
                    end = -1;
                }
            }

            // A run still open at the end is copied without simplification; otherwise only the
            // last element is left to add.
            if (start != -1)
            {
                for (int i = start; i < geohashes.size(); ++i)
                {
                    result.add(geohashes.get(i));
                }
            }
            else
            {
                result.add(geohashes.get(geohashes.size() - 1));
            }
            return result;
        }
        catch (Exception e)
        {
            // Any exception returns the input unchanged. For example, an empty list fails at
            // get(size - 1), and an empty hash fails at substring.
            return geohashes;
        }
    }

    /**
     * Create a OR query for the current country in the context info and the allowed countries.
     *
     * @param contextInfo  contextInfo
     * @param allowedCountries allowed countries
     * @return Lucene query
     */
    public static Query getCurrentCountryGeoQuery(LocationContext contextInfo, Collection<ACCountry> allowedCountries)
    {
        // With no context country and no allowed countries, the query has no clauses.
        BooleanQuery ret = new BooleanQuery();
        ACCountry currentCountry = null;
        if (contextInfo != null && contextInfo.getAcCountry() != null)
        {
            currentCountry = contextInfo.getAcCountry();
            Term countryTerm = new Term("COUNTRY", currentCountry.getIso3Name().toUpperCase(Locale.ROOT));
            ret.add(new TermQuery(countryTerm), BooleanClause.Occur.SHOULD);
        }
        if (CollectionUtils.isNotEmpty(allowedCountries))
        {
            for (ACCountry country : allowedCountries)
            {
                // Skips the current country so its term is not added twice.
                if (currentCountry != null && country.equals(currentCountry))
                {
                    continue;
                }
                Term countryTerm = new Term("COUNTRY", country.getIso3Name().toUpperCase(Locale.ROOT));
                ret.add(new TermQuery(countryTerm), BooleanClause.Occur.SHOULD);
            }
        }
        return ret;
    }
}
