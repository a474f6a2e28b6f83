/*
 * Scores every keyword-search candidate POI and gives it a relevance score and a precision level.
 * doExecute first prepares shared inputs: display languages for the name scorer, an optional
 * address scorer, a popularity cap and, in CN with isFord, a bus-station category. It then
 * computes distance, name, popularity and name-distance features for each candidate and stores
 * them in a PlaceRelevanceScore. glmScore turns three of those features into the POI score, and
 * getQuantizedRelevance reads the stored features back to pick a Precision. Fuzzy or metaphone
 * matches with very large name scores are collected and, outside Chinese-habit regions, removed
 * from the context's candidate list after the loop.
 */
package com.fenvovel.onboard.search.places.commands;

import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.helper.KnowledgeHelper;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.datatypes.Category;
import com.fenvovel.onboard.commons.datatypes.MatchType;
import com.fenvovel.onboard.commons.datatypes.POI;
import com.fenvovel.onboard.commons.datatypes.PlaceRelevanceScore;
import com.fenvovel.onboard.commons.datatypes.PoiImportance;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.ranking.AddressMatchingScorer;
import com.fenvovel.onboard.search.places.commands.ranking.DistanceScorer;
import com.fenvovel.onboard.search.places.commands.ranking.HotspotLevelScorer;
import com.fenvovel.onboard.search.places.commands.ranking.NameDistanceScorer;
import com.fenvovel.onboard.search.places.commands.ranking.NameScorer;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryTokenUnderstander;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

