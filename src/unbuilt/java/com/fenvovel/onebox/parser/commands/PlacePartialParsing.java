/*
 * Resolves unknown tokens in paths that already carry an exact admin tag by asking the whole-query
 * identifier about each unresolved token, then rescores the path. isSkipped and doExecute both use
 * partialParsed to pick such paths. createPath builds the new reading token by token, getPlaceResp
 * serves lookups through a small per-instance cache keyed by POIKey, and createToken with
 * createTag turns the identifier's first token into a ParsedToken. When every unknown is resolved
 * both the new and the original path are kept; otherwise the new path replaces the original.
 */
package com.fenvovel.onebox.parser.commands;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.LogObj;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;
import com.fenvovel.query.knowledge.parser.Token;
import com.fenvovel.query.knowledge.parser.TokenType;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyRequest;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyResponse;
import com.fenvovel.query.knowledge.parser.WholeQueryResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class PlacePartialParsing extends AbstractParserCommand {
    /**
     * Scores for a non-exact match: createPath sets 0.206 for category, landmark and top-brand
     * types and 0.25 for every other type, overwriting the running score instead of adding to it.
     */
    private static final double SCORE_FUZZY = 0.25;
    private static final double SCORE_FUZZY_CATEGORY = 0.206;
    /**
     * Threshold on the identifier token's own score above which a category, landmark or confident
     * top-brand match counts as exact.
     */
    private static final double EXACT_SCORE = 0.9;
    /**
     * Result scores below this add SCORE_LOW_CONFIDANCE (0.99) to the path score; any other match
     * adds only 0.01.
     */
    private static final double KNOWLEDGE_BAD_SCORE = 0.02;
    private static final double SCORE_LOW_CONFIDANCE = 0.99;
    /**
     * Minimum result score for a top-brand match to enter the divide-by-ten branch used for
     * categories and landmarks.
     */
    private static final double HIGH_CONFIDENCE_TOP_BRAND = 0.1;

    private QueryKnowledgeFactory queryKnowledgeFactory;
    /**
     * Shared by all requests on this instance and holds at most 10 entries. The key has the
     * lowercased query, exact coordinates, the country sent and the location context.
     */
    private ConcurrentMap<POIKey, WholeQueryIdentifyResponse> queryCache =
            new ConcurrentLinkedHashMap.Builder<POIKey, WholeQueryIdentifyResponse>().maximumWeightedCapacity(10)
                    .build();

    public PlacePartialParsing(QueryKnowledgeFactory queryKnowledgeFactory) {
        this.queryKnowledgeFactory = queryKnowledgeFactory;
    }

    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper) {

        for (ParsedPath parsedPath : contextWrapper.getContext().getPathList()) {
            if (partialParsed(parsedPath)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {
        ParserRequest request = requestWrapper.getRequest();
        ParserContext context = contextWrapper.getContext();

        List<ParsedPath> result = new ArrayList<>();
        // Paths with no UNKNOWN or null tag pass through untouched. containsUnknown does not count
        // BRANDDOORSTREETXSTREET, so a path whose only unresolved token has that tag is kept as
        // is.
        for (ParsedPath parsedPath : context.getPathList()) {
            if (!containsUnknown(parsedPath)) {
                result.add(parsedPath);
                continue;
            }
            ParsedPath orginPath = parsedPath;
            if (partialParsed(parsedPath)) {
                parsedPath = createPath(parsedPath, request.getLat(), request.getLon(),
                        request.getLocationContext(), context);
            }
            // The path added here is the rebuilt one when partialParsed held; otherwise it is the
            // original, which still has an unknown and is therefore added only once.
            result.add(parsedPath);
            // Example: for [UNKNOWN x, exact admin y], resolving x adds the rebuilt path and then
            // the original. If the lookup fails, the rebuilt path still holds UNKNOWN and replaces
            // the original alone.
            if (!containsUnknown(parsedPath)) {
                result.add(orginPath);
            }
        }
        context.setPathList(result);
    }

    private boolean containsUnknown(ParsedPath parsedPath) {
        for (ParsedToken token : parsedPath.getParsedTokenList()) {
            if (token.getTag() == null || Tag.UNKNOWN.equals(token.getTag())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies module, knowledge country, scores and admin data, then walks the tokens in order,
     * looking up only UNKNOWN and BRANDDOORSTREETXSTREET tokens. Unresolved tokens are kept
     * unchanged. Each resolved token adjusts one running score, so with several unknowns the last
     * match sets the knowledge POI score.
     */
    private ParsedPath createPath(ParsedPath parsedPath, double latitude, double longitude,
                                  LocationContext locationContext, ParserContext context) {

        List<ParsedToken> tokens = parsedPath.getParsedTokenList();
        ParsedPath result = new ParsedPath(parsedPath.getModule(), parsedPath.getCountryFromKnowledge());
        result.setScore(parsedPath.getScore());
        result.setAdminScore(parsedPath.getAdminScore());
        result.setAdminCenter(parsedPath.getAdminCenter());
        result.setTopAdminFlag(parsedPath.isTopAdmin());
        List<ParsedToken> parsedTokens = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i++) {
            ParsedToken token = tokens.get(i);
            if (token.getTag() == Tag.UNKNOWN || token.getTag() == Tag.BRANDDOORSTREETXSTREET) {
                WholeQueryIdentifyResponse response = getPlaceResp(token.getToken(),
                        parsedPath.getCountryFromKnowledge(), latitude, longitude, locationContext);
                // Only the first result's first token is used, and only when its type is not
                // UNKNOWN.
                if (response != null && !CollectionUtils.isEmpty(response.getResults())
                        && !CollectionUtils.isEmpty(response.getResults().get(0).getTokens())
                        && response.getResults().get(0).getTokens().get(0).getType() != TokenType.UNKNOWN) {
                    log(i, context, response);
                    Token t = response.getResults().get(0).getTokens().get(0);
                    ParsedToken pToken = createToken(t);
                    parsedTokens.add(pToken);
                    result.addModule("cose");
                    result.setKnowledgePoiScore(response.getResults().get(0).getScore());
                    // Example: path score 0.5 with result score 0.01 gives 1.49; with result score
                    // 0.3 it gives 0.51.
                    if (response.getResults().get(0).getScore() < KNOWLEDGE_BAD_SCORE) {
                        result.setScore(result.getScore() + SCORE_LOW_CONFIDANCE);
                    } else {
                        result.setScore(result.getScore() + 0.01D);
                    }

                    // category, landmark and confident top brand matches are scored lower, exact ones even more
                    if (pToken.getSubTagType() == TokenType.CATEGORY
                            || pToken.getSubTagType() == TokenType.LANDMARK
                            || (pToken.getSubTagType() == TokenType.TOP_BRAND && response.getResults().get(0).getScore() >= HIGH_CONFIDENCE_TOP_BRAND)) {
                        // Continuing the example: 0.51 becomes 0.051, and if the identifier token
                        // scored above 0.9 it drops to 0.00051. A top brand with result score
                        // under 0.1 skips this block and keeps the not-fuzzy exactMatch from
                        // createToken.
                        result.setScore(result.getScore() / 10);
                        pToken.setExactMatch(t.getScore() > EXACT_SCORE);
                        if (pToken.isExactMatch()) {
                            result.setScore(result.getScore() / 100);
                        }
                    }

                    // Non-exact matches discard the score built so far: a category token scored
                    // 0.8 ends at 0.206, and a fuzzy city token ends at 0.25.
                    if (!pToken.isExactMatch()) {
                        if (TokenType.CATEGORY.equals(pToken.getSubTagType())
                                || TokenType.LANDMARK.equals(pToken.getSubTagType())
                                || TokenType.TOP_BRAND.equals(pToken.getSubTagType())) {
                            result.setScore(SCORE_FUZZY_CATEGORY);
                        } else {
                            result.setScore(SCORE_FUZZY);
                        }
                    }
                } else {
                    parsedTokens.add(token);
                }
            } else {
                parsedTokens.add(token);
            }

        }
        result.setParsedTokenList(parsedTokens);
        return result;
    }

    /**
     * Records the result list in STimer under the PlacePartialParsing key suffixed with the token
     * index, so several resolved tokens in one path get separate entries.
     */
    private void log(int index, ParserContext context, WholeQueryIdentifyResponse response) {
        String message = "";
        if (response != null && response.getResults() != null) {
            message = response.getResults().toString();
        }
        STimer.put(ParserContext.LogKey.PlacePartialParsing.name() + index, message);

        List<LogObj> list = context.getLogMap().getLogList();
        String originScores = "";
        for (LogObj logObj : list) {
            if (logObj.getKey().equals(ParserContext.LogKey.LocalityParsing)) {
                originScores = logObj.getValue();
            }
        }

        if (originScores != null) {
            originScores += "\n" + message;
        } else {
            originScores = message;
        }
    }

    private WholeQueryIdentifyResponse getPlaceResp(String query, List<ACCountry> countries, double lat,
                                                    double lon, LocationContext locationContext) {
        // An empty or null query returns null without a lookup, and createPath then keeps the
        // token.
        if (StringUtils.isEmpty(query)) {
            return null;
        }
        query = StringUtils.lowerCase(query);

        // A country is sent only when exactly one is given; with none or several the lookup and
        // the cache key use a null country.
        String country = null;
        if (CollectionUtils.isNotEmpty(countries) && countries.size() == 1) {
            country = countries.get(0).getIso3Name();
        }
        POIKey poiKey = new POIKey(query, country, lat, lon, locationContext);
        // A hit returns the cached response object itself, shared with earlier requests.
        // Coordinates must match exactly, so any change in location misses.
        WholeQueryIdentifyResponse queryIdentifyResponse = queryCache.get(poiKey);
        if (queryIdentifyResponse != null) {
            return queryIdentifyResponse;
        }
        WholeQueryIdentifyRequest request = new WholeQueryIdentifyRequest(query, country, lat, lon, locationContext);
        WholeQueryIdentifyResponse response = queryKnowledgeFactory.getWholeQueryIdentifer().identify(request);
        queryCache.put(poiKey, response);
        return response;
    }

    /**
     * The raw type is kept as sub tag type, which createPath reads for scoring; exactMatch starts
     * as the inverse of the fuzzy flag.
     */
    private ParsedToken createToken(Token token) {
        ParsedToken t = new ParsedToken();
        t.setToken(token.getToken());
        t.setNormalizedToken(token.getNormalizedToken());
        t.setTag(createTag(token.getType()));
        t.setExactMatch(!token.isFuzzy());
        t.setSubTagType(token.getType());
        return t;
    }

    /**
     * POI name, category, landmark, top brand and top query all map to BRAND. UNKNOWN and any
     * unlisted type map to UNKNOWN.
     */
    private Tag createTag(TokenType type) {
        switch (type) {
            case POI_NAME:
            case CATEGORY:
            case LANDMARK:
            case TOP_BRAND:
            case TOP_QUERY:
                return Tag.BRAND;
            case CITY:
                return Tag.CITY;
            case STATE:
                return Tag.STATE;
            case COUNTY:
                return Tag.COUNTY;
            case POSTALCODE:
                return Tag.ZIP;
            case COUNTRY:
                return Tag.COUNTRY;
            case PREPOSITION:
                return Tag.CONJ;
            case LOCALITY:
                return Tag.LOCALITY;
            case LOCALITY_CITY:
                return Tag.LOCALITY_CITY;
            case UNKNOWN:
            default:
                return Tag.UNKNOWN;

        }
    }

    /**
     * Needs at least one UNKNOWN or BRANDDOORSTREETXSTREET token and one exact admin token. A
     * BRAND token that is not an exact admin returns false wherever it stands, and an empty token
     * list gives false.
     */
    private boolean partialParsed(ParsedPath path) {
        boolean withExactAdmin = false;
        boolean withUnknown = false;
        for (ParsedToken token : path.getParsedTokenList()) {
            if (token.getTag() == Tag.UNKNOWN || token.getTag() == Tag.BRANDDOORSTREETXSTREET) {
                withUnknown = true;
            } else if (OneboxTagHelper.isExactAdminTag(token.getTag())) {
                withExactAdmin = true;
            } else if (token.getTag() == Tag.BRAND) {
                return false;
            }

        }
        return withExactAdmin && withUnknown;
    }

    /**
     * Cache key for getPlaceResp; equals and hashCode cover the same five fields, as a hash map
     * key requires.
     */
    private static class POIKey {
        String query;
        double lat;
        double lon;
        String country;
        LocationContext locationContext;

        public POIKey(String query, String country, double lat, double lon, LocationContext locationContext) {
            this.query = query;
            this.lat = lat;
            this.lon = lon;
            this.country = country;
            this.locationContext = locationContext;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            long temp;
            // Doubles are hashed and compared by bit pattern, so 0.0 and -0.0 are different keys
            // while NaN equals NaN.
            temp = Double.doubleToLongBits(lat);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(lon);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            result = prime * result + ((query == null) ? 0 : query.hashCode());
            result = prime * result + Objects.hashCode(country);
            result = prime * result + Objects.hashCode(locationContext);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            POIKey other = (POIKey) obj;
            if (Double.doubleToLongBits(lat) != Double.doubleToLongBits(other.lat)) {
                return false;
            }
            if (Double.doubleToLongBits(lon) != Double.doubleToLongBits(other.lon)) {
                return false;
            }
            // Location context equality relies on LocationContext's own equals.
            if (!Objects.equals(country, other.country) || !Objects.equals(locationContext, other.locationContext)) {
                return false;
            }
            // The comparison is case-sensitive, but getPlaceResp lowercases the query before
            // building the key.
            if (query == null) {
                if (other.query != null) {
                    return false;
                }
            } else if (!query.equals(other.query)) {
                return false;
            }
            return true;
        }

    }

}
