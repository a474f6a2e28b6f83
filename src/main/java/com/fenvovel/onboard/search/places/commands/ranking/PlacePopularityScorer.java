/*
 * Scores a place for ranking as the sum of two adjustments: a penalty for a low existence score
 * and a place-rank adjustment. The rank part uses the highest value mapped from the POI's
 * importances. Only when that is zero does it fall back to getRange, which compares the POI's
 * place rank against per-category boost and penalize thresholds. Those thresholds are loaded once,
 * at class initialisation, from a semicolon-separated resource file. The constructor collects the
 * request's category ids plus the context's expanded ones, and these query categories, when
 * present, decide which thresholds apply instead of the POI's own categories.
 */
package com.fenvovel.onboard.search.places.commands.ranking;

import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.LineIterator;
import org.apache.commons.lang.StringUtils;

public class PlacePopularityScorer extends CoseScorer {
    
    /**
     * Existence scores below 0.3 add the -10 penalty, and scores up to 0.4 also add (score - 0.4 -
     * 0.1), so below 0.3 both adjustments stack.
     */
    private static double MIN_EXISTENCE_SCORE = 0.4;
    private static double TO_PENALITY_EXISTENCE_SCORE = 0.3;
    private static double EXISTENCE_PENALTY = -10.0;
    private static double GOOD_EXISTENCE_SCORE = 0.8;
    /**
     * Importance-to-rank values filled in the static block; importances missing from the map
     * contribute nothing.
     */
    private static Map<PoiImportance, Double> PLACERANK_IMPORTANCE_MAP = new HashMap<PoiImportance, Double>();
    private Set<Integer> queryCatIds = new HashSet<Integer>();
    /**
     * Fallback thresholds from the DEFAULT line of the resource; they stay 0.0 if the file or that
     * line is absent, so any non-negative place rank then reaches the boost branch.
     */
    private static double DEFAULT_BOOST;
    private static double DEFAULT_PENALIZE;
    /**
     * Category id to a pair of {boost threshold, penalize threshold}.
     */
    private static Map<Integer, double[]> CATEGORY_BOOST_PENALIZE = new HashMap<Integer, double[]>();
    
    static {
        PLACERANK_IMPORTANCE_MAP.put(PoiImportance.NATIONAL, 0.3);
        PLACERANK_IMPORTANCE_MAP.put(PoiImportance.STATE, 0.2);
        PLACERANK_IMPORTANCE_MAP.put(PoiImportance.CITY, 0.15);
        // Runs after the importance map is filled; an exception during loading is only printed,
        // leaving whatever entries were read before it.
        initializePlaceRankConfig();
    }
    
