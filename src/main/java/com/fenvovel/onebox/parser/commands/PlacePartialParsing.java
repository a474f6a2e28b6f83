/*
 * Fills in paths that tag some tokens as admin but leave others unknown and have no brand. Each
 * unknown or BRANDDOORSTREETXSTREET token is sent to the whole-query identifier and replaced by
 * the top recalled token, and the path is rescored. doExecute passes paths with no unknown token
 * through unchanged and builds a rewritten copy of partially parsed ones through createPath. It
 * keeps the original as well when the rewrite resolved every unknown token. getPlaceResp keeps
 * identifier responses in a small bounded map owned by this command instance and shared by all its
 * calls. isSkipped lets the command run only when some path is partially parsed.
 */
package com.fenvovel.onebox.parser.commands;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;
import com.fenvovel.query.knowledge.parser.Token;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyRequest;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyResponse;
import com.fenvovel.query.knowledge.parser.WholeQueryResult;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * PlacePartialParsing - custom recall for place tag
 *
 */
public class PlacePartialParsing extends AbstractParserCommand {

    /**
     * Fuzzy.
     * POI name.
     */
    private static final double SCORE_FUZZY = 0.25;

    /**
     * Lite category.
     * POI category.
     */
    private static final double SCORE_FUZZY_CATEGORY = 0.206;

    /**
     * A recalled token whose own score is above this is marked exact during the category, landmark
     * and top brand adjustment outside CN and KR.
     */
    private static final double EXACT_SCORE = 0.9;

    /**
     * Added to the path score when the cose confidence score is very low.
     */
    private static final double SCORE_LOW_CONFIDANCE = 0.99;

    /**
     * A top brand match with a cose confidence of at least this value is treated as confident.
     */
    private static final double HIGH_CONFIDENCE_TOP_BRAND = 0.1;

    /**
     * Supplies the whole-query identifier that getPlaceResp calls on a cache miss.
     */
    private QueryKnowledgeFactory queryKnowledgeFactory;

    /**
     * Based on the Query to perform COSE tagging ,keep the cose result cache.
     */
    private ConcurrentMap<POIKey, WholeQueryIdentifyResponse> queryCache = new ConcurrentLinkedHashMap.Builder<POIKey, WholeQueryIdentifyResponse>()
            .maximumWeightedCapacity(10).build();

    public PlacePartialParsing(QueryKnowledgeFactory factory) {
        this.queryKnowledgeFactory = factory;
    }


