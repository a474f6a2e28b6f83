/*
 * Classifies a whole search query and returns candidate interpretations ranked by score. identify
 * builds a place-search request and context from the request's query, location and anchors, then
 * asks identifyPlace for place candidates. Unless the instance was built place-only, it runs the
 * admin tagger and merges its candidates with the place ones. identifyPlace tries a fixed sequence
 * of understanders and returns the one- or two-result list of the first that matches, or null.
 * Every result wraps Token objects built by the private buildResult helpers, and results are
 * sorted by RANKER before being returned.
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
import com.fenvovel.onboard.search.places.queryunderstanding.ContextualPopularBrandUnderstander;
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

public class ContextualWholeQueryIdentifier implements WholeQueryIdentifier {

    /**
     * Shared response whose results list is null; returned when no place candidate is found or
     * nothing ends up in the results.
     */
    static final WholeQueryIdentifyResponse EMPTY_RESPONSE = new WholeQueryIdentifyResponse();

    /**
     * Sorts by score, highest first: scores 0.3 and 1 come out as 1 then 0.3. Collections.sort is
     * stable, so equal scores keep their insertion order.
     */
    private static final Comparator<WholeQueryResult> RANKER = new Comparator<WholeQueryResult>() {
        @Override
        public int compare(WholeQueryResult o1, WholeQueryResult o2) {
            return Double.compare(o2.getScore(), o1.getScore());
        }
    };

    /**
     * Created only when the instance is not place-only; in place-only mode it stays null and
     * identify returns before it is used.
     */
    OnboardAdminTagger adminTagger = null;
    Region region = Region.getCurrentRegion();
    boolean onlyIdentifyPlace = false;

    public ContextualWholeQueryIdentifier(boolean onlyIdentifyPlace) {
        this.onlyIdentifyPlace = onlyIdentifyPlace;
        if (!onlyIdentifyPlace) {
            adminTagger = new OnboardAdminTagger(false);
        }
    }

    @Override
    public WholeQueryIdentifyResponse identify(WholeQueryIdentifyRequest request) {
        List<WholeQueryResult> results = new ArrayList<>();

        // process data
        String query = request.getQuery();
        PlaceSearchRequest psRequest = new PlaceSearchRequest();
        psRequest.setQuery(query);
        // The same location feeds the search request, the language choice for the context and the
        // admin tagging context below.
        GeoCode lastLocation = new GeoCode(request.getLat(), request.getLon());
        psRequest.setSearchLat(request.getLat());
        psRequest.setSearchLon(request.getLon());
        psRequest.setAnchors(request.getCenterPoints());

        PlaceSearchContext searchContext = new PlaceSearchContext();
        searchContext.getExpendedQueries().add(query);
        // Query languages are chosen from the country nearest to the request location, and the
        // category understanders in identifyPlace match against them.
        searchContext.setQueryLangs(PoiMultilangHelper.getLanguages(QueryIdentifierHelper.getNearbyCountry(lastLocation)));

        List<WholeQueryResult> placeCandidates = null;
        try {
            // A query recognised as a popular street skips place identification, and an
            // IOException here leaves the candidates null; both end in the empty response.
            if (PopularStreetIdentifier.getInstance().identifyPopularStreet(query)) {
                placeCandidates = null; // if the query is a strong steet, skip the place identifier
            } else {
                placeCandidates = identifyPlace(psRequest, searchContext);
            }
        } catch (IOException ex) {

        }
        // Everything below runs only with at least one place candidate, so a query with admin tags
        // but no place match yields the empty response.
        if (CollectionUtils.isEmpty(placeCandidates)) {
            return EMPTY_RESPONSE;
        }

        // Place-only mode stops here with the sorted place candidates; admin tagging and merging
        // are skipped.
        if (onlyIdentifyPlace) {
            results.addAll(placeCandidates);
            Collections.sort(results, RANKER);
            return new WholeQueryIdentifyResponse(results);
        }

        QueryIdentifierContext context = new QueryIdentifierContext(lastLocation, ACCountry.parse(request.getCountry()));
        List<TaggingCandidate> adminTagCandidates = null;
        try {
            context.setRequestLanguage(request.getLanguage());
            context.setContainsGoodWhat(true);
            // An IOException leaves adminTagCandidates null, which below is treated like having no
            // admin candidates.
            adminTagCandidates = adminTagger.generateTaggingCandidate(lastLocation, context, query);
        } catch (IOException ex) {

        }
        //override the unknow result, such as "Resurrection Rd 复活路"
        if (ACCountry.CHINA == context.getRequestCountry()) {
            // With one place candidate and no admin tags, a Chinese query for which the region
            // cache returns a street with a suffix street type also gets an UNKNOWN result with
            // score 0, which ranks below any positive-score result.
            if (placeCandidates != null && placeCandidates.size() == 1
                    && CollectionUtils.isEmpty(adminTagCandidates)) {
                RegionStdCache regionCache = StdCacheManager.getRegionCache(ACCountry.CHINA,
                        (ACLanguage) ACCountry.CHINA.getLanguages().get(0));
                if (regionCache != null) {
                    Street street = regionCache.getStdStreet(query, true);
                    if (street != null && StringUtils.isNotEmpty(street.getSuffixStreetType())) {
                        WholeQueryResult result = buildResult(psRequest.getQuery(), TokenType.UNKNOWN, 0);
                        results.add(result);
                    }
                }
            }
        }

        TaggingCandidate stateCand = null;
        TaggingCandidate topCityCand = null;
        List<TaggingCandidate> otherAdminCands = new ArrayList<>();
        if (!CollectionUtils.isEmpty(adminTagCandidates)) {
            //separate admin and other-admin in admin tag candidates.
            for (TaggingCandidate adminTagCandidate : adminTagCandidates) {
                List<Tag> tags = adminTagCandidate.getTagList();
                boolean isOtherAdmin = false;
                boolean isState = false, isTopCity = false, isCity = false;
                for (Tag tag : tags) {
                    // TOPCITY counts as a city too, so a candidate holding it never qualifies as
                    // state-only.
                    if (Tag.TagType.TOPCITY.equals(tag.getType())) {
                        isTopCity = true;
                        isCity = true;
                    } else if (Tag.TagType.CITY.equals(tag.getType())) {
                        isCity = true;
                    } else if (Tag.TagType.STATE.equals(tag.getType())) {
                        isState = true;
                    } else if (!Tag.TagType.COUNTRY.equals(tag.getType())
                            && !Tag.TagType.IMPLICIT_COUNTRY.equals(tag.getType())) {
                        isOtherAdmin = true;
                    }
                }
                //if a query is only a state tag, whether the state tag is treated as same as other POI(exactPoiPart)
                if (isState && !isOtherAdmin && !isCity) {
                    // Reached for tags like [STATE, COUNTRY]; [TOPCITY, STATE] fails here because
                    // the top city also counts as a city and becomes the top-city candidate below,
                    // while [CITY, STATE] goes to otherAdminCands.
                    stateCand = adminTagCandidate;
                    continue;
                }

                //if a query is a topcity or a topcity+state, whether the city tag is treated as same as other POI(exactPoiPart)
                if (isTopCity && !isOtherAdmin) {
                    // Any mix of TOPCITY with STATE, CITY or country tags lands here.
                    topCityCand = adminTagCandidate;
                    continue;
                }
                otherAdminCands.add(adminTagCandidate);
            }
        }
        //if whole query is landmaker, don't handle it as result of multi-combination
        boolean isExactLandmark = false;
        boolean isCategory = false;
        if (CollectionUtils.isNotEmpty(placeCandidates)) {
            // Only the first place candidate's first token is checked: a CATEGORY sets isCategory,
            // while a LANDMARK is added to results at once and flagged so it is not added again
            // below.
            WholeQueryResult placeCandidate0 = placeCandidates.get(0);
            if (CollectionUtils.isNotEmpty(placeCandidate0.getTokens())) {
                if (placeCandidate0.getTokens().get(0).getType() == TokenType.CATEGORY) {
                    isCategory = true;
                } else if (placeCandidate0.getTokens().get(0).getType() == TokenType.LANDMARK) {
                    isExactLandmark = true;
                    results.add(placeCandidate0);
                }
            }

        }
        //trying, MUST handle the only topcity or state or state+admin
        if (!CollectionUtils.isEmpty(adminTagCandidates)) {
            if (topCityCand != null) {
                // Top-city and state candidates get a fixed score of 1 whatever their tagger
                // score.
                results.add(buildResult(topCityCand, 1));
            }

            if (stateCand != null) {
                results.add(buildResult(stateCand, 1));
            }

            // A category place match suppresses every other admin candidate.
            if (!isCategory) {
                for (TaggingCandidate adminTagCandidate : otherAdminCands) {
                    // Unknown admin candidates are skipped while place candidates exist.
                    if (CollectionUtils.isEmpty(placeCandidates) || !adminTagCandidate.isUnknown()) {
                        // Other admin candidates are penalized by 0.4 and floored at 0: a score of
                        // 0.9 becomes 0.5, and 0.25 becomes 0.
                        double score = adminTagCandidate.getScore() - 0.4;
                        if (score < 0.0) {
                            score = 0.0;
                        }
                        results.add(buildResult(adminTagCandidate, score));
                    }
                }
            }
        }
        // Place candidates join the results only when no top city or state was found and the first
        // one was not already added as a landmark.
        if (topCityCand == null && stateCand == null && !isExactLandmark && CollectionUtils.isNotEmpty(placeCandidates)) {
            results.addAll(placeCandidates);
        }

        if (!results.isEmpty()) {
            Collections.sort(results, RANKER);
            return new WholeQueryIdentifyResponse(results);
        } else {
            return EMPTY_RESPONSE;
        }
    }

    /**
     * Tries understanders in a fixed order and returns as soon as one matches: exact category,
     * exact brand, landmark, airport, popular POI, popular brand, fuzzy category, fuzzy brand.
     * Returns null when none matches; the lists it returns come from Arrays.asList and are
     * fixed-size.
     */
    public List<WholeQueryResult> identifyPlace(PlaceSearchRequest request, PlaceSearchContext searchContext) {
        CategoryLabelUnderstander categoryLabelUnderstander = new CategoryLabelUnderstander();

        //Category Label Part
        STimer.push("CategoryLabelUnderstander-Exact");
        // The exact category score is the confidence of the first entry in the list; an
        // IOException falls through to the next step.
        try {
            final List<CategoryConfidence> exactCatConfList = categoryLabelUnderstander
                    .matchExactCategoryLabel(request.getQuery(), searchContext.getQueryLangs());
            if (CollectionUtils.isNotEmpty(exactCatConfList)) {
                WholeQueryResult result = buildResult(request.getQuery(), TokenType.CATEGORY, exactCatConfList.iterator().next().getConfidence());
                return Arrays.asList(result);
            }
        } catch (IOException e) {
            //do nothing
        } finally {
            // Popping in finally keeps the STimer push matched even when the try block returns
            // early or throws.
            STimer.pop();
        }

        //Brand Name Part
        STimer.push("queryrewrite");
        // Expanded queries are set from a rewrite of the trimmed, lower-cased query before any
        // understander that receives searchContext runs.
        searchContext.setExpandedQueries(QueryRewriter.commonRewrite(Arrays.asList(request.getQuery().trim().toLowerCase())));
        STimer.pop();
        STimer.push("BrandTagUnderstander-Exact");
        final BrandTagUnderstander brandTagUnderstander = new BrandTagUnderstander();
        Map<String, Double> topBrandMap = brandTagUnderstander.understandExactQuery(request, searchContext);
        STimer.pop();
        if (topBrandMap != null && !topBrandMap.isEmpty()) {
            // The score is the value of the first entry the map's iterator yields.
            WholeQueryResult result = buildResult(request.getQuery(), TokenType.TOP_BRAND, topBrandMap.entrySet().iterator().next().getValue());
            return Arrays.asList(result);
        }

        //Landmank Tag Part
        STimer.push("LandmarkQueryUnderstander");
        Map<String, Double> landmarkMap = new LandmarkQueryUnderstander().understandQuery(request, searchContext);
        STimer.pop();
        if (landmarkMap != null && !landmarkMap.isEmpty()) {
            // A landmark match scores a fixed 1, while an airport below scores a fixed 0.1 under
            // the same LANDMARK type.
            WholeQueryResult result = buildResult(request.getQuery(), TokenType.LANDMARK, 1);
            return Arrays.asList(result);
        }

        STimer.push("AirportQueryUnderstander");
        Map<String, Double> airportMap = new AirportQueryUnderstander().understandQuery(request, searchContext);
        STimer.pop();
        if (airportMap != null && !airportMap.isEmpty()) {
            WholeQueryResult result = buildResult(request.getQuery(), TokenType.LANDMARK, 0.1);
            return Arrays.asList(result);
        }

        // extended or exact POI identification
        STimer.push("ExtendRadiusPopularPoiUnderstander");
        Map<String, Double> popularPlaceMap = new ExtendRadiusPopularPoiUnderstander().understandQuery(request, searchContext);
        STimer.pop();
        if (popularPlaceMap != null && !popularPlaceMap.isEmpty()) {
            // The exact-popular entry is used only outside the CN region; in CN, or without it,
            // the word-gram entry is tried, and with neither the code goes on to the brand step.
            // Both scale the value by 0.1, e.g. 5 becomes 0.5.
            if (popularPlaceMap.containsKey(ExtendRadiusPopularPoiUnderstander.EXACT_POPULAR_KEY) && !Region.is(Region.CN)) {
                WholeQueryResult result = buildResult(request.getQuery(), TokenType.LANDMARK,
                        0.1 * popularPlaceMap.get(ExtendRadiusPopularPoiUnderstander.EXACT_POPULAR_KEY));
                return Arrays.asList(result);
            } else if (popularPlaceMap.containsKey(ExtendRadiusPopularPoiUnderstander.WORDGRAM_POPULAR_KEY)) {
                WholeQueryResult result0 = buildResult(request.getQuery(), TokenType.POI_NAME,
                        0.1 * popularPlaceMap.get(ExtendRadiusPopularPoiUnderstander.WORDGRAM_POPULAR_KEY));
                // A word-gram match returns two results: the POI_NAME reading and a score-0
                // UNKNOWN reading of the same query.
                WholeQueryResult result1 = buildResult(request.getQuery(), TokenType.UNKNOWN, 0);
                return Arrays.asList(result0, result1);
            }
        }

        // nationwide POI identification
        STimer.push("PopularBrandUnderstander");
        Map<String, Double> popularBrandMap = new ContextualPopularBrandUnderstander().understandQuery(request, searchContext);
        STimer.pop();
        if (popularBrandMap != null && !popularBrandMap.isEmpty()) {
            // High-frequency brand is checked before exact brand, so a map holding both yields
            // TOP_BRAND; either value is scaled by 0.1.
            if (popularBrandMap.containsKey(PopularBrandUnderstander.HIGHFREQ_BRAND_KEY)) {
                WholeQueryResult result = buildResult(request.getQuery(), TokenType.TOP_BRAND,
                        0.1 * popularBrandMap.get(PopularBrandUnderstander.HIGHFREQ_BRAND_KEY));
                return Arrays.asList(result);
            } else if (popularBrandMap.containsKey(PopularBrandUnderstander.EXACT_BRAND_KEY)) {
                WholeQueryResult result = buildResult(request.getQuery(), TokenType.POI_NAME,
                        0.1 * popularBrandMap.get(PopularBrandUnderstander.EXACT_BRAND_KEY));
                return Arrays.asList(result);
            }
        }

        //category Part
        STimer.push("CategoryLabelUnderstander-Fuzzy");
        try {
            final List<CategoryConfidence> fuzzyCatConfList = categoryLabelUnderstander
                    .matchFuzzyCategoryLabel(request.getQuery(), searchContext.getQueryLangs());
            if (CollectionUtils.isNotEmpty(fuzzyCatConfList)) {
                WholeQueryResult result = null;
                CategoryConfidence confidence = fuzzyCatConfList.iterator().next();
                // Confidence of 0.95 or more keeps its score and is not marked fuzzy; below that
                // it is marked fuzzy and lowered by 0.1, e.g. 0.9 becomes 0.8.
                if (confidence.getConfidence() >= 0.95) {
                    result = buildResult(request.getQuery(), TokenType.CATEGORY, confidence.getConfidence(), false);
                } else {
                    result = buildResult(request.getQuery(), TokenType.CATEGORY, confidence.getConfidence() - 0.1, true);
                }
                return Arrays.asList(result);
            }
        } catch (IOException e) {
            //do nothing
        } finally {
            STimer.pop();
        }

        //Brand Name Part
        STimer.push("BrandTagUnderstander-Fuzzy");
        // Reuses the brand understander from the exact step; its first map value becomes the score
        // of a fuzzy TOP_BRAND result.
        final Map<String, Double> fuzzyTopBrandMap = brandTagUnderstander.understandFuzzyQuery(request, searchContext);
        STimer.pop();
        if (fuzzyTopBrandMap != null && !fuzzyTopBrandMap.isEmpty()) {
            WholeQueryResult result = buildResult(request.getQuery(), TokenType.TOP_BRAND, fuzzyTopBrandMap.entrySet().iterator().next().getValue(), true);
            return Arrays.asList(result);
        }

        return null;
    }

    /**
     * Builds one result per map entry, each with a single token carrying the whole query and the
     * given type, and the entry value as score.
     */
    private static WholeQueryIdentifyResponse buildIdentifyResponse(WholeQueryIdentifyRequest request, Map<String, Double> resultMap, TokenType type) {
        List<WholeQueryResult> results = new ArrayList<>();
        for (Map.Entry<String, Double> entry : resultMap.entrySet()) {
            WholeQueryResult result = new WholeQueryResult();
            Token token = new Token();
            token.setToken(request.getQuery());
            token.setType(type);
            result.setTokens(Arrays.asList(token));
            result.setScore(entry.getValue());
            results.add(result);
        }
        return new WholeQueryIdentifyResponse(results);
    }

    private static WholeQueryResult buildResult(String query, TokenType type, double score) {
        return buildResult(query, type, score, false);
    }

    /**
     * Every query-based result has exactly one token holding the full query text.
     */
    private static WholeQueryResult buildResult(String query, TokenType type, double score, boolean isFuzzy) {
        WholeQueryResult result = new WholeQueryResult();
        Token token = new Token();
        token.setToken(query);
        token.setType(type);
        token.setFuzzy(isFuzzy);
        result.setTokens(Arrays.asList(token));
        result.setScore(score);
        return result;
    }

    private static WholeQueryResult buildResult(TaggingCandidate cand) {
        return buildResult(cand, cand.getScore());
    }

    /**
     * Converts each tag to a token in tag order, so the result has as many tokens as the candidate
     * has tags; the given score replaces the candidate's own.
     */
    private static WholeQueryResult buildResult(TaggingCandidate cand, double score) {
        WholeQueryResult result = new WholeQueryResult();
        List<Tag> tags = cand.getTagList();
        List<Token> tokens = new ArrayList<>();
        for (Tag tag : tags) {
            tokens.add(AddressTagHelper.transformToQueryIdentifierToken(tag));
        }
        result.setTokens(tokens);
        result.setScore(score);
        return result;
    }
}