    private static void initializePlaceRankConfig() {
        LineIterator li = null;
        try {
            InputStream is = SearchResourceLoader.getResourceAsStream("misc/place_rank/place_rank_threshold.txt");
            // A missing resource is not an error: the category map stays empty and both defaults
            // stay 0.0.
            if (is == null) {
                return;
            }
            li = new LineIterator(new InputStreamReader(is));
            while (li.hasNext()) {
                String line = li.nextLine();
                if (line != null && !line.trim().startsWith("#")) {
                    // StringUtils.split treats adjacent separators as one and drops empty tokens,
                    // so a valid line reads ids;boost;penalize, e.g. 12,34;0.7;0.2 maps categories
                    // 12 and 34 to {0.7, 0.2}.
                    String[] parts = StringUtils.split(line, ';');
                    if (parts.length != 3) {
                        System.out.println("Faile to load place rank threshold:" + line);
                        continue;
                    }
                    String catIdsStr = parts[0];
                    String boostStr = parts[1];
                    String penalizeStr = parts[2];
                    // A DEFAULT line sets the fallback thresholds; a later DEFAULT line overwrites
                    // an earlier one.
                    if (StringUtils.equals("DEFAULT", catIdsStr)) {
                        DEFAULT_BOOST = Double.parseDouble(boostStr);
                        DEFAULT_PENALIZE = Double.parseDouble(penalizeStr);
                    } else {
                        String[] catIdsArray = StringUtils.split(catIdsStr, ',');
                        for (String catIdStr : catIdsArray) {
                            // A category already seen keeps its first thresholds; the later line
                            // is only reported.
                            if (CATEGORY_BOOST_PENALIZE.containsKey(Integer.parseInt(catIdStr))) {
                                System.out.println("Duplicate place rank threshold:" + line);
                            } else {
                                double[] values = new double[2];
                                values[0] = Double.parseDouble(boostStr);
                                values[1] = Double.parseDouble(penalizeStr);
                                CATEGORY_BOOST_PENALIZE.put(Integer.parseInt(catIdStr), values);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            LineIterator.closeQuietly(li);
        }
    }
    
    /**
     * Both sources may be empty, in which case getRange uses the POI's own categories instead.
     */
    public PlacePopularityScorer(PlaceSearchRequest request, PlaceSearchContext context) {
        if (CollectionUtils.isNotEmpty(request.getCatIds())) {
            queryCatIds.addAll(request.getCatIds());
        }
        
        if (CollectionUtils.isNotEmpty(context.getExpendedCatIds())) {
            queryCatIds.addAll(context.getExpendedCatIds());
        }
    }
    
    @Override
    public String getName() {
        return this.getClass().getSimpleName();
    }
    
    /**
     * Classifies the POI's place rank as Boost, Penalize or Middle, but only for factual or
     * newberry queries and non-negative ranks; anything else is Middle. Every considered category
     * with thresholds is checked, and Boost wins in any order: with A {0.4, 0.1} and B {0.9, 0.6},
     * a rank of 0.5 boosts on A and would penalize on B, yet penalize keeps an earlier Boost and
     * boost overrides a Penalize.
     */
    public PlaceRankRange getRange(POI poi) {
        PlaceRankRange range = null;
        if (QueryIdentifierHelper.isFactual() || QueryIdentifierHelper.isNewberry()) {
            if (poi.getPlaceRank() >= 0) {
                // Query categories, when present, decide the thresholds and the POI's own
                // categories are ignored.
                if (queryCatIds != null && queryCatIds.size() > 0) {
                    boolean hasMatchCat = false;
                    for (Integer catId : queryCatIds) {
                        if (CATEGORY_BOOST_PENALIZE.containsKey(catId)) {
                            hasMatchCat = true;
                            double[] values = CATEGORY_BOOST_PENALIZE.get(catId);
                            if (poi.getPlaceRank() >= values[0]) {
                                range = boost(range);
                            } else if (poi.getPlaceRank() <= values[1]) {
                                range = penalize(range);
                            }
                        }
                    }
                    // Defaults apply only when no considered category has its own entry, even if
                    // matched entries neither boosted nor penalized.
                    if (!hasMatchCat) {
                        if (poi.getPlaceRank() >= DEFAULT_BOOST) {
                            range = boost(range);
                        } else if (poi.getPlaceRank() <= DEFAULT_PENALIZE) {
                            range = penalize(range);
                        }
                    }
                } else {
                    // Without query categories the POI's own category ids pick the thresholds; a
                    // null or empty array goes straight to the defaults.
                    int[] catIds = poi.getCategoryIds();
                    boolean hasMatchCat = false;
                    if (catIds != null && catIds.length > 0) {
                        for (int catId : catIds) {
                            if (CATEGORY_BOOST_PENALIZE.containsKey(catId)) {
                                hasMatchCat = true;
                                double[] values = CATEGORY_BOOST_PENALIZE.get(catId);
                                if (poi.getPlaceRank() >= values[0]) {
                                    range = boost(range);
                                } else if (poi.getPlaceRank() <= values[1]) {
                                    range = penalize(range);
                                }
                            }
                        }
                    }
                    if (!hasMatchCat) {
                        if (poi.getPlaceRank() >= DEFAULT_BOOST) {
                            range = boost(range);
                        } else if (poi.getPlaceRank() <= DEFAULT_PENALIZE) {
                            range = penalize(range);
                        }
                    }
                }
            }
        }
        // A rank between thresholds, a negative rank or another query type ends here as Middle.
        if (range == null) {
            range = PlaceRankRange.Middle;
        }
        return range;
    }
    
    /**
     * Boost always wins, whatever the earlier result.
     */
    private PlaceRankRange boost(PlaceRankRange range) {
        return PlaceRankRange.Boost;
    }
    
    /**
     * Penalize never downgrades an earlier Boost.
     */
    private PlaceRankRange penalize(PlaceRankRange range) {
        if (range == null) {
            return PlaceRankRange.Penalize;
        } else {
            if (range == PlaceRankRange.Boost) {
                return PlaceRankRange.Boost;
            } else {
                return PlaceRankRange.Penalize;
            }
        }
    }
    
    @Override
    public double score(POI poi, String query, String alias) {
        double existenceAdjust = 0.0d;
        double rankAdjust = 0.0d;
        // Negative existence scores skip this adjustment. Example: 0.2 gives -10 + (0.2 - 0.4 -
        // 0.1) = -10.3, 0.35 gives only -0.15, and 0.5 gives 0.
        if (poi.getExistenceScore() >= 0) {
            if (poi.getExistenceScore() < TO_PENALITY_EXISTENCE_SCORE) {
                existenceAdjust += EXISTENCE_PENALTY;
            }
            if (poi.getExistenceScore() <= MIN_EXISTENCE_SCORE) {
                existenceAdjust += poi.getExistenceScore() - MIN_EXISTENCE_SCORE - 0.1;
            }
        }
        double placeRankByImportance = getPlaceRankByImportance(poi);
        // Importance takes precedence: a mapped importance yields 0.3, 0.2 or 0.15 and the range
        // is never consulted; otherwise Boost gives +0.1, Penalize -0.1 and Middle, having no
        // case, leaves 0.
        if (placeRankByImportance > 0) {
            rankAdjust = placeRankByImportance;
        } else {
            PlaceRankRange range = getRange(poi);
            switch (range) {
                case Boost:
                    rankAdjust = 0.1;
                    break;
                case Penalize:
                    rankAdjust = -0.1;
                    break;
            }
        }
        return existenceAdjust + rankAdjust;
    }
    
    /**
     * Returns the largest mapped value among the importances, e.g. {STATE, CITY} gives 0.2; a null
     * array or one with only unmapped entries gives 0.0, making score fall back to getRange.
     */
    protected double getPlaceRankByImportance(POI poi) {
        PoiImportance[] importances = poi.getImportances();
        if (importances != null) {
            double placeRank = 0.0d;
            for (PoiImportance importance : importances) {
                Double rank = PLACERANK_IMPORTANCE_MAP.get(importance);
                if (rank != null) {
                    placeRank = Math.max(placeRank, rank.doubleValue());
                }
            }
            return placeRank;
        } else {
            return 0.0d;
        }
    }
    
    enum PlaceRankRange {
        Penalize, Boost, Middle,
    }
}
