/*
 * Classifies a whole search query as a category, brand, landmark, POI name or address, and returns
 * results ranked by score. identify builds a place search request and context from the request's
 * query and coordinates, then runs identifyPlace. identifyPlace tries understanders from strict
 * exact matches down to fuzzy ones and stops at the first hit. Unless the instance is place-only,
 * identify then merges that hit with candidates from the admin tagger. Results are sorted highest
 * score first, and the shared empty response stands for no result. Stages are timed through STimer
 * push and pop calls.
 */
package com.fenvovel.query.knowledge.queryidentifier;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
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
import com.fenvovel.onboard.search.places.queryunderstanding.ExtendRadiusPopularPoiUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.LandmarkQueryUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.PopularBrandUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryRewriter;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.WholeQueryIdentifier;
import com.fenvovel.query.knowledge.address.AddressTagHelper;
import com.fenvovel.query.knowledge.address.OnboardAdminTagger;
import com.fenvovel.query.knowledge.address.street.PopularStreetIdentifier;
import com.fenvovel.query.knowledge.parser.Token;
import com.fenvovel.query.knowledge.parser.TokenType;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyRequest;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyResponse;
import com.fenvovel.query.knowledge.parser.WholeQueryResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * this class is onboard implementation of identify query, for example identify this is
 * category/landmark/brand ...
 */
public class OnboardWholeQueryIdentifier implements WholeQueryIdentifier {
    /**
     * Shared instance returned on every miss, so callers receive the same object each time rather
     * than a fresh empty response.
     */
    static final WholeQueryIdentifyResponse EMPTY_RESPONSE = new WholeQueryIdentifyResponse();

    /**
     * Orders results by descending score: with scores 0.5 and 1.0, the 1.0 result sorts first,
     * because the arguments are swapped into Double.compare.
     */
    private static final Comparator<WholeQueryResult> RANKER = new Comparator<WholeQueryResult>() {
        @Override
        public int compare(WholeQueryResult r1, WholeQueryResult r2) {
            return Double.compare(r2.getScore(), r1.getScore());
        }
    };

    /**
     * Created only when the instance is not place-only; in place-only mode identify returns before
     * reaching the tagger, so the null here is not dereferenced.
     */
    OnboardAdminTagger adminTagger = null;

    Region region = Region.getCurrentRegion();
    boolean onlyIdentifyPlace = false;

    /**
     * Passing true restricts identify to the place understanders and skips creating the admin
     * tagger.
     */
    public OnboardWholeQueryIdentifier(boolean onlyIdentifyPlace) {
        this.onlyIdentifyPlace = onlyIdentifyPlace;
        if (!onlyIdentifyPlace) {
            adminTagger = new OnboardAdminTagger(false);
        }
    }

