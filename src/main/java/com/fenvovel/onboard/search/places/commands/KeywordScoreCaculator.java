/*
 * Scores each candidate place of a keyword search, stores its feature scores on the place, and
 * combines distance, name, popularity and country scores into one logistic score per place.
 * doExecute builds the scorers once per request. For each candidate it then computes the feature
 * scores, attaches them to the POI as a PlaceRelevanceScore, sets the POI score from glmScore and
 * sets a Precision level from getQuantizedRelevance. getQuantizedRelevance reads those stored
 * feature scores back, so it has to run after setRelevanceScore. Outside Chinese-habit regions,
 * fuzzy or metaphone matches with very high name scores are then dropped from the context's
 * candidate list.
 */
package com.fenvovel.onboard.search.places.commands;

import static com.fenvovel.onboard.commons.datatypes.PlaceRelevanceScore.PlaceRelevanceFeature.AddressMatchingScore;
import static com.fenvovel.onboard.commons.datatypes.PlaceRelevanceScore.PlaceRelevanceFeature.CountryScore;
import static com.fenvovel.onboard.commons.datatypes.PlaceRelevanceScore.PlaceRelevanceFeature.Distance;
import static com.fenvovel.onboard.commons.datatypes.PlaceRelevanceScore.PlaceRelevanceFeature.NameDistanceScore;
import static com.fenvovel.onboard.commons.datatypes.PlaceRelevanceScore.PlaceRelevanceFeature.NameScore;
import static com.fenvovel.onboard.commons.datatypes.PlaceRelevanceScore.PlaceRelevanceFeature.OpenHours;
import static com.fenvovel.onboard.commons.datatypes.PlaceRelevanceScore.PlaceRelevanceFeature.Popularity;
import static com.fenvovel.onboard.commons.datatypes.PlaceRelevanceScore.PlaceRelevanceFeature.SemanticNameScore;

import com.fenvovel.address.common.datatype.ACCountry;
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
import com.fenvovel.onboard.commons.utils.FeatureManager;
import com.fenvovel.onboard.commons.utils.LanguageContextHelper;
import com.fenvovel.onboard.search.onebox.aggregation.Precision;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.PlaceSearchResponse;
import com.fenvovel.onboard.search.places.commands.ranking.AddressMatchingScorer;
import com.fenvovel.onboard.search.places.commands.ranking.DistanceScorer;
import com.fenvovel.onboard.search.places.commands.ranking.FactualHotspotLevelScorer;
import com.fenvovel.onboard.search.places.commands.ranking.HotspotLevelScorer;
import com.fenvovel.onboard.search.places.commands.ranking.NameDistanceScorer;
import com.fenvovel.onboard.search.places.commands.ranking.NameScorer;
import com.fenvovel.onboard.search.places.commands.ranking.OpenHoursScorer;
import com.fenvovel.onboard.search.places.commands.ranking.SemanticNameScorer;
import com.fenvovel.onboard.search.places.config.PlaceHardFilteringConfig;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryTokenUnderstander;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;
import com.fenvovel.search.knowledge.datatype.BorderType;
import com.fenvovel.search.knowledge.navigability.NavigabilityManager;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.search.spell.LevensteinDistance;
import org.apache.lucene.search.spell.StringDistance;

/**
 * Holds only static constants, so per-request state lives in doExecute's locals and in the
 * candidates taken from the PlaceSearchContext.
 */
public class KeywordScoreCaculator extends SearchFlowCommand<PlaceSearchRequest, PlaceSearchContext, PlaceSearchResponse> {
    /**
     * Weights of the logistic model in glmScore: each feature is standardized as (value - mean) /
     * std, multiplied by its coefficient and summed with Intercept. The hotspot coefficient is
     * negative, so a higher popularity term lowers the result, while higher distance and name
     * terms raise it.
     */
    private static final double scoreDistanceCoeffs = 8.2156493E-2;
    private static final double scoreDistanceMean = 35.3549105382759;
    private static final double scoreDistanceStds = 21.65253223;
    private static final double scoreNameCoeffs = 0.103106633;
    private static final double scoreNameMean = 142.9724146;
    private static final double scoreNameStds = 174.7111101;
    private static final double scoreHotSpotCoeffs = -4.1285135E-2;
    private static final double scoreHotSpotMean = 1.029078881;
    private static final double scoreHotSpotStds = 0.264063581;
    private static final double Intercept = 0.788392238;
    /**
     * Base amounts for the cross-border country score: a closed border gives 20, a partial one 10
     * / 2 = 5, and an unknown one 10 / 1.5, about 6.67.
     */
    private static final double countryPenality = (double) 10;
    private static final double countryClosePenality = (double) 20;

