/*
 * Maps search signals onto the Precision, Importance and Distance levels through one shared,
 * eagerly built instance. The constructor fills three lookup tables once and nothing writes them
 * afterwards, so the rate methods only read them. Place match types and address type names go
 * through table lookups with fallbacks, distances through fixed thresholds, and address types
 * through a single TOP_CITY check.
 */
package com.fenvovel.onboard.search.onebox.aggregation;

import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.search.address.datatype.AddressType;
import com.fenvovel.onboard.search.address.score.Score;

import java.util.HashMap;
import java.util.Map;

public class RatingHelper {
    /**
     * Match types absent here, and null, fall back to Fuzzy in ratePlacePrecision.
     */
    private Map<MatchType, Precision> placePrecisionMap = new HashMap<MatchType, Precision>();
    /**
     * Holds only the MostImportant types; every other non-null match type rates NotImportant.
     */
    private Map<MatchType, Importance> placeImportanceMap = new HashMap<MatchType, Importance>();
    /**
     * Keyed by address type name strings; a name not listed here rates Exact in
     * rateAddressPrecision.
     */
    private Map<String, Precision> addressPrecisionMap = new HashMap<String, Precision>();

    /**
     * Minimum item score for a Medium address match to keep Medium; 0.9 itself passes because the
     * check is strictly less than.
     */
    static final double ADDRESS_GOOD_MATCH_SCORE = 0.9;
    static final double ADDRESS_BAD_MATCH_SCORE = 0.6;

    /**
     * Created when the class initializes, so the tables are filled before getInstance can return
     * it.
     */
    private static RatingHelper instance = new RatingHelper();

    public static RatingHelper getInstance() {
        return instance;
    }

    /**
     * The three tables are independent, so the fill order does not matter.
     */
    private RatingHelper() {
        initPlacePrecisionMap();
        initAddressPrecisionMap();
        initPlaceImportanceMap();
    }

    private void initPlaceImportanceMap() {
        placeImportanceMap.put(MatchType.AIRPORT_WORDGRAM, Importance.MostImportant);
        placeImportanceMap.put(MatchType.LANDMARK_WORDGRAM, Importance.MostImportant);
        placeImportanceMap.put(MatchType.BRANDTAG_FUZZY, Importance.MostImportant);
        placeImportanceMap.put(MatchType.AIRPORT, Importance.MostImportant);
        placeImportanceMap.put(MatchType.LANDMARK, Importance.MostImportant);
        placeImportanceMap.put(MatchType.BRANDTAG, Importance.MostImportant);
        placeImportanceMap.put(MatchType.EXACT_POPULAR, Importance.MostImportant);
    }

    private void initAddressPrecisionMap() {
        addressPrecisionMap.put("ADDRESS_EXACT", Precision.Exact);
        addressPrecisionMap.put("ADDRESS_BODY_EXACT", Precision.Exact);
        addressPrecisionMap.put("ADDRESS_PART_EXACT", Precision.Exact);
        addressPrecisionMap.put("ADDRESS_IN_STATE", Precision.Exact);
        addressPrecisionMap.put("ADDRESS_NEARBY_CITY", Precision.Medium);
        addressPrecisionMap.put("ADDRESS_NEARBY_ZIP", Precision.Medium);
        addressPrecisionMap.put("ADDRESS_NEARBY_ANCHORPOINT", Precision.Medium);
        addressPrecisionMap.put("ADDRESS_PREFIX", Precision.Fuzzy);
        addressPrecisionMap.put("ADDRESS_FUZZY", Precision.Fuzzy);
    }