    @Override
    public WholeQueryIdentifyResponse identify(WholeQueryIdentifyRequest request) {
        List<WholeQueryResult> results = new ArrayList<WholeQueryResult>();
        String query = request.getQuery();
        PlaceSearchRequest placeSearchRequest = new PlaceSearchRequest();
        placeSearchRequest.setQuery(query);
        GeoCode nearby = new GeoCode(request.getLat(), request.getLon());
        placeSearchRequest.setSearchLat(request.getLat());
        placeSearchRequest.setSearchLon(request.getLon());
        PlaceSearchContext context = new PlaceSearchContext();
        // Seeds the expanded query list with the raw query before any rewriting happens.
        context.getExpendedQueries().add(query);
        // The query languages come from the countries near the request coordinates; the category
        // label matching in identifyPlace receives these languages.
        context.setQueryLangs(PoiMultilangHelper.getLanguages(QueryIdentifierHelper.getNearbyCountry(nearby)));
        List<WholeQueryResult> placeIdentifyResults = null;
        try {
            // A query recognized as a popular street skips place identification entirely.
            // placeIdentifyResults then stays null and the method returns the empty response
            // below. An IOException here is swallowed with the same effect.
            if (!PopularStreetIdentifier.getInstance().identifyPopularStreet(query)) {
                placeIdentifyResults = identifyPlace(placeSearchRequest,
                        context);
            }
        } catch (IOException e) {
        }

        // Address tagging is attempted only when some place result exists, so a query matching no
        // place understander yields nothing even if it names an admin area.
        if (CollectionUtils.isEmpty(placeIdentifyResults)) {
            return EMPTY_RESPONSE;
        }

        // Place-only mode returns the place results unmerged, sorted by score.
        if (onlyIdentifyPlace) {
            results.addAll(placeIdentifyResults);
            Collections.sort(results, RANKER);
            return new WholeQueryIdentifyResponse(results);
        }

        // build address identify result
        QueryIdentifierContext identifierContext = new QueryIdentifierContext(nearby,
                ACCountry.parse(request.getCountry()));
        List<TaggingCandidate> taggingCandidates = null;
        try {
            // The context is filled before generateTaggingCandidate reads it. An IOException
            // leaves taggingCandidates null, which later steps treat the same as an empty list.
            identifierContext.setRequestLanguage(request.getLanguage());
            identifierContext.setContainsGoodWhat(true);
            taggingCandidates = adminTagger.generateTaggingCandidate(nearby, identifierContext, query);
        } catch (IOException e) {
        }

        // For China, a single place result with no admin candidate is checked against the
        // standardized street cache for the first of CHINA's languages. If the query standardizes
        // to a street with a suffix type, an UNKNOWN result scored 0.0 is added, which sorts below
        // any positive-scored result.
        if(ACCountry.CHINA == identifierContext.getRequestCountry() && placeIdentifyResults.size() == 1 &&
                CollectionUtils.isEmpty(taggingCandidates)) {
            //who,what or where, it depend on tagger's result.
            RegionStdCache regionStdCache = StdCacheManager.getRegionCache(ACCountry.CHINA,
                    (ACLanguage) ACCountry.CHINA.getLanguages().get(0));
            if (regionStdCache != null) {
                Street street = regionStdCache.getStdStreet(query, true);
                if (street != null && StringUtils.isNotEmpty(street.getSuffixStreetType())) {
                    results.add(buildResult(placeSearchRequest.getQuery(), TokenType.UNKNOWN, 0.0));
                }
            }
        }

        TaggingCandidate topcityCandidate = null;
        TaggingCandidate stateCandidate = null;
        List<TaggingCandidate> formalCandidates = new ArrayList<TaggingCandidate>();
        // Candidates are split by their tags, with COUNTRY and IMPLICIT_COUNTRY tags ignored. A
        // candidate whose remaining tags are only STATE becomes the state candidate. One with
        // TOPCITY and nothing outside the city and state kinds becomes the top-city candidate.
        // Anything else is formal. For example, [STATE, COUNTRY] gives state, [TOPCITY, STATE]
        // gives top-city, and [CITY] gives formal. When several candidates qualify for the same
        // slot, the later one replaces the earlier.
        if(!CollectionUtils.isEmpty(taggingCandidates)) {
            for(TaggingCandidate candidate : taggingCandidates) {
                boolean hasStateTag = false;
                boolean hasOtherTag = false;
                boolean hasCityTag = false;
                boolean hasTopCityTag = false;
                for(Tag tag: candidate.getTagList()) {
                    if(Tag.TagType.TOPCITY.equals(tag.getType())) {
                        hasTopCityTag = true;
                        hasCityTag = true;
                        continue;
                    }
                    if(Tag.TagType.CITY.equals(tag.getType())) {
                        hasCityTag = true;
                        continue;
                    }
                    if (Tag.TagType.STATE.equals(tag.getType())) {
                        hasStateTag = true;
                        continue;
                    }
                    if(!(Tag.TagType.COUNTRY.equals(tag.getType()) || Tag.TagType.IMPLICIT_COUNTRY.equals(tag.getType()))) {
                        hasOtherTag = true;
                    }
                }

                if(hasStateTag && !hasOtherTag && !hasCityTag){
                    stateCandidate = candidate;
                } else if(hasTopCityTag && !hasOtherTag) {
                    topcityCandidate = candidate;
                } else {
                    formalCandidates.add(candidate);
                }
            }
        }

        boolean hasLandMark = false;
        boolean hasCategory = false;
        // Only the first token of the first place result decides. A category suppresses the formal
        // address candidates below. A landmark is added right away and keeps the place results
        // from being added again at the end.
        if(CollectionUtils.isNotEmpty(placeIdentifyResults)) {
            WholeQueryResult poiResult = placeIdentifyResults.get(0);
            if(CollectionUtils.isNotEmpty(poiResult.getTokens())) {
                TokenType poiType = poiResult.getTokens().get(0).getType();
                if(poiType == TokenType.CATEGORY) {
                    hasCategory = true;
                } else if(poiType == TokenType.LANDMARK) {
                    hasLandMark = true;
                    results.add(poiResult);
                }
            }
        }

        if(!CollectionUtils.isEmpty(taggingCandidates)) {
            // Top-city and state candidates are added at a full score of 1.0, regardless of their
            // own score.
            if(topcityCandidate != null) {
                WholeQueryResult hybridResult = buildResult(topcityCandidate, 1.0);
                results.add(hybridResult);
            }
            if(stateCandidate != null) {
                WholeQueryResult hybridResult = buildResult(stateCandidate ,1.0);
                results.add(hybridResult);
            }

            if(!hasCategory) {
                for (TaggingCandidate candidate : formalCandidates) {
                    // placeIdentifyResults is non-empty at this point, so only candidates not
                    // marked unknown are added.
                    if ((CollectionUtils.isEmpty(placeIdentifyResults) || !candidate.isUnknown())) {
                        double score = candidate.getScore() - 0.4;//give a little suppress for formal candidates to make poi result at first.
                        // A score under 0.4 is clamped to 0.0 rather than going negative: 0.9
                        // becomes 0.5, while 0.3 becomes 0.0.
                        if (score < 0.0) {
                            score = 0.0;
                        }
                        WholeQueryResult unknownResult = buildResult(candidate, score);
                        results.add(unknownResult);
                    }
                }
            }
        }

        // Place results join only when no top-city, state or landmark result was produced; in the
        // landmark case the first place result was already added above.
        if(topcityCandidate == null && stateCandidate == null && !hasLandMark &&
                CollectionUtils.isNotEmpty(placeIdentifyResults)) {
            results.addAll(placeIdentifyResults);
        }

        if (results.isEmpty()) {
            return EMPTY_RESPONSE;
        } else {
            Collections.sort(results, RANKER);
            return new WholeQueryIdentifyResponse(results);
        }
    }

