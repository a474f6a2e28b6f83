/*
 * Decides what a whole search query refers to, either a place (category, brand, landmark, POI
 * name) or an address area, and returns scored interpretations sorted best first. identify builds
 * a place search request and context from the request's coordinates. It then runs the
 * identifyPlace cascade, in which the first understander that matches ends the search. Unless the
 * instance is place-only, identify merges those place results with administrative tagging
 * candidates. City and state candidates are preferred, other address candidates are penalised, and
 * a category or landmark place reading limits which address results appear.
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
import com.fenvovel.onboard.search.places.queryunderstanding.ContextualPopularBrandUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.ExtendRadiusPopularPoiUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.LandmarkQueryUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryRewriter;
import com.fenvovel.query.knowledge.KnowledgeConfig;
import com.fenvovel.query.knowledge.Tag;
import com.fenvovel.query.knowledge.TaggingCandidate;
import com.fenvovel.query.knowledge.WholeQueryIdentifier;
import com.fenvovel.query.knowledge.address.AddressTagHelper;
import com.fenvovel.query.knowledge.address.OnboardAdminTagger;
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ContextualWholeQueryIdentifier implements WholeQueryIdentifier {
    /**
     * Returned whenever no interpretation is produced.
     */
    final static WholeQueryIdentifyResponse EMPTY_RESPONSE = new WholeQueryIdentifyResponse();


    /**
     * Orders results by descending score. For scores 0.6 and 1.0, the 1.0 result comes first.
     */
    private static final Comparator<WholeQueryResult> RANKER = new Comparator<WholeQueryResult>(){
        @Override
        public int compare(WholeQueryResult o1, WholeQueryResult o2) {
            return Double.compare(o2.getScore(), o1.getScore());
        }
    };

    /**
     * Created only when address tagging is enabled. It stays null for place-only instances, which
     * return before it is used.
     */
    OnboardAdminTagger adminTagger = null;

    Region region = Region.getCurrentRegion();

    boolean onlyIdentifyPlace = false;


    public ContextualWholeQueryIdentifier(boolean onlyIdentifyPlace) {

        this.onlyIdentifyPlace = onlyIdentifyPlace;

        if(!onlyIdentifyPlace) {
            adminTagger = new OnboardAdminTagger(false);
        }
    }

    @Override
    public WholeQueryIdentifyResponse identify(WholeQueryIdentifyRequest request) {
        List<WholeQueryResult> queryResults = new ArrayList<WholeQueryResult>();
        String query = request.getQuery();
        PlaceSearchRequest searchRequest = new PlaceSearchRequest();
        searchRequest.setQuery(query);
        // This one point drives the nearby-country lookup, the language choice and the admin
        // tagging below.
        GeoCode point = new GeoCode(request.getLat(), request.getLon());
        searchRequest.setSearchLat(request.getLat());
        searchRequest.setSearchLon(request.getLon());
        searchRequest.setAnchors(request.getCenterPoints());

        PlaceSearchContext context = new PlaceSearchContext();

        context.getExpendedQueries().add(query);
        // The nearby countries determine the query languages that the understanders match against.
        Collection<ACCountry> nearByCountries = QueryIdentifierHelper.getNearbyCountry(point);
        context.setNearByCountries(nearByCountries);
        context.setQueryLangs(PoiMultilangHelper.getLanguages(nearByCountries));

        List<WholeQueryResult> placeResults = null;
        try {
            // A query recognised as a popular street skips place identification, which leaves
            // placeResults null and makes the method return the empty response. An IOException has
            // the same effect.
            if (!PopularStreetIdentifier.getInstance().identifyPopularStreet(query)) {
                placeResults =  identifyPlace(searchRequest, context, false);
            }
        } catch (IOException ex) {
        }

        // Address tagging is attempted only when some place interpretation exists. A query with no
        // place reading therefore yields nothing, even if it is a valid address.
        if (CollectionUtils.isEmpty(placeResults)) {
            return EMPTY_RESPONSE;
        }

        // Place-only mode returns the cascade's results as they are, sorted. That is one result,
        // or two for the word-gram POI case.
        if (onlyIdentifyPlace) {
            queryResults.addAll(placeResults);
            // add landmark and category
            Collections.sort(queryResults, RANKER);
            return new WholeQueryIdentifyResponse(queryResults);
        }

        // The request country parsed here later decides whether the China street check runs.
        QueryIdentifierContext queryIdentifierContext = new QueryIdentifierContext(point, KnowledgeUtil.getInstance().parseACCountry(request.getCountry()));
        List<TaggingCandidate> stdAddrResult = null;
        try {
            queryIdentifierContext.setRequestLanguage(request.getLanguage());
            queryIdentifierContext.setContainsGoodWholeQuery(true);
            stdAddrResult = adminTagger.generateTaggingCandidate(point, queryIdentifierContext, query);
        } catch (IOException ex) {
        }

        // Applies to a China request with exactly one place reading and no address candidates. The
        // query is looked up as a standardised street, and if the cached street has a suffix
        // street type, an UNKNOWN result scored 0 is added next to the place reading.
        if (ACCountry.CHINA == queryIdentifierContext.getRequestCountry() &&
            placeResults.size() == 1 &&
            CollectionUtils.isEmpty(stdAddrResult)) {
            // Uses the first of China's configured languages. If there is no cache for it, the
            // check is skipped.
            RegionStdCache cache = StdCacheManager.getRegionCache(ACCountry.CHINA, ACCountry.CHINA.getLanguages().get(0));
            if (cache != null) {
                Street stdStr = cache.getStdStreet(query, true);
                if (stdStr != null && StringUtils.isNotEmpty(stdStr.getSuffixStreetType())) {
                    queryResults.add(buildResult(searchRequest.getQuery(), TokenType.UNKNOWN, 0d));
                }
            }
        }

        TaggingCandidate cityCandidate = null;
        TaggingCandidate stateCandidate = null;

        List<TaggingCandidate> filteredStdAddrResult = new ArrayList<TaggingCandidate>();

        if (!CollectionUtils.isEmpty(stdAddrResult)) {
            // Groups each candidate by its tag types. TOPCITY counts as both a city and a top
            // city, CITY only as a city, STATE as a state, and any type except COUNTRY and
            // IMPLICIT_COUNTRY as another tag. For example, STATE plus COUNTRY becomes the state
            // candidate and TOPCITY plus STATE becomes the city candidate. CITY alone, or TOPCITY
            // plus any other type, goes to the filtered list.
            for (TaggingCandidate candidate : stdAddrResult) {
                boolean onlyStateTagging = false;
                boolean hasOtherTag = false;
                boolean hasProCityTagging = false;
               boolean hasCityTagging = false;
                for (Tag tag : candidate.getTagList()) {
                    if (Tag.TagType.TOPCITY.equals(tag.getType())) {
                        hasCityTagging = true;
                        hasProCityTagging = true;
                    } else if (Tag.TagType.CITY.equals(tag.getType())) {
                        hasCityTagging = true;
                    } else if (Tag.TagType.STATE.equals(tag.getType())) {
                        onlyStateTagging = true;
                    } else if (!Tag.TagType.COUNTRY.equals(tag.getType()) &&
                        !Tag.TagType.IMPLICIT_COUNTRY.equals(tag.getType())) {
                        hasOtherTag = true;
                    }
                }
                // Each slot holds one candidate, so when several candidates qualify, the last one
                // in list order wins.
                if (onlyStateTagging && !hasOtherTag && !hasCityTagging) {
                    stateCandidate = candidate;
                } else if (hasProCityTagging && !hasOtherTag) {
                    cityCandidate = candidate;
                } else {
                    filteredStdAddrResult.add(candidate);
                }
            }
        }

        boolean hasLandmark = false;

        boolean hasCategory = false;

        if (CollectionUtils.isNotEmpty(placeResults)) {

            // Only the first place result and its first token are inspected. A CATEGORY reading
            // blocks the filtered address candidates. A LANDMARK reading is added now and keeps
            // the remaining place results out.
            WholeQueryResult placeResult = placeResults.get(0);
            if (CollectionUtils.isNotEmpty(placeResult.getTokens())) {
                if (placeResult.getTokens().get(0).getType() == TokenType.CATEGORY) {
                    hasCategory = true;
                } else if  (placeResult.getTokens().get(0).getType() == TokenType.LANDMARK) {
                    hasLandmark = true;
                    queryResults.add(placeResult);
                }
            }
        }


        if (!CollectionUtils.isEmpty(stdAddrResult)) {
            if (cityCandidate != null) {
                // City and state candidates get a fixed score of 1.0, regardless of the tagger's
                // own score.
                queryResults.add(buildResult(cityCandidate, 1d)) ;
            }
            if (stateCandidate != null) {
                queryResults.add(buildResult(stateCandidate, 1d));
            }
            if (!hasCategory) {
                for (TaggingCandidate candidate : filteredStdAddrResult) {
                    // Unknown candidates are kept only when there are no place results. The others
                    // lose 0.4 and are floored at zero, so 0.9 becomes 0.5 and 0.3 becomes 0.
                    if (CollectionUtils.isEmpty(placeResults) || !candidate.isUnknown()) {
                        double score = candidate.getScore() - 0.4; // unmatch penalty
                        if (score < 0)  {
                            score = 0d;
                        }
                        queryResults.add(buildResult(candidate, score));
                    }
                }
            }
        }

        // The full place list is appended only when no city, state or landmark result was taken.
        // With a landmark, only the first place result is present.
        if (cityCandidate == null && stateCandidate == null && !hasLandmark) {
            // add landmark and category

            if (CollectionUtils.isNotEmpty(placeResults)) {
                queryResults.addAll(placeResults);
            }
        }

        if (!queryResults.isEmpty()) {
            // Sorting runs after all additions, so the steps above only decide which results are
            // included. Collections.sort is stable, so equal scores keep their insertion order.
            Collections.sort(queryResults, RANKER);
            return new WholeQueryIdentifyResponse(queryResults);
        } else {
            return EMPTY_RESPONSE;
        }
    }


    /**
     * Runs the cascade with the fuzzy stages enabled. identify passes false instead, so it never
     * reaches the extended-radius POI stage or the fuzzy category and brand stages.
     */
    public List<WholeQueryResult> identifyPlace(PlaceSearchRequest request, PlaceSearchContext context) {

        return identifyPlace(request, context, true);

    }

    /**
     * Tries understanders in a fixed order and returns as soon as one matches. The result is a
     * one-element list (two for a word-gram POI match) wrapping the whole query as a single token,
     * or null when nothing matches. STimer sections are pushed and popped around each stage.
     */
    public List<WholeQueryResult> identifyPlace(PlaceSearchRequest request, PlaceSearchContext context, boolean recognizeFuzzy) {

        List<CategoryConfidence> resultList;
        CategoryLabelUnderstander categoryLabelUnderstander = new CategoryLabelUnderstander();
        STimer.push("CategoryLabelUnderstander-Exact");
        try {
            // An IOException counts as no match, and control falls through to query rewriting.
            resultList = categoryLabelUnderstander.matchExactCategoryLabel(request.getQuery(), context.getQueryLangs());
        } catch (IOException ioe) {
            resultList = null;
        } finally {
            STimer.pop();
        }

        if (CollectionUtils.isNotEmpty(resultList)) {
            // Only the first confidence is used; it is scored as is and not flagged fuzzy.
            return Arrays.asList(buildResult(request.getQuery(), TokenType.CATEGORY, resultList.iterator().next().getConfidence()));
        }

        STimer.push("queryrewrite");
        // The rewrite works on the trimmed, lower-cased query. Its result set replaces the
        // context's expanded queries, which the later understanders receive through the context.
        Collection<String> expandedQueries = QueryRewriter.rewrite(request.getQuery().trim().toLowerCase(Locale.ROOT),
            context.getNearByCountries(), context.getQueryLangs());
        context.setExpandedQueries(new HashSet<String>(expandedQueries));
        STimer.pop();

        STimer.push("BrandTagUnderstander-Exact");
        BrandTagUnderstander brandTagUnderstander = new BrandTagUnderstander();
        Map<String, Double> brandTagUnderstandResult = brandTagUnderstander.understandExactQuery(request, context);
        STimer.pop();
        if (brandTagUnderstandResult != null && !brandTagUnderstandResult.isEmpty()) {
            // Takes the value of whichever entry the map iterates first.
            return Arrays.asList(buildResult(request.getQuery(), TokenType.TOP_BRAND, brandTagUnderstandResult.entrySet().iterator().next().getValue()));
        }


        STimer.push("LandmarkQueryUnderstander");
        LandmarkQueryUnderstander landmarkQueryUnderstander = new LandmarkQueryUnderstander();
        Map<String, Double> landmarkQueryUnderstandingResponse = landmarkQueryUnderstander.understandQuery(request, context);
        STimer.pop();
        if (landmarkQueryUnderstandingResponse != null && !landmarkQueryUnderstandingResponse.isEmpty()) {
            // Any landmark match scores a flat 1.0, whatever the map values are.
            return Arrays.asList(buildResult(request.getQuery(), TokenType.LANDMARK, 1.0));
        }


        STimer.push("AirportQueryUnderstander");
        // Category and terminal tokens are stored in the context's query identifier before the
        // airport understander runs on the same context.
        List queryTokens = CategoryTokenUnderstander.recognizeCategoryToken(request.getQuery(), context.getQueryLangs());
        queryTokens = AirportQueryUnderstander.recognizeTerminal(queryTokens);
        context.getQueryIdentifier().setQueryTokenUnderstanding(queryTokens);

        AirportQueryUnderstander airportQueryUnderstander = new AirportQueryUnderstander();
        Map<String, Double> airportIdentifyResponse = airportQueryUnderstander.understandQuery(request, context);
        if (airportIdentifyResponse != null && !airportIdentifyResponse.isEmpty()) {
            // Popped before returning, so this early exit leaves the timer stack balanced.
            STimer.pop();
            return Arrays.asList(buildResult(request.getQuery(), TokenType.LANDMARK, 0.1));
        }
        STimer.pop();

        if (recognizeFuzzy) {
            STimer.push("ExtendRadiusPopularPoiUnderstander");
            ExtendRadiusPopularPoiUnderstander extendRadiusPopularPoiUnderstander = new ExtendRadiusPopularPoiUnderstander();
            Map<String, Double> identifyResponse = extendRadiusPopularPoiUnderstander.understandQuery(request, context);
            STimer.pop();
            if (identifyResponse != null && !identifyResponse.isEmpty()) {
                // An exact popular match becomes a landmark only when the config allows it;
                // otherwise a word-gram match is used if present. Popular values are scaled by
                // 0.1, so a value of 5 gives 0.5. With neither key, control falls through to the
                // popular-brand stage.
                if (identifyResponse.containsKey("EXACT_MATCH_POPULAR") && KnowledgeConfig.supportExactPopularKeyLandmarkRecoginze()) {
                    return Arrays.asList(buildResult(request.getQuery(), TokenType.LANDMARK, 0.1 * identifyResponse.get("EXACT_MATCH_POPULAR")));
                } else if (identifyResponse.containsKey("WORDGRAM_POPULAR")) {
                    WholeQueryResult wholeResult = buildResult(request.getQuery(), TokenType.POI_NAME, 0.1 * identifyResponse.get("WORDGRAM_POPULAR"));
                    // The word-gram case returns an UNKNOWN reading scored 0 alongside the POI
                    // name.
                    WholeQueryResult unknownResult = buildResult(request.getQuery(), TokenType.UNKNOWN, 0);
                    return Arrays.asList(wholeResult, unknownResult);
                }
            }
        }

        STimer.push("PopularBrandUnderstander");
        ContextualPopularBrandUnderstander puUnderstander = new ContextualPopularBrandUnderstander();
        Map<String, Double> pbResult = puUnderstander.understandQuery(request, context, false);
        STimer.pop();
        if (pbResult != null && !pbResult.isEmpty()) {
            // HIGHFREQ_BRAND is checked before EXACT_BRAND, and both are scaled by 0.1. A map with
            // neither key falls through to the fuzzy stages.
            if (pbResult.containsKey("HIGHFREQ_BRAND")) {
                return Arrays.asList(buildResult(request.getQuery(), TokenType.TOP_BRAND, 0.1 * pbResult.get("HIGHFREQ_BRAND")));
            } else if (pbResult.containsKey("EXACT_BRAND")) {
                return Arrays.asList(buildResult(request.getQuery(), TokenType.POI_NAME, 0.1 * pbResult.get("EXACT_BRAND")));
            }
        }

        if (recognizeFuzzy) {
            STimer.push("CategoryLabelUnderstander-Fuzzy");
            try {
                resultList = categoryLabelUnderstander.matchFuzzyCategoryLabel(request.getQuery(), context.getQueryLangs());
            } catch (IOException ioe) {
                resultList = null;
            } finally {
                STimer.pop();
            }

            if (CollectionUtils.isNotEmpty(resultList)) {
                CategoryConfidence categoryConfidence = resultList.iterator().next();
                // Fuzzy categories at 0.95 or above keep their score and are not flagged. Below
                // that, the score drops by 0.1 and the token is flagged fuzzy, so 0.9 becomes 0.8.
                if (categoryConfidence.getConfidence() >= 0.95) {
                    return Arrays.asList(buildResult(request.getQuery(), TokenType.CATEGORY, categoryConfidence.getConfidence(), false));
                } else {
                    return Arrays.asList(buildResult(request.getQuery(), TokenType.CATEGORY, categoryConfidence.getConfidence() - 0.1, true));
                }

            }

            STimer.push("BrandTagUnderstander-Fuzzy");
            brandTagUnderstandResult = brandTagUnderstander.understandFuzzyQuery(request, context);
            STimer.pop();

            if (brandTagUnderstandResult != null && !brandTagUnderstandResult.isEmpty()) {
                return Arrays.asList((buildResult(request.getQuery(), TokenType.TOP_BRAND, brandTagUnderstandResult.entrySet().iterator().next().getValue(), true)));
            }

        }
        // identify treats this null the same as an empty result list.
        return null;
    }


    /**
     * Builds one result per map entry. Each wraps the whole query as a single token of the given
     * type, scored with the entry's value.
     */
    private static WholeQueryIdentifyResponse buildIdentifyResponse(WholeQueryIdentifyRequest request, Map<String, Double> resultmap, TokenType type) {
        List<WholeQueryResult> olist = new ArrayList<WholeQueryResult>();
        for (Map.Entry<String, Double> en : resultmap.entrySet()) {

            WholeQueryResult result = new WholeQueryResult();
            Token token = new Token();
            token.setToken(request.getQuery());
            token.setType(type);
            result.setTokens(Arrays.asList(token));
            result.setScore(en.getValue());
            olist.add(result);
        }
        return new WholeQueryIdentifyResponse(olist);
    }

     private static WholeQueryResult buildResult(String text, TokenType type, double score)  {
         return buildResult(text, type, score, false);
     }

    /**
     * Wraps the text as exactly one token, which is what the callers' get(0) reads of the first
     * token rely on.
     */
    private static WholeQueryResult buildResult(String text, TokenType type, double score, boolean fuzzy)  {
        WholeQueryResult result = new WholeQueryResult();
        Token token = new Token();
        token.setToken(text);
        token.setType(type);
        token.setFuzzy(fuzzy);
        result.setTokens(Arrays.asList(token));
        result.setScore(score);
        return result;
    }


    /**
     * Keeps the candidate's own score.
     */
    private static WholeQueryResult buildResult(TaggingCandidate candidate)  {
        return buildResult(candidate, candidate.getScore());
    }

    /**
     * Converts each tag to a token in tag order, so an address result has one token per tag. The
     * given score replaces the candidate's own.
     */
    private static WholeQueryResult buildResult(TaggingCandidate candidate, double score)  {
        WholeQueryResult result = new WholeQueryResult();
        List<Tag> tags = candidate.getTagList();
        List<Token> tokens = new ArrayList<Token>();
        for (Tag tag : tags) {
            tokens.add(AddressTagHelper.transformToQueryIdentifierToken(tag));
        }
        result.setTokens(tokens);
        result.setScore(score);
        return result;
    }
}