    @Override
    protected void doExecute(RequestWrapper<PlaceSearchRequest> requestWrapper,
                             ContextWrapper<PlaceSearchContext> contextWrapper,
                             ResponseWrapper<PlaceSearchResponse> responseWrapper) throws SearchFlowException {

        PlaceSearchRequest request = requestWrapper.getRequest();
        PlaceSearchContext context = contextWrapper.getContext();
        List<POI> candidates = context.getCandidates();

        // With no candidates there is nothing to score, and the context list is left as it is.
        if (CollectionUtils.isEmpty(candidates)) {
            return;
        }

        // Display languages come from the request when it lists any. Otherwise they are derived
        // from the locale and the first candidate's country, and they fall back to "ENG" when that
        // candidate is null or has no country.
        NameScorer nameScorer = new NameScorer(true);
        if (request != null && request.getLanguageContext() != null
                && request.getLanguageContext().getDisplayLanguages() != null
                && request.getLanguageContext().getDisplayLanguages().size() > 0) {
            nameScorer.setDisplayLanguages(request.getLanguageContext().getDisplayLanguages());
        } else if (candidates.get(0) != null && StringUtils.isNotBlank(candidates.get(0).getCountry())) {
            nameScorer.setDisplayLanguages(LanguageContextHelper.generateLanguageContext(request.getLocale(), candidates.get(0).getCountry()).getDisplayLanguages());
        } else {
            nameScorer.setDisplayLanguages(Arrays.asList("ENG"));
        }

        DistanceScorer distScorer = new DistanceScorer();
        HotspotLevelScorer hotspotScorer;
        // Factual and Newberry modes use the factual hotspot variant; both variants are built from
        // the same request and context.
        if (QueryIdentifierHelper.isFactual() || QueryIdentifierHelper.isNewberry()) {
            hotspotScorer = new FactualHotspotLevelScorer(request, context);
        } else {
            hotspotScorer = new HotspotLevelScorer(request, context);
        }

        NameDistanceScorer nameDistanceScorer = new NameDistanceScorer();
        SemanticNameScorer semanticNameScorer = SemanticNameScorer.createSemanticNameScorer(request.getQuery());

        OpenHoursScorer openHoursScorer = new OpenHoursScorer();
        // Lucene's LevensteinDistance returns a similarity, 1.0 for identical strings and lower as
        // edits grow, not an edit count.
        StringDistance stringDistanceScorer = new LevensteinDistance();

        //Address matching check
        Address queryAddr = null;
        AddressMatchingScorer addressMatchingScorer = null;
        // Address matching applies only when query understanding found an address tag. Otherwise
        // queryAddr stays null, which makes getQuantizedRelevance skip its address adjustment.
        if (context.getQueryIdentifier().isAddressTagNotEmpty()) {
            queryAddr = contextWrapper.getContext().getQueryIdentifier().getAddressTag();
            addressMatchingScorer = new AddressMatchingScorer(queryAddr, request.getAddressListFromGeocoder(), candidates);
        }

        // Cap above which hotspot scores are compressed: good admin queries keep 5.0, and other
        // queries ask smoothHotspot, which may lower it to 2.0 or 1.05.
        double maxHsScore = 5.0;
        if (!requestWrapper.getRequest().isGoodAdminQuery()) {
            maxHsScore = smoothHotspot(candidates, context);
        }

        // Ids of candidates to drop are gathered here and removed after the loop, so the list is
        // not changed while it is being iterated.
        Set<String> removeListPoiId = new HashSet<String>();
        // A query counts as Chinese in strict-language mode when CHI or CHT is among its
        // languages, and such queries use Levenshtein similarity for the name distance.
        boolean isChineseQuery = (FeatureManager.isStrictLanguage() &&
                (context.getQueryLangs().contains("CHI") || context.getQueryLangs().contains("CHT")));

        Category category = null;
        // The bus station category is looked up only in the CN region in Ford mode. Any failure
        // leaves category null, which turns off the bus-station name handling further down.
        if (Region.is(Region.CN) && QueryIdentifierHelper.isFord()) {
            try {
                List<Category> cat = SearcherFactory.getCategorySearcher().getCategoryByCategoryID(CategoryTokenUnderstander.getBusStationCategoryId());
                if (!cat.isEmpty()) {
                    category = cat.get(0);
                }
            } catch (Exception ignored) {
            }
        }

        for (POI p : candidates) {
            double matchScore, semanticScore = 0.0D;
            PlaceRelevanceScore placeRelevanceScore = new PlaceRelevanceScore();
            // The distance score is scaled by 0.1 before it is stored and fed to the model.
            double distScore = distScorer.score(p, request.getQuery(), request.getUserOrigQuery()) * .1;
            placeRelevanceScore.setScore(Distance, distScore);
            double hsScore;
            double countryScore = 0.0D;
            // A country score applies only when there is more than one nearby country, the request
            // knows the user's country and the POI has a country. A POI in the user's own country,
            // an unparsable country or any border type other than the three below keeps 0. The
            // value is added to the distance term in glmScore.
            if (context.getNearByCountries() != null &&
                    context.getNearByCountries().size() > 1 &&
                    request.getLocationContext() != null &&
                    request.getLocationContext().getAcCountry() != null &&
                    p.getCountry() != null) {
                ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(p.getCountry());
                if (acCountry != null && !acCountry.equals(request.getLocationContext().getAcCountry())) {
                    if (NavigabilityManager.getInstance().getBorderType(acCountry.getIso3Name(), request.getLocationContext().getAcCountry().getIso3Name()) == BorderType.CLOSED) {
                        countryScore = countryClosePenality;
                    } else if (NavigabilityManager.getInstance().getBorderType(acCountry.getIso3Name(), request.getLocationContext().getAcCountry().getIso3Name()) == BorderType.PARTIAL) {
                        countryScore = countryPenality / 2;
                    } else if (NavigabilityManager.getInstance().getBorderType(acCountry.getIso3Name(), request.getLocationContext().getAcCountry().getIso3Name()) == BorderType.UNKNOWN) {
                        countryScore = countryPenality / 1.5;
                    }
                }
            }
            placeRelevanceScore.setScore(CountryScore, countryScore);
            // For a possible category search the name and hotspot scorers are not used. A fuzzy
            // category/brand match gets name score 120, any other match gets 0, popularity is
            // fixed at 1.0, and nothing is queued for removal.
            if (context.getQueryIdentifier().mightBeCategorySearch() ){
                if (p.getMatchType() == MatchType.CATEGORY_BRAND_FUZZY)
                    matchScore = 120D;
                else
                    matchScore = 0.0D;
                hsScore = 1.0D;
            } else {
                hsScore = hotspotScorer.score(p, request);

                // Scores above the cap become the cap plus a fraction of the raw score. Example:
                // cap 2.0 and raw 3.0 give 2.0 + 0.1 * 3.0 = 2.3, or 2.6 in strict-admin mode,
                // which compresses only when the request has no admin.
                if (hsScore > maxHsScore &&
                        (!FeatureManager.isStrictAdmin() || request.getAdmin().isEmpty())) {
                    hsScore = maxHsScore + (FeatureManager.isStrictAdmin() ? .2 : .1) * hsScore;
                }

                matchScore = nameScorer.score(p, request.getQuery(), request.getUserOrigQuery()) * .6;

                // The 3000 threshold is checked on the name score after the 0.6 scaling, and only
                // metaphone or fuzzy matches above it are marked for removal.
                if (matchScore > 3000d &&
                        (p.getMatchType() == MatchType.METAPHONE ||
                                p.getMatchType() == MatchType.FUZZY)) {
                    removeListPoiId.add(p.getId());
                }
            }

            // A semantic score is computed only for a positive name score. A similarity of 0.9 or
            // more halves the name score, so 600 becomes 300, and a zero name score stores no
            // semantic score at all.
            if (matchScore > 0) {
                semanticScore = semanticNameScorer.score(p, request.getQuery(), request.getUserOrigQuery());
                if (semanticScore >= 0.9)
                    matchScore *= .5;
                placeRelevanceScore.setScore(SemanticNameScore, semanticScore);
            }
            placeRelevanceScore.setScore(NameScore, matchScore);

            // Address-matching and open-hours scores are added into hsScore, so they reach
            // glmScore through the popularity term and are included in the stored Popularity
            // value.
            if (addressMatchingScorer != null) {
                double addressMScore = addressMatchingScorer.score(p, request.getQuery(), request.getUserOrigQuery());
                hsScore += addressMScore;
                placeRelevanceScore.setScore(AddressMatchingScore, addressMScore);
            }

            if (PlaceHardFilteringConfig.enableOpenhour()) {
                // Open hours count only when the query matched chain ids and the POI has hours.
                if (context.getQueryIdentifier().getChainIdConf().keySet().size() > 0 && p.getOpenHours() != null) {
                    double openHourScore = openHoursScorer.score(p, request.getTimeContext());
                    placeRelevanceScore.setScore(OpenHours, openHourScore);
                    hsScore += openHourScore;
                }
            }
            placeRelevanceScore.setScore(Popularity, hsScore);

            // Declared inside the loop, so the suffix stripping below affects only the current
            // candidate.
            String queryForCompare = request.getUserOrigQuery();
            if (queryForCompare == null || queryForCompare.isEmpty())
                queryForCompare = request.getQuery();

            double nameDistanceScore;
            if (isChineseQuery) {
                nameDistanceScore = stringDistanceScorer.getDistance(p.getName(), queryForCompare);
            } else {
                nameDistanceScore = nameDistanceScorer.score(p, request.getQuery(), request.getUserOrigQuery());
            }

            // For bus station POIs, compare the name without its '-' suffix against
            // the query without a trailing category alias.
            if (Region.is(Region.CN) && category != null) {
                // Only POIs that carry the bus station category id get this comparison. It
                // replaces the name distance computed above, even for non-Chinese queries.
                boolean bFound = false;
                for (int i : p.getCategoryIds()) {
                    if (i == category.getCategoryId()) {
                        bFound = true;
                        break;
                    }
                }
                if (bFound) {
                    String localName = p.getName();
                    // lastIndexOf removes only the last '-' part: "A-B-C" becomes "A-B", and a
                    // name without '-' is kept whole.
                    int dashIndex = localName.lastIndexOf('-');
                    if (dashIndex >= 0) {
                        localName = localName.substring(0, dashIndex);
                    }
                    // Aliases are taken for the first query language only, and only the first
                    // alias that ends the query is stripped.
                    Iterator<Category.CategoryAlias> aliasList = category.getAliases(context.getQueryLangs().iterator().next()).iterator();
                    while (aliasList.hasNext()) {
                        Category.CategoryAlias aliasObj = aliasList.next();
                        String suffix = aliasObj.term;
                        if (queryForCompare.endsWith(suffix)) {
                            queryForCompare = queryForCompare.substring(0, queryForCompare.length() - suffix.length());
                            break;
                        }
                    }
                    nameDistanceScore = stringDistanceScorer.getDistance(localName, queryForCompare);
                }
            }
            placeRelevanceScore.setScore(NameDistanceScore, nameDistanceScore);
            // The score object must be attached before getQuantizedRelevance runs, because that
            // method reads the NameScore, NameDistanceScore, SemanticNameScore and
            // AddressMatchingScore values back from the POI.
            p.setRelevanceScore(placeRelevanceScore);
            double score = glmScore(distScore, matchScore, hsScore, countryScore);
            p.setScore(score);

            Precision precision = getQuantizedRelevance(p, queryAddr, addressMatchingScorer, request, context);
            p.setQuantizedRelevance(precision);
        }

        // Removal is skipped in Chinese-habit regions. Otherwise a new list keeps the original
        // order minus the marked ids and replaces the context candidates, and the removed POIs
        // still carry their scores.
        if (!KnowledgeHelper.isChineseHabitRegion() && !removeListPoiId.isEmpty()) {
            List<POI> reorderedPOIs = new ArrayList<POI>(candidates.size());
            for (POI poi : candidates) {
                if (!removeListPoiId.contains(poi.getId())) {
                    reorderedPOIs.add(poi);
                }
            }
            context.setCandidates(reorderedPOIs);
        }
    }