    /**
     * This the main method for algorithm. The basic idea is try from a stricter way to softer at last.
     */
    public List<WholeQueryResult> identifyPlace(PlaceSearchRequest request,
                                                PlaceSearchContext context) {
        // Exact match category label like panera bread, it highest ranked.
        CategoryLabelUnderstander categoryLabelUnderstander = new CategoryLabelUnderstander();
        // Each stage pushes a named timer and pops it afterwards. The finally blocks keep the pop
        // in place even when an IOException is swallowed.
        STimer.push("CategoryLabelUnderstander-Exact");

        try {
            // Only the first matched category's confidence becomes the score. An IOException falls
            // through to the next stage.
            List<CategoryConfidence> matchedCategories = categoryLabelUnderstander.matchExactCategoryLabel(request
                    .getQuery(), context.getQueryLangs());
            if (CollectionUtils.isNotEmpty(matchedCategories)) {
                WholeQueryResult result = buildResult(request.getQuery(), TokenType.CATEGORY,
                        matchedCategories.iterator().next().getConfidence());
                return Arrays.asList(result);
            }
        } catch (IOException ex) {
            // omit exception.
        } finally {
            STimer.pop();
        }

        // to judge landmark of mcdonalds or popular poi(walmart),
        // we need to rewrite query first to generate poi queries for judgement for exact match.
        STimer.push("queryrewrite");
        // The query is trimmed and lower-cased before rewriting. The rewritten list is stored in
        // the context before the brand stage, which is given that context.
        List<String> queries = QueryRewriter.commonRewrite(Arrays.asList(request.getQuery().trim().toLowerCase()));
        context.setExpandedQueries(queries);
        STimer.pop();

        // Exact match brand identifier first level identify.
        STimer.push("BrandTagUnderstander-Exact");

        BrandTagUnderstander brandTagUnderstander = new BrandTagUnderstander();
        // Only the first map entry's value becomes the score, so which entry that is depends on
        // the iteration order of the returned map.
        Map<String, Double> exactMathedBrands = brandTagUnderstander.understandExactQuery(request, context);
        STimer.pop();

        if (exactMathedBrands != null && !exactMathedBrands.isEmpty()) {
            WholeQueryResult result = buildResult(request
                    .getQuery(), TokenType.TOP_BRAND, exactMathedBrands.entrySet()
                    .iterator().next().getValue());
            return Arrays.asList(result);
        }

        // Exact landmark identify.
        STimer.push("LandmarkQueryUnderstander");

        LandmarkQueryUnderstander landmarkQueryUnderstandR = new LandmarkQueryUnderstander();
        Map<String, Double> landmarks = landmarkQueryUnderstandR.understandQuery(request, context);
        STimer.pop();

        // Any landmark hit scores a fixed 1.0; the map's values are ignored.
        if (landmarks != null && !landmarks.isEmpty()) {
            WholeQueryResult result = buildResult(request
                    .getQuery(), TokenType.LANDMARK, 1.0);
            return Arrays.asList(result);
        }

        // Exact airport identify.
        STimer.push("AirportQueryUnderstander");

        AirportQueryUnderstander ropeDayAirportQueryUnderstander = new AirportQueryUnderstander();
        Map<String, Double> airports = ropeDayAirportQueryUnderstander.understandQuery(request,
                context);
        // Airport hits are typed LANDMARK but get a fixed low score of 0.1.
        if (airports != null && !airports.isEmpty()) {
            WholeQueryResult result = buildResult(request
                    .getQuery(), TokenType.LANDMARK, 0.1);
            return Arrays.asList(result);
        }
        STimer.pop();

        // Exact match with radius extended understand for popular
        // poi(rope-day) or landmark(mcdonalds or walmart)
        STimer.push("ExtendRadiusPopularPoiUnderstander");

        ExtendRadiusPopularPoiUnderstander extendRadiusPopularPoiUnderstander = new ExtendRadiusPopularPoiUnderstander();
        Map<String, Double> extendRadiusPopularPoiScores = extendRadiusPopularPoiUnderstander
                .understandQuery(request, context);
        STimer.pop();

        if (extendRadiusPopularPoiScores != null && !extendRadiusPopularPoiScores
                .isEmpty()) {
            // Outside the CN region, an exact popular match becomes a LANDMARK scaled by 0.1, so
            // 3.0 becomes 0.3. Otherwise, a word-gram popular match yields a POI_NAME result plus
            // an UNKNOWN result at 0 that ranks after it. If neither branch applies, the cascade
            // continues.
            if (extendRadiusPopularPoiScores.containsKey(ExtendRadiusPopularPoiUnderstander.EXACT_POPULAR_KEY)
                    && !Region.is(Region.CN)) {
                // this is not easy to check if mcdonalds is highfreq or not.
                WholeQueryResult result = buildResult(request
                        .getQuery(), TokenType.LANDMARK,
                        0.1 * extendRadiusPopularPoiScores.get(ExtendRadiusPopularPoiUnderstander
                                .EXACT_POPULAR_KEY));
                return Arrays.asList(result);
            } else if (extendRadiusPopularPoiScores.containsKey(ExtendRadiusPopularPoiUnderstander
                    .WORDGRAM_POPULAR_KEY)) {
                // add for ×××超市
                WholeQueryResult result1 = buildResult(request
                        .getQuery(), TokenType.POI_NAME,
                        0.1 * extendRadiusPopularPoiScores.get(ExtendRadiusPopularPoiUnderstander
                                .WORDGRAM_POPULAR_KEY));
                WholeQueryResult result2 = buildResult(request
                        .getQuery(), TokenType.UNKNOWN, 0);
                return Arrays.asList(result1, result2);
            }
        }

        // Exact match with local radius understand for popular brand (include poi name).
        STimer.push("PopularBrandUnderstander");

        PopularBrandUnderstander brandUnderstandR = new PopularBrandUnderstander();
        Map<String, Double> popularBrandScores = brandUnderstandR.understandQuery(request,
                context);
        STimer.pop();

        if (popularBrandScores != null && !popularBrandScores.isEmpty()) {
            // The high-frequency key wins over the exact-brand key when both are present, and both
            // scores are scaled by 0.1.
            if (popularBrandScores.containsKey(PopularBrandUnderstander.HIGHFREQ_BRAND_KEY)) {
                // popular brand
                WholeQueryResult result = buildResult(request
                        .getQuery(), TokenType.TOP_BRAND,
                        0.1 * popularBrandScores.get(PopularBrandUnderstander.HIGHFREQ_BRAND_KEY));
                return Arrays.asList(result);
            } else if (popularBrandScores.containsKey(PopularBrandUnderstander.EXACT_BRAND_KEY)) {
                // popular poi
                WholeQueryResult result = buildResult(request
                        .getQuery(), TokenType.POI_NAME,
                        0.1 * popularBrandScores.get(PopularBrandUnderstander.EXACT_BRAND_KEY));
                return Arrays.asList(result);
            }
        }

        // Fuzzy match category label like panera bread.
        STimer.push("CategoryLabelUnderstander-Fuzzy");
        try {
            // Reuses the understander instance from the exact category stage.
            List<CategoryConfidence> matchedCategories = categoryLabelUnderstander.matchFuzzyCategoryLabel(
                    request.getQuery(), context.getQueryLangs());
            if (CollectionUtils.isNotEmpty(matchedCategories)) {
                List<WholeQueryResult> results = null;
                CategoryConfidence confidence = matchedCategories.iterator().next();
                // A confidence of at least 0.95 keeps its score and is not marked fuzzy. A lower
                // confidence is marked fuzzy and lowered by 0.1, so 0.9 gives 0.8.
                if (confidence.getConfidence() >= 0.95) {
                    WholeQueryResult result = buildResult(request.getQuery(), TokenType.CATEGORY,
                            confidence.getConfidence(), false);
                    results = Arrays.asList(result);
                } else {
                    WholeQueryResult result = buildResult(request.getQuery(), TokenType.CATEGORY,
                            confidence.getConfidence() - 0.1, true);
                    results = Arrays.asList(result);
                }
                return results;
            }
        } catch (IOException ex) {
        } finally {
            STimer.pop();
        }

        // Fuzzy brand identify.
        STimer.push("BrandTagUnderstander-Fuzzy");

        // Reuses the brand understander from the exact stage, and a hit here is marked fuzzy.
        Map<String, Double> fuzzyMathedBrands = brandTagUnderstander.understandFuzzyQuery(request, context);
        STimer.pop();

        if (fuzzyMathedBrands != null && !fuzzyMathedBrands.isEmpty()) {
            WholeQueryResult result = buildResult(request
                    .getQuery(), TokenType.TOP_BRAND, fuzzyMathedBrands.entrySet()
                    .iterator().next().getValue(), true);
            return Arrays.asList(result);
        }

        // Null, not an empty list, signals no match; identify treats both as empty through
        // CollectionUtils.isEmpty.
        return null;
    }

