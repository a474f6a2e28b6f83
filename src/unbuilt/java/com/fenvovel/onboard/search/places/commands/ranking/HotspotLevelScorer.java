package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;

import java.util.Set;

/**
 *
 * Calculate boost score of POIs.
 *
 * <li> The hotspot level of a POI determines the boost score that this POI will get.</li>
 *
 */
public class HotspotLevelScorer extends CoseScorer {

    // Confidence boost of a brand tag.
    static final double BRAND_TAG_CONFIDENCE_BOOST = Region.is(Region.CN) ? 0.3d : 0.01d;

    static final double LOWEST_SCORE = 1d;

    static final double BRAND_TAG_BOOST_MAX_DISTANCE_MILE = 20d;

    static final double HOTSPOT_ID_MATCH_EXACT_BOOST = 1.8d;

    static final double HOTSPOT_NAME_MATCH_EXACT_BOOST = 1.3d;

    static final double HOTSPOT_ID_MATCH_FUZZY_BOOST = 1.5d;

    static final double HOTSPOT_NAME_MATCH_FUZZY_BOOST = 1.2d;

    // for policy POPULAR_CATEGORY, boost depends on the distance from the search center

    static final double POPULAR_POI_CATEGORY_BOOST_NEAR = 1.0d;

    static final double POPULAR_POI_CATEGORY_BOOST_FAR = 0.3d;

    // the distance within which a POI is NEAR the search center (unit: meter)

    static final double POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD = 20d * 1609d;

    // the distance from search center up to which the POPULAR_CATEGORY boost decreases from
    // POPULAR_POI_CATEGORY_BOOST_NEAR to POPULAR_POI_CATEGORY_BOOST_FAR

    static final double POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD_FAR = 50d * 1609d;

    // the distance from search center beyond which the POPULAR_CATEGORY boost goes to 0

    static final double POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD_TOO_FAR = 100d * 1609d;

    /* Hotspot level levels:
     * Level 1: POI that shouldn't get any boost.
     * Level 2: Landmark, airport, etc. with confidence 1.
     * Level 3: Large landmark, state capital (Atlanta), etc. with confidence <= 1.
     * Level 4: POI is a major airport in China.
     * Level 5 -  NATIONAL, POI is national capital (preferred even if not closest surface form).
     */
    static final double HOTSPOT_LEVEL_NATIONAL_IMPORTANT = 5.0d;

    static final double BRAND_TAG_WEIGHT = 5d;