    /**
     * Returns false as soon as one path is partially parsed, so an empty path list means the
     * command is skipped.
     */
    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper) {

        List<ParsedPath> paths = contextWrapper.getContext().getPathList();
        for (ParsedPath path : paths) {
            if (partialParsed(path))
                return false;
        }
        return true;
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {
        ParserRequest parserRequest = requestWrapper.getRequest();
        ParserContext context = contextWrapper.getContext();
        List<ParsedPath> paths = context.getPathList();
        List<ParsedPath> allPaths = new ArrayList<ParsedPath>();
        // containsUnknown counts only null or UNKNOWN tags, so a path whose only unresolved token
        // is BRANDDOORSTREETXSTREET is kept as it is and not rewritten.
        for (ParsedPath path : paths) {
            if (!containsUnknown(path)) {
                allPaths.add(path);
                continue;
            }
            // temp keeps the original path so it can still be added after path is replaced by the
            // rewritten copy.
            ParsedPath temp = path;
            if (partialParsed(path))
                path = createPath(path, parserRequest.getLat(), parserRequest.getLon(), parserRequest, context);

            allPaths.add(path);
            // When the rewrite resolved every unknown token, both versions are kept, rewritten
            // first; for example, [admin, UNKNOWN] becomes [admin, BRAND] plus the original. A
            // path that was not rewritten still contains unknowns, so it is added only once.
            if (!containsUnknown(path))
                allPaths.add(temp);
        }

        // The new list keeps the input order, with each rewritten path directly ahead of the
        // original it was built from.
        context.setPathList(allPaths);
        log(contextWrapper.getContext(), allPaths);
    }

    /**
     * Records only paths whose module string contains both "cose" and "admin", under the class
     * name, in the trace and in the context's log map; nothing is recorded when none match.
     */
    private void log(ParserContext context, List<ParsedPath> paths) {
        List<ParsedPath> last = new ArrayList<>();
        if (paths == null || paths.isEmpty()) {
            return;
        }
        for (ParsedPath path : paths) {
            if (StringUtils.contains(path.getModule(), "cose")
                    && StringUtils.contains(path.getModule(), "admin")) {
                last.add(path);
            }
        }

        if (last.isEmpty()) {
            return;
        }
        STimer.verbose(getClass().getName(), last.toString());
        context.getLogMap().put(getClass().getName(), last.toString());
    }

    /**
     * Stops at the first token with a null or UNKNOWN tag; a path with no tokens returns false.
     */
    private boolean containsUnknown(ParsedPath parsedPath) {
        List<ParsedToken> list = parsedPath.getParsedTokenList();
        for (ParsedToken token : list) {
            if (token.getTag() != null && !Tag.UNKNOWN.equals(token.getTag())) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Builds a new path that copies module, countries, knowledge context, score, score log, admin
     * score and tagging status. It then resolves each unknown token in order, so with several
     * resolved tokens each score change works on the score left by the one before.
     */
    private ParsedPath createPath(ParsedPath path, double lat, double lon, ParserRequest parserRequest, ParserContext context) {
        List<ParsedToken> tokenList = path.getParsedTokenList();

        ParsedPath ret = new ParsedPath(path.getModule(), path.getCountryFromKnowledge());
        ret.setKnowledgeContext(path.getKnowledgeContext());

        ret.setScore(path.getScore());
        ret.copyScoreLog(path.getScoreLog());
        ret.setAdminScore(path.getAdminScore());
        ret.setTaggingStatus(path.getTaggingStatus());
        List<ParsedToken> parsedTokenList = new ArrayList<ParsedToken>();
        for (int i = 0; i < tokenList.size(); i++) {
            ParsedToken token = tokenList.get(i);

            // Tokens with any other tag, including a null tag, are copied as they are.
            if (token.getTag() != Tag.UNKNOWN && token.getTag() != Tag.BRANDDOORSTREETXSTREET) {
                parsedTokenList.add(token);
                continue;
            }

            // Recall the unknown token by the COSE system.
            WholeQueryIdentifyResponse resp = getPlaceResp(token.getToken(), path.getCountryFromKnowledge(), lat, lon, parserRequest);
            // The response is unusable when it is null, has no results, its first result has no
            // tokens, or that first token is UNKNOWN; then the original token is kept.
            if (resp == null || CollectionUtils.isEmpty(resp.getResults())
                    || CollectionUtils.isEmpty(resp.getResults().get(0).getTokens())
                    || resp.getResults().get(0).getTokens().get(0).getType() == TokenType.UNKNOWN) {
                //is unknown,keep original token
                parsedTokenList.add(token);
                continue;
            }
            // Traces the raw results under the class name plus the token index, so each token gets
            // its own entry.
            log(i, context, resp);

            // Only the first token of the first result is used; the rest of the response is
            // ignored.
            Token matchToken = resp.getResults().get(0).getTokens().get(0);
            ParsedToken brandToken = createToken(matchToken);
            parsedTokenList.add(brandToken);
            ret.addModule("cose");
            // With several resolved tokens, the knowledge POI score ends up as the score of the
            // last one.
            ret.getKnowledgeContext().setKnowledgePoiScore(resp.getResults().get(0).getScore());

            // A result score below 0.06 adds 0.99 and any other adds 0.01; a path at 0.5 becomes
            // 1.49 with a result of 0.03, or 0.51 with a result of 0.2.
            if (resp.getResults().get(0).getScore() < 0.06) {
                ret.setScore(ret.getScore() + SCORE_LOW_CONFIDANCE);
                ret.getScoreLog().add(getClass().getSimpleName(), SCORE_LOW_CONFIDANCE);
            } else {
                ret.setScore(ret.getScore() + 0.01);
                ret.getScoreLog().add(getClass().getSimpleName(), 0.01);
            }

            // Adjust the score for category, landmark or confident top brand matches
            if (brandToken.getSubTagType() == TokenType.CATEGORY
                    || brandToken.getSubTagType() == TokenType.LANDMARK
                    || (brandToken.getSubTagType() == TokenType.TOP_BRAND
                    && resp.getResults().get(0).getScore() >= HIGH_CONFIDENCE_TOP_BRAND) ) {

                // Outside the CN and KR regions the score is divided by 10. The exact flag is then
                // reset from the recalled token's own score, replacing the fuzzy-based flag set by
                // createToken, and exact matches are divided by another 100: 0.51 becomes 0.051,
                // then 0.00051.
                if ( !Region.is(Region.CN)  && !Region.is(Region.KR)) {
                    ret.setScore(ret.getScore() / 10.0);
                    ret.getScoreLog().divide(getClass().getSimpleName(), 10.0);
                    brandToken.setExactMatch(matchToken.getScore() > EXACT_SCORE);
                    if (brandToken.isExactMatch()) {
                        ret.setScore(ret.getScore() / 100.0);
                        ret.getScoreLog().divide(getClass().getSimpleName(), 100.0);
                    }
                }
            }

            // A token that is still not exact replaces the whole path score with a fixed value,
            // discarding the additions and divisions above. The value is 0.206 for category,
            // landmark or top brand, and 0.25 for anything else. The score log is reset to match.
            if (!brandToken.isExactMatch()) {
                if (TokenType.CATEGORY.equals(brandToken.getSubTagType())
                        || TokenType.LANDMARK.equals(brandToken.getSubTagType())
                        || TokenType.TOP_BRAND.equals(brandToken.getSubTagType())) {
                    ret.setScore(SCORE_FUZZY_CATEGORY);
                    ret.getScoreLog().assign(getClass().getSimpleName(), SCORE_FUZZY_CATEGORY);
                } else {
                    ret.setScore(SCORE_FUZZY);
                    ret.getScoreLog().assign(getClass().getSimpleName(), SCORE_FUZZY);
                }
            }

        }
        // Resolved and kept tokens stay in their original order.
        ret.setParsedTokenList(parsedTokenList);
        return ret;
    }

    /**
     * Traces an empty string when the response or its results are null.
     */
    private void log(int i, ParserContext context,
                     WholeQueryIdentifyResponse resp) {
        String json = "";
        if (null != resp && null != resp.getResults()) {
            json = resp.getResults().toString();
        }
        STimer.verbose(getClass().getName() + i, json);
    }

    /**
     * Empty names return null, so the token stays unresolved. Responses are cached under the
     * lowercased name, the lite flag, the coordinates, the country sent and the location context,
     * with at most 10 entries.
     */
    private WholeQueryIdentifyResponse getPlaceResp(String queryName, List<ACCountry> locationCountries, double lat,
                                                    double lon, ParserRequest request) {
        if (StringUtils.isEmpty(queryName)) {
            return null;
        }

        // Lowercasing lets case variants of a name share one cache entry, and the lowercased name
        // is also what the identifier receives.
        queryName = StringUtils.lowerCase(queryName);
        String country = null;
        // A country is sent only when exactly one location country is known; with none or several,
        // the request and key carry null.
        if (CollectionUtils.isNotEmpty(locationCountries) && locationCountries.size() == 1) {
            country = locationCountries.get(0).getIso3Name();
        }
        // The lite flag is joined into the query part of the key, as in "name|true", so lite and
        // full responses are cached apart.
        POIKey poikey = new POIKey(queryName + "|" + request.isLightSearch(), country, lat, lon, request.getLocationContext());
        // The lookup and the later put are separate steps, so two calls that miss the same key at
        // once may both call the identifier, and the last put stays.
        WholeQueryIdentifyResponse response = queryCache.get(poikey);
        if (null != response) {
            return response;
        }
        WholeQueryIdentifyRequest queryIdentifyRequest =
                new WholeQueryIdentifyRequest(queryName, country, lat, lon, request.getLocationContext());

        queryIdentifyRequest.setLite(request.isLightSearch());
        response = queryKnowledgeFactory.getWholeQueryIdentifer().identify(queryIdentifyRequest);
        queryCache.put(poikey, response);
        return response;
    }

    /**
     * Keeps the knowledge token's type as the sub tag type, which is what createPath checks for
     * category, landmark and top brand; the exact flag starts as the opposite of fuzzy.
     */
    private ParsedToken createToken(Token knowledgeToken) {
        ParsedToken token = new ParsedToken();

        token.setToken(knowledgeToken.getToken());
        token.setNormalizedToken(knowledgeToken.getNormalizedToken());
        token.setTag(createTag(knowledgeToken.getType()));
        token.setExactMatch(!knowledgeToken.isFuzzy());
        token.setSubTagType(knowledgeToken.getType());
        token.setId(knowledgeToken.getId());

        return token;
    }

    /**
     * All POI-like types map to BRAND; any type not listed here maps to UNKNOWN.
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
            default:
                return Tag.UNKNOWN;
        }
    }

    /**
     * True only when there is at least one exact admin tag and at least one UNKNOWN or
     * BRANDDOORSTREETXSTREET token, and no BRAND token. For example, [admin, UNKNOWN] is true,
     * [UNKNOWN] is false, and [admin, BRAND, UNKNOWN] is false because of the early return.
     */
    private boolean partialParsed(ParsedPath path) {
        boolean hasAdminTag = false;
        boolean hasUnknownTag = false;
        List<ParsedToken> tokenList = path.getParsedTokenList();
        for (ParsedToken token : tokenList) {
            Tag tag = token.getTag();
            if (tag != Tag.UNKNOWN && tag != Tag.BRANDDOORSTREETXSTREET) {
                if (OneboxTagHelper.isExactAdminTag(tag))
                    hasAdminTag = true;
                //query has tagged brand tag,cannot be called partial parsed.
                else if (tag == Tag.BRAND) {
                    return false;
                }
            } else {
                hasUnknownTag = true;
            }

        }
        return hasAdminTag && hasUnknownTag;
    }

    /**
     * Cache key for identifier responses; every field takes part in both equals and hashCode.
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

        /**
         * Hashes the same fields that equals compares, folding each coordinate's 64 bits into an
         * int, so equal keys always hash alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            long temp;
            temp = Double.doubleToLongBits(lat);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(lon);
            result = prime * result + (int) (temp ^ (temp >>> 32));
            result = prime * result + ((query == null) ? 0 : query.hashCode());
            result = prime * result + Objects.hashCode(country);
            result = prime * result + Objects.hashCode(locationContext);
            return result;
        }

        /**
         * Coordinates are compared by bit pattern, so 0.0 and -0.0 differ while NaN equals NaN;
         * country and location context go through their own equals.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            POIKey other = (POIKey) obj;
            if (Double.doubleToLongBits(lat) != Double.doubleToLongBits(other.lat))
                return false;
            if (Double.doubleToLongBits(lon) != Double.doubleToLongBits(other.lon))
                return false;
            if (!Objects.equals(country, other.country) || !Objects.equals(locationContext, other.locationContext))
                return false;
            if (query == null) {
                if (other.query != null)
                    return false;
            } else if (!query.equals(other.query))
                return false;
            return true;
        }
    }
}