    /**
     * Builds one result per score entry, each holding a single token with the whole query and the
     * given type. Map keys are ignored, and only the values become scores.
     */
    private static WholeQueryIdentifyResponse buildIdentifyResponse(WholeQueryIdentifyRequest request,
                                                                    Map<String, Double> scores, TokenType type) {
        List<WholeQueryResult> results = new ArrayList<WholeQueryResult>();

        for (Map.Entry<String, Double> entry : scores.entrySet()) {
            WholeQueryResult result = new WholeQueryResult();
            Token token = new Token();
            token.setToken(request.getQuery());
            token.setType(type);
            result.setTokens(Arrays.asList(token));
            result.setScore(entry.getValue());
            results.add(result);
        }

        WholeQueryIdentifyResponse response = new WholeQueryIdentifyResponse(results);

        return response;
    }

    /**
     * Shortcut for a non-fuzzy single-token result.
     */
    private static WholeQueryResult buildResult(String query, TokenType type, double score) {
        return buildResult(query, type, score, false);
    }

    /**
     * Each result built here has exactly one token spanning the whole query.
     */
    private static WholeQueryResult buildResult(String query, TokenType type,
                                                double score, boolean isFuzzy) {
        WholeQueryResult result = new WholeQueryResult();
        Token token = new Token();
        token.setToken(query);
        token.setType(type);
        token.setFuzzy(isFuzzy);
        result.setTokens(Arrays.asList(token));
        result.setScore(score);
        return result;
    }

    /**
     * Keeps the candidate's own score, unlike identify, which passes 1.0 or a reduced score.
     */
    private static WholeQueryResult buildResult(TaggingCandidate candidate) {
        return buildResult(candidate, candidate.getScore());
    }

    /**
     * Converts each tag to a token in tag order, so an address result carries one token per tag of
     * the candidate.
     */
    private static WholeQueryResult buildResult(TaggingCandidate candidate, double score) {
        WholeQueryResult result = new WholeQueryResult();
        List<Tag> tags = candidate.getTagList();
        List<Token> tokens = new ArrayList<Token>();
        for(Tag tag: tags) {
            tokens.add(AddressTagHelper.transformToQueryIdentifierToken(tag));
        }
        result.setTokens(tokens);
        result.setScore(score);
        return result;
    }


}
