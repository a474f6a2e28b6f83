/*
 * Converts geohash cells around a location into Lucene terms in one schema field. GeohashHelper
 * supplies the cells in several shapes: the single cell at a point, its neighbours, or every cell
 * covering a circle or a ring whose radius is given in kilometres. Each cell code is run through
 * the query analyzer for the query string, and only the first token becomes a term. Codes that
 * produce no tokens or fail with IOException are skipped after the stack trace is printed. List
 * overloads repeat the single-location work for each location.
 */
package com.fenvovel.lucene.core.builder.term;

import com.spatial4j.core.distance.DistanceUtils;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.analyzers.region.UnifiedAnalyzerHelper;
import com.fenvovel.onboard.commons.utils.GeohashHelper;
import com.fenvovel.unifiedsearch.common.TokenUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.index.Term;
import org.apache.lucene.spatial.prefix.tree.Cell;

/**
 * Build geo-hash term
 */
public class GeoHashTermBuilder extends TermBuilder {
    /**
     * Generate geohash terms
     */
    public static List<Term> buildTerms(AddressSchema field, final GeoCode location, int precision, String queryString) {
        List<Term> results = new ArrayList<Term>();
        // The helper's codes go into a HashSet first, so a code returned twice yields one term.
        // Term order follows set iteration, not the helper's order.
        Set<String> hashcodes = new HashSet<String>();
        hashcodes.addAll(GeohashHelper.getAdjacentGeohashes(location.getLatitude(), location.getLongitude(), precision));
        for (String code : hashcodes) {
            try {
                List<String> fieldTokens = TokenUtility.getTokens(field.getField(), code,
                        UnifiedAnalyzerHelper.getQueryAnalyzer(queryString));
                if (fieldTokens.size() > 0)
                    results.add(new Term(field.getField(), fieldTokens.get(0)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * Gives at most one term: the cell containing the point at the given precision. Any exception,
     * not only IOException, is caught and gives an empty list.
     */
    public static List<Term> buildExactTerms(AddressSchema field, final GeoCode location, int precision, String queryString) {
        List<Term> results = new ArrayList<Term>();
        try {
            String adamHashCode = GeohashHelper.getGeohash(location.getLatitude(), location.getLongitude(), precision);
            List<String> fieldTokens = TokenUtility.getTokens(field.getField(), adamHashCode,
                    UnifiedAnalyzerHelper.getQueryAnalyzer(queryString));
            if (fieldTokens.size() > 0) {
                results.add(new Term(field.getField(), fieldTokens.get(0)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    public static List<Term> buildExactTerms(AddressSchema field, final List<GeoCode> locations, int precision, String queryString) {
        List<Term> results = new ArrayList<Term>();
        for (GeoCode location : locations) {
            // Results are appended per location without deduplication, so two locations in the
            // same cell give the same term twice.
            List<Term> tmpTerms = buildExactTerms(field, location, precision, queryString);
            if (CollectionUtils.isNotEmpty(tmpTerms)) {
                results.addAll(tmpTerms);
            }
        }
        return results;
    }

    public static List<Term> buildAdjacentTerms(AddressSchema field, final GeoCode location, int precision, String queryString) {
        List<Term> results = new ArrayList<Term>();
        Set<String> hashcodes = new HashSet<String>();
        // Uses getAdjacentGeohashesOnly instead of getAdjacentGeohashes; the cells each one
        // returns are decided by GeohashHelper.
        hashcodes.addAll(GeohashHelper.getAdjacentGeohashesOnly(location.getLatitude(), location.getLongitude(), precision));
        for (String code : hashcodes) {
            try {
                List<String> fieldTokens = TokenUtility.getTokens(field.getField(), code,
                        UnifiedAnalyzerHelper.getQueryAnalyzer(queryString));
                if (fieldTokens.size() > 0) {
                    results.add(new Term(field.getField(), fieldTokens.get(0)));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    public static List<Term> buildAdjacentTerms(AddressSchema field, final List<GeoCode> locations, int precision, String queryString) {
        List<Term> results = new ArrayList<Term>();
        for (GeoCode location : locations) {
            // As in the exact-terms list overload, terms from different locations are
            // concatenated, so shared neighbour cells repeat.
            List<Term> tmpTerms = buildAdjacentTerms(field, location, precision, queryString);
            if (CollectionUtils.isNotEmpty(tmpTerms)) {
                results.addAll(tmpTerms);
            }
        }
        return results;
    }

    public static List<Term> buildTerms(AddressSchema field, final GeoCode location, int precision, float distanceKM, String queryString) {
        List<Term> results = new ArrayList<Term>();
        // Every cell that getGeoHasheList reports for a circle of distanceKM around the location
        // becomes at most one term.
        Collection<String> hashcodes = getGeoHasheList(location, distanceKM, precision);
        for (String code : hashcodes) {
            try {
                List<String> fieldTokens = TokenUtility.getTokens(field.getField(), code,
                        UnifiedAnalyzerHelper.getQueryAnalyzer(queryString));
                if (fieldTokens.size() > 0)
                    results.add(new Term(field.getField(), fieldTokens.get(0)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    public static List<Term> buildTerms(AddressSchema field, final List<GeoCode> locations, int precision, float distanceKM, String queryString) {
        List<Term> results = new ArrayList<Term>();
        // Codes from all circles are merged into one set before tokenizing, so overlapping circles
        // yield each shared cell once, unlike the list overloads above.
        Set<String> hashcodes = new HashSet<String>();
        for (GeoCode location : locations) {
            hashcodes.addAll(getGeoHasheList(location, distanceKM, precision));
        }
        for (String code : hashcodes) {
            try {
                List<String> fieldTokens = TokenUtility.getTokens(field.getField(), code,
                        UnifiedAnalyzerHelper.getQueryAnalyzer(queryString));
                if (fieldTokens.size() > 0)
                    results.add(new Term(field.getField(), fieldTokens.get(0)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    public static List<Term> buildTerms(AddressSchema field, final GeoCode location, int precision, float minDistanceKM, float maxDistanceKM, String queryString) {
        List<Term> results = new ArrayList<Term>();
        // A zero minimum means no inner hole, so the plain circle of maxDistanceKM is used.
        if (minDistanceKM == 0) {
            return buildTerms(field, location, precision, maxDistanceKM, queryString);
        }
        // An inverted range returns an empty list rather than throwing.
        if (maxDistanceKM < minDistanceKM) {
            return results;
        }
        Collection<String> minGeoHashes = getGeoHasheList(location, minDistanceKM, precision);
        Collection<String> maxGeoHashes = getGeoHasheList(location, maxDistanceKM, precision);
        // Removing the inner circle's cells leaves the ring. With 1 and 3 km, the cells covering
        // the 1 km circle are dropped from those covering 3 km, so a cell that only partly lies
        // within 1 km is dropped too. This changes the set getGeoHasheList just built, which is a
        // new HashSet on each call.
        maxGeoHashes.removeAll(minGeoHashes);
        for (String code : maxGeoHashes) {
            try {
                List<String> fieldTokens = TokenUtility.getTokens(field.getField(), code,
                        UnifiedAnalyzerHelper.getQueryAnalyzer(queryString));
                if (fieldTokens.size() > 0)
                    results.add(new Term(field.getField(), fieldTokens.get(0)));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * Tokenizes one given geohash code and returns null when no token is produced or analysis
     * throws IOException.
     */
    public static Term buildTerms(AddressSchema field, final String code, String queryString) {
        try {
            List<String> fieldTokens = TokenUtility.getTokens(field.getField(), code,
                    UnifiedAnalyzerHelper.getQueryAnalyzer(queryString));
            if (fieldTokens.size() <= 0)
                return null;
            return new Term(field.getField(), fieldTokens.get(0));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Get the needed geo hashes to cover a specific circle
     *
     * @param location
     * @param geoLength     Geo length, such as 1KM
     * @param precision
     * @return All grid's hashcodes in the circle space
     */
    public static Collection<String> getGeoHasheList(GeoCode location, float geoLength, int precision) {
        Set<String> geoHashes = new HashSet<String>();
        // mean earth radius in kilometers
        double degree = DistanceUtils.dist2Degrees(geoLength, 6371.0087714);
        for (Cell cell : GeohashHelper.getCircleGeohashCells(location.getLatitude(),
                location.getLongitude(), degree, precision)) {
            // Cells are collected as their token strings in a HashSet, so duplicates collapse and
            // order is not kept.
            geoHashes.add(cell.getTokenString());
        }
        return geoHashes;
    }
}
