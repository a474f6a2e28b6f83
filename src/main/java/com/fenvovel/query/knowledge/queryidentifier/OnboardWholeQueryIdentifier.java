/*
 * Classifies a whole search query as an interchange, street, category, brand, landmark, POI name
 * or admin region, and returns scored results sorted by descending score. identify first checks
 * for an interchange. It then builds a place-search request and context from the query,
 * coordinates and nearby countries, and runs identifyPlace, which tries a fixed cascade of
 * understanders and stops at the first match. Unless the instance was built in place-only mode,
 * identify then merges admin tagging candidates with the place results. Every result is assembled
 * by one of the buildResult overloads and ordered by RANKER.
 */
package com.fenvovel.query.knowledge.queryidentifier;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.address.common.datatype.address.Street;
import com.fenvovel.address.common.standardization.RegionStdCache;
import com.fenvovel.address.common.standardization.StdCacheManager;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.utils.PoiMultilangHelper;
import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.queryunderstanding.AirportQueryUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.BrandTagUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryConfidence;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryLabelUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryTokenUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.ExtendRadiusPopularPoiUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.LandmarkQueryUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.PopularBrandUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryRewriter;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryTokenUnderstanding;
import com.fenvovel.query.knowledge.KnowledgeConfig;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.WholeQueryIdentifier;
import com.fenvovel.query.knowledge.address.AddressTagHelper;
import com.fenvovel.query.knowledge.address.OnboardAdminTagger;
import com.fenvovel.query.knowledge.address.street.CollisionIdentifer;
import com.fenvovel.query.knowledge.address.street.InterchangeStreetIdentifier;
import com.fenvovel.query.knowledge.address.street.PopularStreetIdentifier;
import com.fenvovel.query.knowledge.parser.Token;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyRequest;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyResponse;
import com.fenvovel.query.knowledge.parser.WholeQueryResult;
import com.fenvovel.search.commons.parser.TokenType;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 *
 * WholeQueryIdentifier using Places-Search knowledge
 *
 */
public class OnboardWholeQueryIdentifier implements WholeQueryIdentifier {
    /**
     * Returned by identify whenever it ends with nothing to report, so those callers all receive
     * this same instance.
     */
    static final WholeQueryIdentifyResponse EMPTY_RESPONSE = new WholeQueryIdentifyResponse();
    /**
     * Passed by the two-argument identifyPlace; containsTokenType treats an empty collection as
     * allowing every type, so every step is eligible.
     */
    private static final List<TokenType> EMPTY_TOKENTYPE_LIST = new ArrayList<TokenType>();

    // sorts by score, highest first
    private static final Comparator<WholeQueryResult> RANKER =
            new Comparator<WholeQueryResult>() {
                @Override
                public int compare(WholeQueryResult retrieval1,
                                   WholeQueryResult retrieval2) {
                    // The arguments are swapped to get descending order: for scores 0.6 and 1.0,
                    // the 1.0 result sorts first.
                    return Double.compare(retrieval2.getScore(), retrieval1.getScore());
                }
            };
    /**
     * Built only by the constructor when admin tagging is enabled, and null in place-only mode;
     * identify returns before using it in that mode.
     */
    OnboardAdminTagger adminTagger = null;
    Region region = Region.getCurrentRegion();

    // when set, only places are identified and no admin tagging is done
    boolean onlyIdentifyPlace = false;

    /**
     * @param onlyIdentifyPlace if true, only place identification is performed
     */
    public OnboardWholeQueryIdentifier(boolean onlyIdentifyPlace) {
        this.onlyIdentifyPlace = onlyIdentifyPlace;
        // Place-only instances skip building the admin tagger entirely.
        if (!onlyIdentifyPlace) {
            adminTagger = new OnboardAdminTagger(false);
        }

    }

