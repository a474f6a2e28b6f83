/*
 * Builds the Lucene geohash filters and boosts for address suggestions around the user's position.
 * createGeoCodingSuggestionGeoQuery is the entry point. It fills one GeoCodingSuggestionGeoQuery
 * with tiered street queries, a loose street query over the nearby radius, a local query that adds
 * distance boosts to that loose query, and admin queries over 3- and 4-character admin cells.
 * Street geohashes for the nearby radius pass through mergeGeohash, which collapses runs of
 * sibling 4-character cells into (lower, upper) pairs. createStreetMergedGeohashQuery then turns
 * each pair into a term, prefix or range clause.
 */
package com.fenvovel.onboard.search.unifiedautosuggest.util;

import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.lucene.core.builder.query.GeocoderGeoQueryHelper;
import com.fenvovel.lucene.core.schema.AddressSchema;
import com.fenvovel.onboard.commons.utils.LuceneQueryHelper;
import com.fenvovel.onboard.search.autosuggest.datatypes.GeoCodingSuggestionGeoQuery;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionContext;
import com.fenvovel.onboard.search.autosuggest.datatypes.SuggestionRequest;
import com.fenvovel.onboard.search.unifiedautosuggest.config.GeocodingSuggestionRadiusConfig;
import com.fenvovel.search.commons.geohash.CommonGeoHashUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.ConstantScoreQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;

public class GeoCodingSuggestionGeoQueryHelper {
    /**
     * The geohash base-32 alphabet in ascending character order. A character's position is its
     * ordinal in getGeohashIndex, and the first and last entries pad range bounds so that a range
     * takes in every child of its end cells.
     */
    private static final char[] GEOHASH_CODE_ARRAY = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'm', 'n', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'};
    private static final int STREET_GEOHASH_LENGTH = 5;
    /**
     * Admin cells of 3 characters cover a larger area than the 4-character cells used for
     * boosting, so the radius query matches more widely.
     */
    private static final int ADMIN_RADIUS_GEOHASH_LENGTH = 3;
    private static final int ADMIN_BOOST_GEOHASH_LENGTH = 4;

    public static GeoCodingSuggestionGeoQuery createGeoCodingSuggestionGeoQuery(SuggestionRequest request,
                                                                                SuggestionContext context) {
        GeoCodingSuggestionGeoQuery geoCodingSuggestionGeoQuery = new GeoCodingSuggestionGeoQuery();
        geoCodingSuggestionGeoQuery.addTieredAddressGeoQueryList(createTieredGeoQuery(request.getUserLocation()));

        // This constant-score query is the loose query and, as the same object, also the required
        // clause of the local query.
        Query streetGeoQuery = createStreetGeoQuery(GeocoderGeoQueryHelper.getGeohashList(GeocodingSuggestionRadiusConfig.getNearByRadius(),
                                                                                          request.getUserLat(),
                                                                                          request.getUserLon()));

        geoCodingSuggestionGeoQuery.setLooseAddressGeoQuery(streetGeoQuery);

        // As a SHOULD clause next to a MUST clause, the boost only raises scores. Matches stay
        // limited to the nearby radius.
        Query streetBoostQuery = GeocoderGeoQueryHelper.getGeohashBoostQuery(request.getUserLat(), request.getUserLon(), GeocodingSuggestionRadiusConfig.getStreetGeoBoostArray(), AddressSchema.STR_INDEXED_STREET_GEOHASH, true);
        BooleanQuery localAddressQuery = new BooleanQuery();
        localAddressQuery.add(streetGeoQuery, BooleanClause.Occur.MUST);
        localAddressQuery.add(streetBoostQuery, BooleanClause.Occur.SHOULD);
        geoCodingSuggestionGeoQuery.setLocalAddressGeoQuery(localAddressQuery);

        // Builds the same 3-character query as the second tiered admin entry, as a separate
        // instance.
        geoCodingSuggestionGeoQuery.setLocalAdminGeoQuery(getAdminRadiusQuery(request.getUserLocation()));

        geoCodingSuggestionGeoQuery.addTieredAdminGeoQueryList(createTieredAdminGeoQuery(request.getUserLocation()));

        return geoCodingSuggestionGeoQuery;
    }