public class KeywordScoreCaculator extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {
    /**
     * Each feature is standardized by glmScore as (value - mean) / std and multiplied by its
     * coefficient; the three terms plus Intercept form the linear part of the logistic score.
     */
    private static final double scoreDistanceCoeffs = 0.082156493;
    private static final double scoreDistanceMean = 35.3549105382759;
    private static final double scoreDistanceStds = 21.65253223;
    private static final double scoreNameCoeffs = 0.103106633;
    private static final double scoreNameMean = 142.9724146;
    private static final double scoreNameStds = 174.7111101;
    private static final double scoreHotSpotCoeffs = -0.041285135;
    private static final double scoreHotSpotMean = 1.029078881;
    private static final double scoreHotSpotStds = 0.264063581;
    private static final double Intercept = 0.788392238;


    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {
        PlaceSearchRequest request = requestWrapper.getRequest();
        PlaceSearchContext context = contextWrapper.getContext();
        // display languages come from the request if present
        NameScorer nameScorer = new NameScorer();
        // Display languages fall back in three steps. The first branch needs a non-empty list on
        // the request. The second needs a non-null first candidate, cast to POI, with a non-blank
        // country. In every branch the name scorer ends up with a non-empty list.
        if (request != null && request.getLanguageContext() != null && request.getLanguageContext().getDisplayLanguages() != null &&
                request.getLanguageContext().getDisplayLanguages().size() > 0) {
            nameScorer.setDisplayLanguages(request.getLanguageContext().getDisplayLanguages());
        } else if (context != null && context.getCandidates() != null && context.getCandidates().size() > 0 && context.getCandidates().get(0) != null &&
                StringUtils.isNotBlank(((POI) context.getCandidates().get(0)).getCountry())) {
            // else derive them from the country of the first candidate
            nameScorer.setDisplayLanguages(LanguageContextHelper.generateLanguageContext(request.getLocale(), ((POI) context.getCandidates().get(0)).getCountry()).getDisplayLanguages());
        } else {
            // else get primary language ENG
            nameScorer.setDisplayLanguages(Arrays.asList(new String[]{"ENG"}));
        }
        DistanceScorer distanceScorer = new DistanceScorer();
        HotspotLevelScorer hotspotScorer = new HotspotLevelScorer();
        NameDistanceScorer nameDistanceScorer = new NameDistanceScorer();
        // This is Lucene's LevensteinDistance, whose getDistance returns a similarity rather than
        // a raw edit count: 1 minus edits divided by the longer length, so 1 means identical. For
        // example, "park" vs "parks" gives 1 - 1/5 = 0.8. getNamePrecision compares this value
        // against 0.9 and 0.85.
        StringDistance nameDistanceScorer2 = new LevensteinDistance();
        List<POI> candidates = context.getCandidates();
        // The address scorer stays null unless the query has an address tag, and every later use
        // checks for that. addressTag is passed on to getQuantizedRelevance, which also treats
        // null as "no address adjustment".
        AddressMatchingScorer scorer = null;
        // score address matching only when the query carries an address tag
        Address addressTag = null;
        if (context.getQueryIdentifier().isAddressTagNotEmpty()) {
            addressTag = contextWrapper.getContext().getQueryIdentifier().getAddressTag();
            scorer = new AddressMatchingScorer(addressTag, candidates);
        }
        // The popularity cap is 5 by default. For queries that are not good admin queries,
        // smoothHotspot may lower it to 1.05 or 2.0, which makes the compression below start
        // earlier.
        double hotspotThreshold = 5;
        if (!requestWrapper.getRequest().isGoodAdminQuery()) {
            hotspotThreshold = smoothHotspot(candidates, context);
        }

        Set<Long> removeSet = new HashSet<Long>();
        // checkBlackList is true only in a Chinese-habit region where the query languages include
        // CHI or CHT. It switches the name-distance feature to the Levenshtein similarity on the
        // POI name.
        boolean checkBlackList = KnowledgeHelper.isChineseHabitRegion() && (context.getQueryLangs().contains("CHI") || context.getQueryLangs().contains("CHT"));

        Category busStationCategory = null;
        // The bus-station category is loaded only in CN with isFord. Any lookup failure is
        // swallowed, so scoring goes on with busStationCategory null, which turns off the
        // bus-station handling inside the loop.
        if (Region.is(Region.CN) && QueryIdentifierHelper.isFord()) {
            try {
                List<Category> cats = SearcherFactory.getCategorySearcher().getCategoryByCategoryID(CategoryTokenUnderstander.getBusStationCategoryId());
                if (!cats.isEmpty()) {
                    busStationCategory = cats.get(0);
                }
            } catch (Exception e) {
            }
        }

        for (POI p : candidates) {
            double distanceScore = distanceScorer.score(p, request.getQuery(), request.getUserOrigQuery());
            // The distance score is scaled to a tenth before it is stored and fed to glmScore.
            distanceScore *= 0.1;
            double popularityScore;
            double nameScore;
            // For possible category searches, name and popularity are fixed rather than computed.
            // The name score is 120 for CATEGORY_BRAND_FUZZY matches and 0 otherwise, and
            // popularity is 1. Differences between candidates then come from distance and from any
            // address score.
            if (context.getQueryIdentifier().mightBeCategorySearch()) {
                if (p.getMatchType() == MatchType.CATEGORY_BRAND_FUZZY) {
                    nameScore = 120;
                } else {
                    nameScore = 0;
                }
                popularityScore = 1;
            } else {
                //get hotspot level
                popularityScore = hotspotScorer.score(p, request.getQuery(), request.getUserOrigQuery());
                // Popularity above the cap is compressed to the cap plus a fraction of the raw
                // value: 0.04 in Chinese-habit regions, 0.1 elsewhere. In Chinese-habit regions
                // this happens only when the request admin is empty. Example: cap 5 and raw 20
                // outside a Chinese-habit region give 5 + 0.1 * 20 = 7.
                if (popularityScore > hotspotThreshold && (!KnowledgeHelper.isChineseHabitRegion() || request.getAdmin().isEmpty())) {
                    popularityScore = hotspotThreshold + (KnowledgeHelper.isChineseHabitRegion() ? 0.04 : 0.1) * popularityScore;
                }
                //get name score

                nameScore = nameScorer.score(p, request.getQuery(), request.getUserOrigQuery());
                // The name score is scaled by 0.6, so the 3000 limit matches a raw score above
                // 5000. Only METAPHONE and FUZZY matches over that limit are marked for removal;
                // other match types are kept whatever their score.
                nameScore *= 0.6;
                if (nameScore > 3000 && (p.getMatchType() == MatchType.METAPHONE || p.getMatchType() == MatchType.FUZZY)) {
                    removeSet.add(p.getId());
                }
            }
            //score address
            PlaceRelevanceScore score = new PlaceRelevanceScore();
            if (scorer != null) {
                double addrScore = scorer.score(p, request.getQuery(), request.getUserOrigQuery());
                // The address score is added to popularity, so it reaches glmScore through the
                // hotspot term. It is also stored as its own feature for getQuantizedRelevance.
                popularityScore += addrScore;
                score.setScore(PlaceRelevanceScore.PlaceRelevanceFeature.AddressMatchingScore, addrScore);
            }
            score.setScore(PlaceRelevanceScore.PlaceRelevanceFeature.NameScore, nameScore);
            score.setScore(PlaceRelevanceScore.PlaceRelevanceFeature.Distance, distanceScore);
            score.setScore(PlaceRelevanceScore.PlaceRelevanceFeature.Popularity, popularityScore);

            // Name distance is measured against the user's original query when present, and
            // against the processed query otherwise.
            String theQuery = request.getUserOrigQuery();
            if (theQuery == null || theQuery.isEmpty()) {
                theQuery = request.getQuery();
            }
            double nameDistanceScore;
            if (checkBlackList) {
                nameDistanceScore = nameDistanceScorer2.getDistance(p.getName(), theQuery); //This is total new edit distance scorer, much simpler than nameDistanceScorer.
            } else {
                nameDistanceScore = nameDistanceScorer.score(p, request.getQuery(), request.getUserOrigQuery());
            }

            // For bus-station POIs, the text after the last '-' in the name is dropped. The first
            // bus-station alias (in the first query language) that ends the query is stripped from
            // it. The trimmed name and query are then compared by Levenshtein similarity,
            // overriding the earlier name distance. Example: name "Central-12" and query "Central"
            // plus an alias compare "Central" with "Central", giving 1.
            if (Region.is(Region.CN) && busStationCategory != null) {
                //check if it's bus station and FORD use case, and remove line information from query
                boolean hasBusStationCategory = false;
                int[] poiCatIds = p.getCategoryIds();
                for (int poiCatId : poiCatIds) {
                    if (poiCatId == busStationCategory.getCategoryId()) {
                        hasBusStationCategory = true;
                        break;
                    }
                }

                if (hasBusStationCategory) {
                    String poiName = p.getName();
                    int lastDash = poiName.lastIndexOf('-');
                    String poiNameNoLine = lastDash >= 0 ? poiName.substring(0, lastDash) : poiName;
                    List<Category.CategoryAlias> cas = busStationCategory.getAliases(context.getQueryLangs().iterator().next());
                    for (Category.CategoryAlias ca : cas) {
                        if (theQuery.endsWith(ca.term)) {
                            theQuery = theQuery.substring(0, theQuery.length() - ca.term.length());
                            break;
                        }
                    }
                    nameDistanceScore = nameDistanceScorer2.getDistance(poiNameNoLine, theQuery); //This is total new edit distance scorer, much simpler than nameDistanceScorer.
                }
            }

            score.setScore(PlaceRelevanceScore.PlaceRelevanceFeature.NameDistanceScore, nameDistanceScore);
            // The relevance score must be set on the POI before getQuantizedRelevance runs,
            // because that method reads NameScore, NameDistanceScore and AddressMatchingScore back
            // from the POI.
            p.setRelevanceScore(score);
            p.setScore(glmScore(distanceScore, nameScore, popularityScore));
            Precision quantizedRelevance = getQuantizedRelevance(p, addressTag, scorer, requestWrapper.getRequest());
            p.setQuantizedRelevance(quantizedRelevance);
        }
        // Removal rebuilds the candidate list in its original order without the marked IDs. In
        // Chinese-habit regions marked POIs stay in the list.
        if (!KnowledgeHelper.isChineseHabitRegion() && !removeSet.isEmpty()) {
            List<POI> newRemoved = new ArrayList<POI>(candidates.size());
            for (POI p : candidates) {
                if (!removeSet.contains(p.getId())) {
                    newRemoved.add(p);
                }
            }
            context.setCandidates(newRemoved);
        }
    }