    static final double METERS_IN_ONE_MILE = 1609d;

    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }

    @Override
    public double score(POI poi, String query, String region) {
        // A POI with boosts disabled gets a flat 1 and skips every other rule.
        if (poi.disableBoost()) {
            return LOWEST_SCORE;
        }
        // Example: an exact landmark match with NATIONAL importance, within 20 miles and tagged
        // POPULARCATEGORY, scores 5 + 1.0 plus source and priority boosts.
        return this.getConfidenceScoreByProducer(poi) + this.getImportanceScore(poi);
    }

    /**
     * Match-type checks come before the top-brand check. A top-brand landmark therefore gets its
     * hotspot level, not 1.05.
     */
    private double getConfidenceScoreByProducer(POI poi) {
        if (MatchType.LANDMARK.equals(poi.getMatchType()) || MatchType.AIRPORT.equals(poi.getMatchType())) {
            return getHotspotLevel(poi.getImportances());
        }
        // Example: the default level 2 becomes 1.2, and NATIONAL becomes 3.0.
        if (MatchType.FUZZY.equals(poi.getMatchType())) {
            // As fuzzy match is much worse than exact match and less populated POI's
            // could have a high confidence so let's downgrade it.
            return 0.6d * getHotspotLevel(poi.getImportances());
        }
        if (MatchType.LANDMARK_WORDGRAM.equals(poi.getMatchType()) || MatchType.AIRPORT_WORDGRAM
                .equals(poi.getMatchType())) {
            if (Region.is(Region.CN)) {
                return 0.5d * getHotspotLevel(poi.getImportances());
            } else {
                // Outside China wordgram matches get a fixed confidence.
                return 2.0d;
            }
        }
        // Top brands near the search center get a small boost.
        if (isTopBrand(poi) && poi.getDistance4Ranking() < POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD) {
            return 1.05d;
        }
        return 1.0d;
    }

    private boolean isTopBrand(POI poi) {
        if (poi.getImportances() != null) {
            PoiImportance[] pImportances = poi.getImportances();
            for (PoiImportance pImp : pImportances) {
                if (pImp == PoiImportance.TOPBRAND) {
                    return true;
                }
            }
        }
        return false;
    }

    private double getHotspotLevel(PoiImportance[] poiImportances) {
        // The level is 2 when importances are null or none apply. NATIONAL returns 5 at once.
        // STATE and, in China, AIRPORT overwrite each other, so the later entry wins: [AIRPORT,
        // STATE] gives 3.
        double hotspotLevel = 2.0d;
        if (poiImportances != null) {
            for (PoiImportance pImp : poiImportances) {
                if (PoiImportance.NATIONAL.equals(pImp)) {
                    return HOTSPOT_LEVEL_NATIONAL_IMPORTANT;
                }
                if (PoiImportance.STATE.equals(pImp)) {
                    hotspotLevel = 3.0d;
                }
                if (Region.is(Region.CN) && pImp == PoiImportance.AIRPORT) {
                    hotspotLevel = 4.0d;
                }
            }
        }
        return hotspotLevel;
    }

    /**
     * get Importance Score
     *
     * @param poi POI data structure
     *
     * @return category boost + POI source boost + POI priority boost
     */
    private double getImportanceScore(POI poi) {
        return getPoiBoostByPoiCategory(poi.getDistance4Ranking(), poi.getImportances()) + getPoiSourceBoost(poi.getVendorCode()) + getPoiPriorityBoost(poi.getPriority());
    }

    /**
     * Boost for POIs of a popular category, depending on the distance from the search center
     *
     * @param dist distance in meters
     *
     * @param poiImportances POI importance array
     *
     * @return boost
     */
    private static double getPoiBoostByPoiCategory(float dist, PoiImportance[] poiImportances) {
        // The boost is 1.0 within 20 miles. It falls linearly to 0.3 at 50 miles, stays 0.3 up to
        // 100 miles, and is 0 beyond that or without POPULARCATEGORY.
        if (poiImportances != null) {
            for (PoiImportance pImp : poiImportances) {
                if (pImp == PoiImportance.POPULARCATEGORY) {
                    if (dist < HotspotLevelScorer.POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD) {
                        return HotspotLevelScorer.POPULAR_POI_CATEGORY_BOOST_NEAR;
                    } else if (dist < HotspotLevelScorer.POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD_FAR) {
                        // Example: at 35 miles, 0.3 + 0.7 * (15/30) = 0.65.
                        return HotspotLevelScorer.POPULAR_POI_CATEGORY_BOOST_FAR + 0.7d *
                                ((HotspotLevelScorer.POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD_FAR - dist) /
                                (HotspotLevelScorer.POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD_FAR -
                                        HotspotLevelScorer.POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD));
                    } else if (dist < HotspotLevelScorer.POPULAR_POI_CATEGORY_DISTANCE_THRESHOLD_TOO_FAR) {
                        return HotspotLevelScorer.POPULAR_POI_CATEGORY_BOOST_FAR;
                    }
                }
            }
        }
        return 0.0d;
    }

    /**
     * POI boost for selected data sources
     *
     * @param loadingCodes source set
     *
     * @return boost
     */
    private static double getPoiSourceBoost(Set<String> loadingCodes) {
        // Any one of the three codes gives 0.5, and a null set gives 0.
        if (loadingCodes != null && (loadingCodes.contains("NOCO") || loadingCodes.contains("NOLP") || loadingCodes.contains("NOFT"))) {
            return 0.5d;
        }
        return 0.0d;
    }

    /**
     * POI priority boost for special cases
     *
     * @param priority priority
     *
     * @return boost
     */
    private static double getPoiPriorityBoost(int priority) {
        // Priorities not listed get no boost.
        switch (priority) {
            case 2:
                return 0.6d;
            case 5:
                return 0.2d;
            case 6:
                return 0.5d;
            case 9:
                return 0.1d;
            case 10:
                return 0.4d;
            case 12:
                return 0.3d;
            case 13:
                return 0.2d;
            case 14:
                return 0.1d;
            default:
                return 0.0d;
        }
    }
}