    /**
     * This method is used to create lucene query for searching  address within specified geocode.
     *
     * @param geoCode used for calculating geohashes.
     */
    public static Query getAdminGeoBoostQuery(GeoCode geoCode) {
        // Takes the 4-character admin cell around the point and its adjacent cells. Every clause
        // is SHOULD and there is no MUST, so matching any one cell is enough.
        List<String> adminGeoHashList = CommonGeoHashUtils.getAdjacentGeoHashInclusive(geoCode.getLatitude(),
                                                                                       geoCode.getLongitude(),
                                                                                       ADMIN_BOOST_GEOHASH_LENGTH);

        BooleanQuery adminGeoHashQuery = new BooleanQuery();
        for (String geoHash : adminGeoHashList) {
            adminGeoHashQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geoHash)),
                                  BooleanClause.Occur.SHOULD);
        }

        return adminGeoHashQuery;
    }


    public static Query getAdminRadiusQuery(GeoCode geoCode) {
        // Same shape as getAdminGeoBoostQuery, but with 3-character cells.
        List<String> adminGeoHashList = CommonGeoHashUtils.getAdjacentGeoHashInclusive(geoCode.getLatitude(),
                                                                                       geoCode.getLongitude(),
                                                                                       ADMIN_RADIUS_GEOHASH_LENGTH);

        BooleanQuery adminGeoHashQuery = new BooleanQuery();
        for (String geoHash : adminGeoHashList) {
            adminGeoHashQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_ADMIN_GEOHASH.getField(), geoHash)),
                                  BooleanClause.Occur.SHOULD);
        }

        return adminGeoHashQuery;
    }


    public static Query getStreetInnerTier(GeoCode userGeoCode) {
        List<String> innerTierGeoHashList = CommonGeoHashUtils.getAdjacentGeoHashInclusive(userGeoCode.getLatitude(),
                                                                                           userGeoCode.getLongitude(),
                                                                                           6);

        // reduce the 6-char neighbours to their distinct 5-char street geohashes.
        List<String> garminGeoHashList = new ArrayList<>();
        // Several 6-character neighbours share one 5-character parent, so the contains check keeps
        // each parent once, in first-seen order. When the user's cell lies inside its parent, all
        // neighbours collapse to that single parent.
        for (String geoHash : innerTierGeoHashList) {
            String prefix = geoHash.substring(0, STREET_GEOHASH_LENGTH);
            if (!garminGeoHashList.contains(prefix)) {
                garminGeoHashList.add(prefix);
            }
        }

        BooleanQuery tieredGeoHashQuery = new BooleanQuery();

        for (String geoHash : garminGeoHashList) {
            // Each entry already has the full street length, so exact term queries are enough.
            tieredGeoHashQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_STREET_GEOHASH.getField(), geoHash)), BooleanClause.Occur.SHOULD);
        }

        return tieredGeoHashQuery;
    }

    /**
     * Build tiered admin queries.
     *
     * @param geoCode
     */
    public static List<Query> createTieredAdminGeoQuery(GeoCode geoCode) {
        // The list runs from narrow to wide: 4-character cells first, then 3-character cells.
        List<Query> tieredAdminQueryList = new ArrayList<>();

        tieredAdminQueryList.add(getAdminGeoBoostQuery(geoCode));

        tieredAdminQueryList.add(getAdminRadiusQuery(geoCode));

        return tieredAdminQueryList;
    }

    /**
     * use for pure address searching.
     *
     * @param geoCode used for geo query.
     */
    public static List<Query> createTieredGeoQuery(GeoCode geoCode) {
        // Holds the inner tier plus one query per configured radius, in config order. With an
        // empty radius array, only the inner tier remains.
        List<Query> geoQueryList = new ArrayList<>();

        //step 1, use inner tier only.
        geoQueryList.add(getStreetInnerTier(geoCode));

        // all other tiers.
        for (int index = 0; index < GeocodingSuggestionRadiusConfig.getTieredRadius().length; index++) {
            List<String> geoHashList = GeocoderGeoQueryHelper.getGeohashList(GeocodingSuggestionRadiusConfig.getTieredRadius()[index],
                                                                             geoCode.getLatitude(),
                                                                             geoCode.getLongitude());

            // Tier queries go straight to the shared helper, without the merging that
            // createStreetGeoQuery applies.
            geoQueryList.add(LuceneQueryHelper.createStreetGeohashQuery(geoHashList));
        }

        return geoQueryList;
    }

    public static Query createStreetGeoQuery(List<String> geoHashList) {
        // Merging cuts the clause count, because a run of sibling 4-character cells becomes one
        // range clause.
        List<String> mergedGeoHashList = mergeGeohash(geoHashList);
        return createStreetMergedGeohashQuery(mergedGeoHashList);
    }

    /**
     * Reads the flat pair list from mergeGeohash: entries i and i+1 are the lower and upper bound
     * of one run, so the list length must be even.
     */
    public static Query createStreetMergedGeohashQuery(List<String> geoHashList) {
        BooleanQuery booleanGeoHashQuery = new BooleanQuery();
        for (int i = 0; i < geoHashList.size(); i += 2) {
            // Equal bounds mean a single cell. A cell of street length is matched exactly. A
            // shorter one matches every street hash that starts with it, e.g. bdpf matches bdpf0
            // through bdpfz.
            if (geoHashList.get(i).equals(geoHashList.get(i + 1))) {
                if (geoHashList.get(i).length() >= STREET_GEOHASH_LENGTH) { // complete geohash, use term query.
                    booleanGeoHashQuery.add(new TermQuery(new Term(AddressSchema.STR_INDEXED_STREET_GEOHASH.getField(), geoHashList.get(i))),
                                            BooleanClause.Occur.SHOULD);
                } else { // prefix query.
                    booleanGeoHashQuery.add(new PrefixQuery(new Term(AddressSchema.STR_INDEXED_STREET_GEOHASH.getField(), geoHashList.get(i))),
                                            BooleanClause.Occur.SHOULD);
                }
            } else {
                // Unequal bounds span a run of siblings. Padding them with the lowest and highest
                // alphabet characters makes the inclusive range cover their children: the pair
                // (bdp9, bdpc) becomes bdp90 to bdpcz, which takes in the children of bdp9, bdpb
                // and bdpc.
                booleanGeoHashQuery.add(TermRangeQuery.newStringRange(AddressSchema.STR_INDEXED_STREET_GEOHASH.getField(),
                                                                      geoHashList.get(i)
                                                                          + GEOHASH_CODE_ARRAY[0], // smallest possible string in the prefix
                                                                      geoHashList.get(i + 1)
                                                                          + GEOHASH_CODE_ARRAY[GEOHASH_CODE_ARRAY.length - 1], // biggest possible string in the prefix
                                                                      true,
                                                                      true),
                                        BooleanClause.Occur.SHOULD);
            }
        }

        // Constant scoring makes the geo filter give every match the same score, so it restricts
        // results without ranking them.
        return new ConstantScoreQuery(booleanGeoHashQuery);
    }

    /**
     * Returns a flat list of (lower, upper) pairs. A 4-character hash is merged with the entry
     * after it only when the two share their first three characters and their last characters are
     * consecutive in the alphabet; an entry that opens no run is paired with itself. Trace: [bdp9,
     * bdpb, bdpc, bdpf] gives [bdp9, bdpc, bdpf, bdpf], because b and c follow 9 in turn, but d
     * and e lie between c and f.
     */
    public static List<String> mergeGeohash(List<String> rawGeoHashes) {
        List<String> mergedGeoHashList = new ArrayList<String>();
        for (int index = 0; index < rawGeoHashes.size(); index++) {
            String geoHashLower = rawGeoHashes.get(index);
            mergedGeoHashList.add(geoHashLower); // lower bound of the pair.
            // A hash that is not 4 characters long, or the final entry, closes its own pair at
            // once.
            if (geoHashLower.length() != 4 || (index + 1) == rawGeoHashes.size()) {
                mergedGeoHashList.add(geoHashLower);
            } else {
                // Extends the run while the next entry continues it. index advances for each
                // absorbed entry so the outer loop skips it.
                while (index + 1 < rawGeoHashes.size()) {
                    String nextGeoHash = rawGeoHashes.get(index + 1);
                    if (nextGeoHash.length() != 4 || // no more full length geohash.
                        !geoHashLower.substring(0, 3).equals(nextGeoHash.substring(0, 3))) { // no more consequent geohashes.
                        mergedGeoHashList.add(geoHashLower);
                        break;
                    } else { // consequent geohash.
                        int geohashLowerTailIndex = getGeohashIndex(geoHashLower.charAt(geoHashLower.length() - 1));
                        int nextGeohashTailIndex = getGeohashIndex(nextGeoHash.charAt(nextGeoHash.length() - 1));

                        if (nextGeohashTailIndex == geohashLowerTailIndex + 1) {
                            geoHashLower = nextGeoHash;
                            // When the absorbed entry is the last one, the pair must be closed
                            // here: advancing index would end the loop with no upper bound
                            // written.
                            if (index + 1 == rawGeoHashes.size() - 1) {
                                mergedGeoHashList.add(geoHashLower);
                                break;
                            } else {
                                index++;
                            }
                        } else { // changed the lower geohash with non-consequent neighborhood. sample: [bdp9,bdpb]->....[bdph],[bdpj],then the next geohash.
                            mergedGeoHashList.add(geoHashLower);
                            break;
                        }
                    }
                }
            }

        }

        return mergedGeoHashList;
    }

    /**
     * Linear search for the ordinal. Characters outside the alphabet, such as uppercase letters or
     * a, i, l and o, give -1.
     */
    public static int getGeohashIndex(char c) {
        for (int index = 0; index < GEOHASH_CODE_ARRAY.length; index++) {
            if (c == GEOHASH_CODE_ARRAY[index]) {
                return index;
            }
        }

        return -1;
    }
}