    private void initPlacePrecisionMap() {
        placePrecisionMap.put(MatchType.PARTIAL, Precision.Fuzzy);
        placePrecisionMap.put(MatchType.METAPHONE, Precision.Fuzzy);
        placePrecisionMap.put(MatchType.FUZZY, Precision.Fuzzy);

        placePrecisionMap.put(MatchType.WORDGRAM, Precision.Medium);
        placePrecisionMap.put(MatchType.AIRPORT_WORDGRAM, Precision.Medium);
        placePrecisionMap.put(MatchType.LANDMARK_WORDGRAM, Precision.Medium);
        placePrecisionMap.put(MatchType.BRANDTAG_FUZZY, Precision.Medium);
        placePrecisionMap.put(MatchType.WORD_GRAM_POPULAR, Precision.Medium);

        placePrecisionMap.put(MatchType.AIRPORT, Precision.Exact);
        placePrecisionMap.put(MatchType.LANDMARK, Precision.Exact);
        placePrecisionMap.put(MatchType.BRANDTAG, Precision.Exact);
        placePrecisionMap.put(MatchType.EXACT, Precision.Exact);
        placePrecisionMap.put(MatchType.EXACT_POPULAR, Precision.Exact);

        placePrecisionMap.put(MatchType.CHAIN_BAND1, Precision.Exact);
        placePrecisionMap.put(MatchType.CHAIN_BAND2, Precision.Exact);
        placePrecisionMap.put(MatchType.CHAIN_BAND3, Precision.Exact);

        placePrecisionMap.put(MatchType.CATEGORY_BAND1, Precision.Exact);
        placePrecisionMap.put(MatchType.CATEGORY_BAND2, Precision.Exact);
        placePrecisionMap.put(MatchType.CATEGORY_BAND3, Precision.Exact);
    }

    public Distance rateDistance(double distance) {
        // Both thresholds are exclusive: 7999 gives Nearby, 8000 and 80000 give Medium, 80001
        // gives FarAway; MediumNear and Farthest are never produced here.
        return distance < 8000 ? Distance.Nearby : distance > 80000 ? Distance.FarAway : Distance.Medium;
    }

    public Precision ratePlacePrecision(MatchType matchType) {
        // A null match type also reaches the fallback, because HashMap.get(null) returns null when
        // no null key was put.
        Precision precision = placePrecisionMap.get(matchType);
        if (precision == null) {
            return Precision.Fuzzy;
        }
        return precision;
    }

    /**
     * Exact and Fuzzy table entries return directly without reading score; Medium survives only
     * when every score item reaches 0.9, so items 0.95 and 0.85 give Fuzzy. A name missing from
     * the table, or null, rates Exact.
     */
    public Precision rateAddressPrecision(String typeName, Score score) {
        Precision precision = addressPrecisionMap.get(typeName);
        if (Precision.Exact.equals(precision)) {
            return Precision.Exact;
        } else if (Precision.Fuzzy.equals(precision)) {
            return Precision.Fuzzy;
        } else if (Precision.Medium.equals(precision)) {
            if (allGoodMatch(score)) {
                return precision;
            } else {
                return Precision.Fuzzy;
            }
        } else {
            return Precision.Exact;
        }
    }

    /**
     * Returns true for an empty item list, so Medium is then kept.
     */
    private boolean allGoodMatch(Score score) {
        for (Score scoreItem : score.getAllScoreItem()) {
            if (scoreItem.getFloatScore() < ADDRESS_GOOD_MATCH_SCORE) {
                return false;
            }
        }
        return true;
    }

    public Importance ratePlaceImportance(MatchType matchType) {
        // Null rates NoResult, while a known but unlisted type rates NotImportant, which keeps the
        // two cases apart.
        if (matchType == null) {
            return Importance.NoResult;
        }
        Importance importance = placeImportanceMap.get(matchType);
        if (importance == null) {
            importance = Importance.NotImportant;
        }
        return importance;
    }

    public Importance rateAddressImportance(AddressType addressType) {
        if (addressType == null) {
            return Importance.NoResult;
        }
        // Only TOP_CITY is ranked above NotImportant.
        if (AddressType.TOP_CITY.equals(addressType)) {
            return Importance.MostImportant;
        }
        return Importance.NotImportant;
    }
}