    /**
     * Returns the popularity cap. An exact brand tag gives 1.05. Otherwise the first exact-match
     * candidate whose importances include POPULARCATEGORY gives 2.0. Failing both, it returns 5,
     * the same as the default in doExecute.
     */
    private double smoothHotspot(List<POI> candidates, PlaceSearchContext context) {
        if (context.getQueryIdentifier().matchExactBrandTag()) {
            return 1.05;
        }

        for (POI p : candidates) {
            if (p.getImportances() == null) {
                continue;
            }

            if (MatchType.isExactMatchType(p.getMatchType())) {
                PoiImportance[] importances = p.getImportances();

                for (PoiImportance imp : importances) {
                    if (imp == PoiImportance.POPULARCATEGORY) {
                        return 2.0;
                    }
                }
            }
        }

        return 5;
    }

    /**
     * Logistic of a linear model over standardized features: z is the weighted sum plus Intercept,
     * and the result is 1 / (1 + e^-z), always between 0 and 1. The hotspot coefficient is
     * negative, so higher popularity lowers the score. Example: all features at their means give z
     * = 0.788 and a score of about 0.687.
     */
    private double glmScore(double distanceScore, double nameScore, double hotspotScore) {
        double result = scoreDistanceCoeffs * (distanceScore - scoreDistanceMean) / scoreDistanceStds 
                + scoreNameCoeffs * (nameScore - scoreNameMean) / scoreNameStds 
                + scoreHotSpotCoeffs * (hotspotScore - scoreHotSpotMean) / scoreHotSpotStds 
                + Intercept; //Intercept term
        result = -1 * result;
        result = 1 / (1 + Math.pow(Math.E, result));
        return result;
    }