    @Override
    public WholeQueryIdentifyResponse identify(WholeQueryIdentifyRequest request) {
        // build response
        List<WholeQueryResult> results = new ArrayList<WholeQueryResult>();

        final String query = request.getQuery();

        // interchange trumps everything
        if (InterchangeStreetIdentifier.identifyInterchangeStreet(request.getQuery())) {
            // A single INTERCHANGE result at score 1.0 is returned before any place or admin work
            // is done.
            results.add(buildResult(request.getQuery(), TokenType.INTERCHANGE, 1.0d));
            return new WholeQueryIdentifyResponse(results);
        }

        // compose a pseudo-request & context for the place understanders
        PlaceSearchRequest placeSearchRequest = new PlaceSearchRequest();
        placeSearchRequest.setQuery(query);
        // Lite requests put the place request into light search mode before the understanders see
        // it.
        if (request.isLite()) {
            placeSearchRequest.setLightSearch();
        }

        // The same center is used for the nearby-country lookup, the admin tagging context and the
        // tagger call.
        GeoCode searchCenter = new GeoCode(request.getLat(), request.getLon());
        placeSearchRequest.setSearchLat(request.getLat());
        placeSearchRequest.setSearchLon(request.getLon());

        PlaceSearchContext placeSearchContext = new PlaceSearchContext();
        // Seeds the expanded queries with the raw query; identifyPlace later replaces this set
        // with the rewritten forms.
        placeSearchContext.getExpendedQueries().add(query);

        // The nearby countries decide the query languages, and both are read by the category,
        // rewrite and brand steps of identifyPlace.
        Collection<ACCountry> nearbyCountries = QueryIdentifierHelper.getNearbyCountry(searchCenter);
        placeSearchContext.setNearByCountries(nearbyCountries);
        placeSearchContext.setQueryLangs(PoiMultilangHelper.getLanguages(nearbyCountries));

        // 1. identify place
        List<WholeQueryResult> placeIdentifiedResult = new ArrayList<WholeQueryResult>();
        // Place identification gates everything after it: if no place step matches, identify
        // returns empty and admin tagging never runs.
        placeIdentifiedResult = identifyPlace(placeSearchRequest, placeSearchContext, request.getTokenTypes());
        if (CollectionUtils.isEmpty(placeIdentifiedResult)) {
            return EMPTY_RESPONSE;
        }

        // This return must stay ahead of step 2, because adminTagger is null in this mode.
        if (onlyIdentifyPlace) {
            // only place identification is requried, so place result can be directly returned.
            results.addAll(placeIdentifiedResult);
            Collections.sort(results, RANKER);
            return new WholeQueryIdentifyResponse(results);
        }

        // 2. then admin tagging
        QueryIdentifierContext wqiContext = new QueryIdentifierContext(searchCenter, KnowledgeUtil.getInstance().parseACCountry(request.getCountry()));
        List<TaggingCandidate> adminCandidates = null;
        try {
            wqiContext.setRequestLanguage(request.getLanguage());
            wqiContext.setContainsGoodWholeQuery(true);
            // If this throws IOException, adminCandidates stays null, and every later check treats
            // that as having no candidates.
            adminCandidates = adminTagger.generateTaggingCandidate(searchCenter, wqiContext, query);
        } catch (IOException e) {
        }
        // 3. post process based on scenarios
        // China: a query without admin candidates that standardizes to a street with a suffix type also gets an UNKNOWN result
        if (ACCountry.CHINA == wqiContext.getRequestCountry() && placeIdentifiedResult.size() == 1 && CollectionUtils.isEmpty(adminCandidates)) {
            // The cache is looked up with China and the first of its languages; a null cache skips
            // this step.
            RegionStdCache cache = StdCacheManager.getRegionCache(ACCountry.CHINA, ACCountry.CHINA.getLanguages().get(0));
            if (cache != null) {
                Street st = cache.getStdStreet(query, true);
                if (st != null && StringUtils.isNotEmpty(st.getSuffixStreetType())) {
                    // Scored 0.0 so that, after the descending sort, it ranks at or below every
                    // other result.
                    results.add(buildResult(placeSearchRequest.getQuery(), TokenType.UNKNOWN, 0.0d));
                }
            }
        }
        // Each of these holds at most one candidate; if a later candidate qualifies for the same
        // role, it overwrites the earlier one, so the last one wins.
        TaggingCandidate topcity = null;
        TaggingCandidate state = null;

        List<TaggingCandidate> nonStateTopcity = new ArrayList<TaggingCandidate>();
        if (!CollectionUtils.isEmpty(adminCandidates)) {
            for (TaggingCandidate adminCandidate : adminCandidates) {
                boolean hasOtherTag = false;
                boolean hasCity = false;
                boolean hasTopcity = false;
                boolean hasState = false;
                for (Tag tag : adminCandidate.getTagList()) {
                    // TOPCITY also sets hasCity, so a candidate tagged TOPCITY plus STATE is not
                    // treated as a state.
                    if (Tag.TagType.TOPCITY.equals(tag.getType())) {
                        hasTopcity = true;
                        hasCity = true;
                    } else if (Tag.TagType.CITY.equals(tag.getType())) {
                        hasCity = true;
                    } else if (Tag.TagType.STATE.equals(tag.getType())) {
                        hasState = true;
                    } else if (!Tag.TagType.COUNTRY.equals(tag.getType())
                            && !Tag.TagType.IMPLICIT_COUNTRY.equals(tag.getType())) {
                        hasOtherTag = true;
                    }
                }
                // COUNTRY and IMPLICIT_COUNTRY tags are ignored. For example, [STATE, COUNTRY]
                // becomes state, [TOPCITY] becomes topcity, [TOPCITY, STATE] also becomes topcity,
                // and [CITY], or anything with another tag type, goes to nonStateTopcity.
                if (hasState && !hasOtherTag && !hasCity) {
                    state = adminCandidate;
                } else if (hasTopcity && !hasOtherTag) {
                    topcity = adminCandidate;
                } else {
                    nonStateTopcity.add(adminCandidate);
                }
            }
        }

        boolean isCategory = false;
        boolean placeIsLandmark = false;
        if (CollectionUtils.isNotEmpty(placeIdentifiedResult)) {
            // Only the type of the first token of the first place result decides the category or
            // landmark handling.
            WholeQueryResult firstResult = placeIdentifiedResult.get(0);
            if (CollectionUtils.isNotEmpty(firstResult.getTokens())) {
                TokenType placeType = firstResult.getTokens().get(0).getType();
                if (placeType == TokenType.CATEGORY) {
                    isCategory = true;
                } else if (placeType == TokenType.LANDMARK) {
                    placeIsLandmark = true;
                    // The landmark result is added here, and placeIsLandmark later stops the full
                    // place list from being appended, so any further place results are dropped.
                    results.add(firstResult);
                }
            }
        }

        if (!CollectionUtils.isEmpty(adminCandidates)) {
            if (topcity != null) {
                // Topcity and state candidates enter at a fixed score of 1.0, whatever their own
                // score.
                results.add(buildResult(topcity, 1.0d));
            }
            if (state != null) {
                results.add(buildResult(state, 1.0d));
            }
            // a category place result skips the remaining admin candidates
            if (!isCategory) {
                // reduce non-state admin score
                for (TaggingCandidate adminCandidate : nonStateTopcity) {
                    // Place results are always non-empty at this point, because an empty list
                    // returned earlier, so every unknown candidate is skipped.
                    if (!CollectionUtils.isEmpty(placeIdentifiedResult) && adminCandidate.isUnknown()) {
                        continue;
                    }
                    // For example, a score of 0.9 becomes 0.5, while a score of 0.3 would give
                    // -0.1 and is clamped to 0.0.
                    double score = adminCandidate.getScore() - 0.4d;
                    if (score < 0d) {
                        score = 0.0d;
                    }
                    results.add(buildResult(adminCandidate, score));
                }
            }
        }

        // Place results are added only when no top city or state matched and the first place
        // result is not a landmark. For example, a query matching both a top city and a brand
        // yields the city result only.
        if (topcity == null && state == null && !placeIsLandmark) {
            if (CollectionUtils.isNotEmpty(placeIdentifiedResult)) {
                results.addAll(placeIdentifiedResult);
            }
        }

        if (!results.isEmpty()) {
            // Sorting mixes the place and admin entries into a single ranking by score.
            Collections.sort(results, RANKER);
            return new WholeQueryIdentifyResponse(results);
        } else {
            return EMPTY_RESPONSE;
        }
    }