    /**
     * Returns 1.05 when the query matches an exact brand tag, 2.0 when any exact-match candidate
     * is marked POPULARCATEGORY, and 5.0 otherwise. A lower cap compresses high popularity scores
     * harder in doExecute.
     */
    private double smoothHotspot(List<POI> candidates, PlaceSearchContext context) {
        double maxHsScore;
        if (context.getQueryIdentifier().matchExactBrandTag()) {
            return 1.05;
        }
        for (POI poi : candidates) {
            if (poi.getImportances() != null && MatchType.isExactMatchType(poi.getMatchType())) {
                for (PoiImportance importance : poi.getImportances()) {
                    if (importance == PoiImportance.POPULARCATEGORY) {
                        return 2.0;
                    }
                }

            }
        }
        maxHsScore = 5d;

        return maxHsScore;
    }

    /**
     * Example: with distScore + countryScore = 35.35, matchScore = 142.97 and hsScore = 1.029,
     * every standardized term is about 0 and only Intercept 0.788 remains, giving 1 / (1 +
     * e^-0.788) ≈ 0.687. The result always lies strictly between 0 and 1.
     */
    private double glmScore(double distScore, double matchScore, double hsScore, double countryScore) {
        return 1d / (1d + Math.pow(Math.E, -1.0D * (scoreDistanceCoeffs * (distScore + countryScore - scoreDistanceMean) / scoreDistanceStds
                + scoreNameCoeffs * (matchScore - scoreNameMean) / scoreNameStds
                + scoreHotSpotCoeffs * (hsScore - scoreHotSpotMean) / scoreHotSpotStds
                + Intercept)));
    }