    /**
     * Maps a scored POI to a precision level, based on its name precision and, when an address tag is present,
     * on how well the address matched.
     */
    public static Precision getQuantizedRelevance(POI poi, Address addressTag, AddressMatchingScorer scorer, PlaceSearchRequest request) {

        MatchType ms = poi.getMatchType();

        // A POI without a match type is treated as Exact. A LANDMARK_WORDGRAM match on a good
        // admin query is fixed at MediumExact.
        if (ms == null) {
            return Precision.Exact;
        }

        if (ms == MatchType.LANDMARK_WORDGRAM && request.isGoodAdminQuery()) {
            return Precision.MediumExact;
        }

        Precision namePrecision = getNamePrecision(poi);

        // addrTag may be null
        if (!KnowledgeHelper.isChineseHabitRegion() && addressTag != null && scorer.getRichNess() > 0) {// Change logic according to addressTag's richness
            if (ms == MatchType.CATEGORY_BRAND_EXACT) {
                return Precision.Exact;
            }
            if (ms == MatchType.CATEGORY_BRAND_FUZZY) {
                return Precision.Medium;
            }
            if (ms == MatchType.EXACT_ADDRESSTAG) {
                return Precision.Exact;
            }
            if (ms == MatchType.WORDGRAM_ADDRESSTAG) {
                return Precision.MediumExact;
            }
            // The address score is divided by richness to get a ratio. Above 0.95 it raises Medium
            // to MediumExact and MediumFuzzy to Medium. Above 0.85 it only lowers Exact to
            // MediumExact. At or below 0.85 it lowers Exact, MediumExact and MediumFuzzy by one
            // level. Example: score 1.8 with richness 2 gives 0.9, so Exact becomes MediumExact.
            Double d = poi.getRelevanceScore().getScore(PlaceRelevanceScore.PlaceRelevanceFeature.AddressMatchingScore);

            if (d != null && d > 0) {
                d = d / scorer.getRichNess();
            }
            if (d > 0.95) {
                if (namePrecision == Precision.Medium) {
                    return Precision.MediumExact;
                }
                if (namePrecision == Precision.MediumFuzzy) {
                    return Precision.Medium;
                }
                return namePrecision;
            } else if (d > 0.85) {
                if (namePrecision == Precision.Exact) {
                    return Precision.MediumExact;
                }
                return namePrecision;
            } else {
                if (namePrecision == Precision.Exact) {
                    return Precision.MediumExact;
                }

                if (namePrecision == Precision.MediumExact) {
                    return Precision.Medium;
                }
                if (namePrecision == Precision.MediumFuzzy) {
                    return Precision.Fuzzy;
                }
            }
        }

        return namePrecision;
    }

    /**
     * Checks run in order and the first hit wins: exact match type, then a name score of at most
     * 0.001, then a name score of at most 1 in Chinese-habit regions. Next comes a name-distance
     * similarity of at least 0.9 (Exact at 1 in Chinese-habit regions, MediumExact otherwise),
     * then a medium match type. Last are a similarity of at least 0.85 and a fuzzy match type.
     * Lower name scores therefore count as closer matches.
     */
    private static Precision getNamePrecision(POI poi) {
        MatchType ms = poi.getMatchType();

        if (MatchType.isExactMatchType(ms)) {
            return Precision.Exact;
        }

        Double d = poi.getRelevanceScore().getScore(PlaceRelevanceScore.PlaceRelevanceFeature.NameScore);

        if (d != null && d <= .001) {
            return Precision.Exact;
        }

        if (KnowledgeHelper.isChineseHabitRegion() && d <= 1) {
            return Precision.MediumExact;
        }

        Double d2 = poi.getRelevanceScore().getScore(PlaceRelevanceScore.PlaceRelevanceFeature.NameDistanceScore);

        if (d2 != null && d2 >= 0.9) {
            if (KnowledgeHelper.isChineseHabitRegion() && d2 >= 1) {
                return Precision.Exact;
            }
            return Precision.MediumExact;
        }

        if (MatchType.isMediumMatchType(ms)) {
            return Precision.Medium;
        }

        if (d2 != null && d2 >= 0.85) {
            return Precision.MediumFuzzy;
        }

        if (MatchType.isFuzzyMatchType(ms)) {
            return Precision.Fuzzy;
        }

        return Precision.Medium; // Just in case, should not happen
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper, ContextWrapper<PlaceSearchContext> contextWrapper, ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        return (contextWrapper.getContext().getPlaceSearchType() != PlaceSearchContext.PlaceSearchType.KEYWORD) ;
    }
}