    /**
     * Runs every step of the cascade, because the empty type list allows all types.
     */
    public List<WholeQueryResult> identifyPlace(PlaceSearchRequest request, PlaceSearchContext context) {
        return identifyPlace(request, context, EMPTY_TOKENTYPE_LIST);
    }

    /**
     * Steps run in a fixed order, and each returns at its first match, so order sets priority:
     * popular street, exact category, rewrite (which never returns), exact brand, landmark,
     * airport terminal, popular POI, popular brand, fuzzy category, then fuzzy brand. Every step
     * after the popular street check is skipped when its token type is not requested, and an empty
     * list is returned if none match.
     */
    public List<WholeQueryResult> identifyPlace(PlaceSearchRequest request, PlaceSearchContext context, List<TokenType> tokenTypes) {
        final String query = request.getQuery();
        // Step 0: popular street detection

        try {
            // This check runs whatever token types are requested. Any exception thrown here lets
            // the cascade continue with the category step.
            boolean isPopularStreet = PopularStreetIdentifier.getInstance().identifyPopularStreet(query);
            if (isPopularStreet) {
                List<WholeQueryResult> ret = new ArrayList<WholeQueryResult>();
                ret.add(buildResult(request.getQuery(), TokenType.STREET_NAME, 1.0d));
                // When landmarks are allowed and the street name collides with a landmark, a
                // second LANDMARK result is added, also at 1.0.
                if (containsTokenType(tokenTypes, TokenType.LANDMARK)
                        && CollisionIdentifer.isPopularStreetCollisionWithLandmark(Region.getCurrentRegion(), query)) {
                    ret.add(buildResult(request.getQuery(), TokenType.LANDMARK, 1.0d));
                }
                return ret;
            }
        } catch (Exception e) {

        }
        // Step 1: Exact Category Based Understanding
        CategoryLabelUnderstander categoryLabelUnderstander = new CategoryLabelUnderstander();
        if (containsTokenType(tokenTypes, TokenType.CATEGORY)) {
            STimer.push("CategoryLabelUnderstander-Exact");
            // The finally block pops the timer even when a result is returned from inside the try.
            try {
                List<CategoryConfidence> ret = categoryLabelUnderstander.matchExactCategoryLabel(request.getQuery(), context.getQueryLangs());
                if (CollectionUtils.isNotEmpty(ret)) {
                    // Only the first confidence entry is used, in whatever order the understander
                    // returns them.
                    CategoryConfidence categoryConfidence = ret.iterator().next();
                    String id = null;
                    if (categoryConfidence.getCategory() != null) {
                        // Without a category, the id stays null and the token carries no id.
                        id = String.valueOf(categoryConfidence.getCategory().getCategoryId());
                    }
                    return Arrays.asList(buildResult(request.getQuery(), TokenType.CATEGORY, categoryConfidence.getConfidence(), false, id));
                }
            } catch (IOException e) {

            } finally {
                STimer.pop();
            }
        }

        // Step 2: QueryRewrite
        STimer.push("queryrewrite");
        // Trimming and lowercasing with Locale.ROOT keeps the rewrite input independent of the
        // JVM's default locale.
        Collection<String> expandedQueries = QueryRewriter.rewrite(request.getQuery().trim().toLowerCase(Locale.ROOT),
                context.getNearByCountries(), context.getQueryLangs());
        // Copying into a HashSet makes the cast to Set on the next line hold. The result replaces
        // the set seeded by identify, before the later understanders receive the context.
        expandedQueries = new HashSet<String>(expandedQueries);
        context.setExpandedQueries((Set<String>) expandedQueries);
        STimer.pop();

        // Step 3: Exact Brand Understanding
        if (containsTokenType(tokenTypes, TokenType.TOP_BRAND)) {
            Map<String, Double> brandConfidence = null;
            STimer.push("BrandTagUnderstander-Exact");
            BrandTagUnderstander brandUnderstander = new BrandTagUnderstander();
            brandConfidence = brandUnderstander.understandExactQuery(request, context);
            STimer.pop();
            if (brandConfidence != null && !brandConfidence.isEmpty()) {
                // Which brand is taken as first depends on the iteration order of the returned
                // map.
                Map.Entry<String, Double> entry = brandConfidence.entrySet().iterator().next();
                String brand = entry.getKey();
                double confidence = entry.getValue();
                return Arrays.asList(buildResult(request.getQuery(), TokenType.TOP_BRAND, confidence, false, brand));
            }
        }

        // Step 4: Landmark placetype understanding
        if (containsTokenType(tokenTypes, TokenType.LANDMARK)) {
            STimer.push("LandmarkQueryUnderstander");
            LandmarkQueryUnderstander landmarkUnderstander = new LandmarkQueryUnderstander();
            Map<String, Double> scoreMap = landmarkUnderstander.understandQuery(request, context);
            STimer.pop();
            if (scoreMap != null && !scoreMap.isEmpty()) {
                // Any non-empty score map yields LANDMARK at 1.0; the values in the map are not
                // used.
                return Arrays.asList(buildResult(request.getQuery(), TokenType.LANDMARK, 1.0d));
            }

            // Airport terminal understanding
            List<QueryTokenUnderstanding> queryTokenUnderstanding = AirportQueryUnderstander.recognizeTerminal(
                    CategoryTokenUnderstander.recognizeCategoryToken(request.getQuery(), context.getQueryLangs())
            );
            // The terminal tokens are stored on the context before AirportQueryUnderstander runs
            // with that same context.
            context.getQueryIdentifier().setQueryTokenUnderstanding(queryTokenUnderstanding);
            STimer.push("AirportQueryUnderstander");
            scoreMap = new AirportQueryUnderstander().understandQuery(request, context);
            if (scoreMap != null && !scoreMap.isEmpty()) {
                // The timer is popped on both paths so that push and pop stay balanced.
                STimer.pop();
                // An airport match scores only 0.10, far below the 1.0 of a direct landmark match.
                return Arrays.asList(buildResult(request.getQuery(), TokenType.LANDMARK, 0.10));
            }
            STimer.pop();

            // 4.1 Popular POI Understanding's Exact
            List<WholeQueryResult> exactPopularPoiQuery = identifyPopularPoi(request, context);
            if (CollectionUtils.isNotEmpty(exactPopularPoiQuery)) {
                return exactPopularPoiQuery;
            }
        }
        if (containsTokenType(tokenTypes, TokenType.POI_NAME)) {
            STimer.push("PopularBrandUnderstander");
            Map<String, Double> brandConfidence = new PopularBrandUnderstander().understandQuery(request, context);
            STimer.pop();
            if (brandConfidence != null && !brandConfidence.isEmpty()) {
                // HIGHFREQ_BRAND takes precedence over EXACT_BRAND, and scores are scaled by 0.1,
                // so 0.8 becomes 0.08. A map with neither key falls through to step 5.
                if (brandConfidence.containsKey("HIGHFREQ_BRAND")) {
                    return Arrays.asList(buildResult(request.getQuery(), TokenType.TOP_BRAND, 0.1 * brandConfidence.get("HIGHFREQ_BRAND")));
                } else if (brandConfidence.containsKey("EXACT_BRAND")) {
                    return Arrays.asList(buildResult(request.getQuery(), TokenType.POI_NAME, 0.1 * brandConfidence.get("EXACT_BRAND")));
                }
            }
        }

        // Step 5: Fuzzy Category Based Understanding
        if (containsTokenType(tokenTypes, TokenType.CATEGORY)) {
            STimer.push("CategoryLabelUnderstander-Fuzzy");
            try {
                List<CategoryConfidence> ret = categoryLabelUnderstander.matchFuzzyCategoryLabel(request.getQuery(), context.getQueryLangs());
                if (CollectionUtils.isNotEmpty(ret)) {
                    CategoryConfidence categoryConfidence = ret.iterator().next();
                    String id = null;
                    if (categoryConfidence.getCategory() != null) {
                        id = String.valueOf(categoryConfidence.getCategory().getCategoryId());
                    }
                    // For example, a confidence of 0.97 returns a non-fuzzy CATEGORY at 0.97,
                    // while 0.9 returns a fuzzy one at 0.8.
                    if (categoryConfidence.getConfidence() >= 0.95) {
                        return Arrays.asList(buildResult(request.getQuery(), TokenType.CATEGORY, categoryConfidence.getConfidence(), false, id));
                    } else {
                        // below threshold: marked fuzzy with reduced confidence
                        return Arrays.asList(buildResult(request.getQuery(), TokenType.CATEGORY, categoryConfidence.getConfidence() - 0.1d, true, id));
                    }
                }
            } catch (IOException e) {

            } finally {
                STimer.pop();
            }

        }

        // Step 6: Fuzzy Brand Understanding
        if (containsTokenType(tokenTypes, TokenType.TOP_BRAND)) {
            Map<String, Double> brandConfidence = null;
            STimer.push("BrandTagUnderstander-Fuzzy");
            BrandTagUnderstander brandUnderstander = new BrandTagUnderstander();
            brandConfidence = brandUnderstander.understandFuzzyQuery(request, context);
            STimer.pop();
            if (brandConfidence != null && !brandConfidence.isEmpty()) {
                Map.Entry<String, Double> entry = brandConfidence.entrySet().iterator().next();
                String brand = entry.getKey();
                double confidence = entry.getValue();
                // Fuzzy brand matches keep their confidence but are flagged fuzzy.
                return Arrays.asList(buildResult(request.getQuery(), TokenType.TOP_BRAND, confidence, true, brand));
            }
        }

        // An empty list here makes identify return EMPTY_RESPONSE.
        return Collections.emptyList();
    }