    /**
     * A null match type gives Exact. A landmark wordgram on a good admin query, or an airport or
     * landmark wordgram when the query has an airport token, returns MediumExact at once.
     * Otherwise the name precision is computed and then adjusted for strict admin and for address
     * matching, which requires the POI's relevance score to be set.
     */
    public static Precision getQuantizedRelevance(POI poi, Address queryAddr, AddressMatchingScorer addressMatchingScorer,
                                                  PlaceSearchRequest request, PlaceSearchContext context) {
        MatchType matchType = poi.getMatchType();
        if (matchType == null) {
            return Precision.Exact;
        }

        if (matchType == MatchType.LANDMARK_WORDGRAM && request.isGoodAdminQuery()) {
            return Precision.MediumExact;
        }

        if ((matchType == MatchType.AIRPORT_WORDGRAM || matchType == MatchType.LANDMARK_WORDGRAM) && context.getQueryIdentifier().containsAirportToken()) {
            return Precision.MediumExact;
        }

        Precision p;
        p = getNamePrecision(poi, request, context);

        if (FeatureManager.isStrictAdmin()) {
            // An airport or landmark wordgram with a name distance of at least 0.5 becomes
            // MediumExact even when the name precision was Exact.
            switch (matchType) {
                case AIRPORT_WORDGRAM:
                case LANDMARK_WORDGRAM:
                    Double nameScore = poi.getRelevanceScore().getScore(NameDistanceScore);
                    if (nameScore >= 0.5)
                        p = Precision.MediumExact;
                default:
                    break;
            }
        }

        // addressMatchingScorer is non-null whenever queryAddr is, because doExecute sets both
        // together.
        if (!FeatureManager.isStrictAdmin() && queryAddr != null && addressMatchingScorer.getRichNess() > 0.0) {
            if (matchType == MatchType.AIRPORT || matchType == MatchType.LANDMARK) {
                p = Precision.Exact;
            } else if (matchType == MatchType.CATEGORY_BRAND_EXACT) {
                p = Precision.Exact;
            } else if (matchType == MatchType.CATEGORY_BRAND_FUZZY) {
                p = Precision.Medium;
            } else if (matchType == MatchType.EXACT_ADDRESSTAG) {
                p = Precision.Exact;
            } else if (matchType == MatchType.WORDGRAM_ADDRESSTAG) {
                p = Precision.MediumExact;
            } else {
                // For other match types the address score shifts precision by one step. Above
                // 0.95, Medium and MediumFuzzy move up. From above 0.85 up to 0.95, only Exact
                // drops to MediumExact. At 0.85 or less, Exact, MediumExact and MediumFuzzy each
                // drop one step while Medium and Fuzzy stay.
                double addressScore = poi.getRelevanceScore().getScore(AddressMatchingScore);

                if (addressScore > 0.95) {
                    if (p == Precision.Medium)
                        p = Precision.MediumExact;
                    else if (p == Precision.MediumFuzzy)
                        p = Precision.Medium;
                } else if (addressScore > 0.85) {
                    if (p == Precision.Exact)
                        p = Precision.MediumExact;
                } else {
                    if (p == Precision.Exact)
                        p = Precision.MediumExact;
                    else if (p == Precision.MediumExact)
                        p = Precision.Medium;
                    else if (p == Precision.MediumFuzzy)
                        p = Precision.Fuzzy;
                }
            }
        }
        return p;
    }

    /**
     * Checks run in order and the first match wins: exact match type, then name score (lower means
     * closer), then name-distance similarity, then semantic similarity, then match-type class.
     * Example: name score 0.5 gives Exact, or MediumExact in strict-language mode, and name
     * distance 0.92 gives MediumExact.
     */
    private static Precision getNamePrecision(POI poi, PlaceSearchRequest request, PlaceSearchContext context) {
        MatchType matchType = poi.getMatchType();
        if (MatchType.isExactMatchType(matchType))
            return Precision.Exact;

        Double nameScore = poi.getRelevanceScore().getScore(NameScore);
        // A stored name score of 0, as given to non-fuzzy category matches, yields Exact here.
        if (nameScore != null && nameScore <= 0.001) {
            return Precision.Exact;
        }

        if (nameScore <= 1.0) {
            if (!FeatureManager.isStrictLanguage()) {
                return Precision.Exact;
            } else {
                return Precision.MediumExact;
            }
        }

        Double nameDistanceScore = poi.getRelevanceScore().getScore(NameDistanceScore);
        if (nameDistanceScore != null && nameDistanceScore >= 0.9) {
            if (nameDistanceScore >= 1.0) {
                return Precision.Exact;
            } else {
                return Precision.MediumExact;
            }
        }

        Double semanticNameScore = poi.getRelevanceScore().getScore(SemanticNameScore);
        if (semanticNameScore != null && semanticNameScore >= 0.9) {
            return Precision.MediumExact;
        }

        // Medium match types return Medium before the distance test, so only other types with a
        // distance in [0.85, 0.9) get MediumFuzzy.
        if (MatchType.isMediumMatchType(matchType)) {
            return Precision.Medium;
        } else if (nameDistanceScore != null && nameDistanceScore >= 0.85) {
            return Precision.MediumFuzzy;
        }
        if (MatchType.isFuzzyMatchType(matchType)) {
            return Precision.Fuzzy;
        }
        // Anything not classed above defaults to Medium.
        return Precision.Medium;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<PlaceSearchRequest> requestWrapper,
                                ContextWrapper<PlaceSearchContext> contextWrapper,
                                ResponseWrapper<PlaceSearchResponse> responseWrapper) {
        // Runs only for KEYWORD place searches, and every other search type skips this command.
        return contextWrapper.getContext().getPlaceSearchType() != PlaceSearchContext.PlaceSearchType.KEYWORD;
    }

}