    private static boolean containsTokenType(Collection<TokenType> expectedTypes, TokenType candidate) {
        // A null or empty collection means no filter, so every type counts as requested.
        return CollectionUtils.isEmpty(expectedTypes) || expectedTypes.contains(candidate);
    }

    private static List<WholeQueryResult> identifyPopularPoi(PlaceSearchRequest request, PlaceSearchContext context) {
        STimer.push("ExtendRadiusPopularPoiUnderstander");
        Map<String, Double> popularPoiConfidence = new ExtendRadiusPopularPoiUnderstander().understandQuery(request, context);
        STimer.pop();
        if (popularPoiConfidence != null && !popularPoiConfidence.isEmpty()) {
            // An exact popular match becomes a landmark only when the config enables it; otherwise
            // the WORDGRAM_POPULAR branch is still tried. Scores are scaled by 0.1, so 0.7 becomes
            // 0.07.
            if (popularPoiConfidence.containsKey("EXACT_MATCH_POPULAR") && KnowledgeConfig.supportExactPopularKeyLandmarkRecoginze()) {
                return Arrays.asList(buildResult(request.getQuery(), TokenType.LANDMARK, 0.1 * popularPoiConfidence.get("EXACT_MATCH_POPULAR")));
            } else if (popularPoiConfidence.containsKey("WORDGRAM_POPULAR")) {
                WholeQueryResult primary = buildResult(request.getQuery(), TokenType.POI_NAME,
                        0.1 * popularPoiConfidence.get("WORDGRAM_POPULAR"));
                // A second UNKNOWN result at 0.0 accompanies the POI_NAME result, so the
                // two-element list always ranks POI_NAME first.
                WholeQueryResult secondary = buildResult(request.getQuery(), TokenType.UNKNOWN, 0.0);
                return Arrays.asList(primary, secondary);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Builds one result per map entry, each a single whole-query token of the given type, scored
     * by that entry's value.
     */
    private static WholeQueryIdentifyResponse buildIdentifyResponse(WholeQueryIdentifyRequest request, Map<String, Double> exactBrandConfidence, TokenType type) {
        List<WholeQueryResult> wholeQueryResults = new ArrayList<WholeQueryResult>();
        for (Map.Entry<String, Double> entry : exactBrandConfidence.entrySet()) {
            WholeQueryResult result = new WholeQueryResult();
            Token token = new Token();
            token.setToken(request.getQuery());
            token.setType(type);

            result.setTokens(Arrays.asList(token));
            result.setScore(entry.getValue());
            wholeQueryResults.add(result);
        }
        return new WholeQueryIdentifyResponse(wholeQueryResults);
    }

    private static WholeQueryResult buildResult(String userInput, TokenType type, double confidence) {
        // Used for results that are not fuzzy and carry no id.
        return buildResult(userInput, type, confidence, false, null);
    }

    /**
     * Every result built here has exactly one token, spanning the whole user input, with the
     * confidence as the result score.
     */
    private static WholeQueryResult buildResult(String userInput, TokenType type, double confidence, boolean fuzzy, String id) {
        WholeQueryResult result = new WholeQueryResult();
        Token token = new Token();
        token.setToken(userInput);
        token.setType(type);
        token.setFuzzy(fuzzy);
        token.setId(id);
        result.setTokens(Arrays.asList(token));
        result.setScore(confidence);
        return result;
    }

    private static WholeQueryResult buildResult(TaggingCandidate tagging) {
        // Keeps the candidate's own score unchanged.
        return buildResult(tagging, tagging.getScore());
    }

    /**
     * Converts each tag into a token through AddressTagHelper, preserving tag order; the given
     * score replaces the candidate's own score.
     */
    private static WholeQueryResult buildResult(TaggingCandidate tagging, double score) {
        WholeQueryResult identifyResult = new WholeQueryResult();
        List<Tag> taggingList = tagging.getTagList();
        List<Token> identifyTokenList = new ArrayList<Token>();
        for (Tag taggingToken : taggingList) {
            identifyTokenList.add(AddressTagHelper.transformToQueryIdentifierToken(taggingToken));
        }
        identifyResult.setTokens(identifyTokenList);
        identifyResult.setScore(score);
        return identifyResult;
    }
}
