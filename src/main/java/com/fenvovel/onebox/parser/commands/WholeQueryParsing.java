/*
 * Adds candidate paths for each parsed path that has exactly one content token, meaning one tagged
 * UNKNOWN or BRANDDOORSTREETXSTREET. The token's text goes, with the request's coordinates and
 * location context, to a whole-query identifier. Each returned result whose token types all fit
 * the old tag becomes a new path named "whole", with the content token replaced by the result's
 * tokens and a score set from POI, street, fuzziness and knowledge score. When no result comes
 * back and a rule flags the text as a POI, a fuzzy brand path is added instead. Original paths
 * stay in the list unless the final interchange pass removes them.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.analyzer.KnowledgeAnalyzer;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;
import com.fenvovel.onebox.parser.utils.PathUtils;
import com.fenvovel.onebox.parser.utils.TokenUtility;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;
import com.fenvovel.query.knowledge.parser.Token;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyRequest;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyResponse;
import com.fenvovel.query.knowledge.parser.WholeQueryResult;
import com.fenvovel.search.commons.parser.TokenType;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class WholeQueryParsing extends AbstractParserCommand {
    /**
     * Path scores set in createPath and createFuzzyPOI. Later assignments there overwrite earlier
     * ones, so low confidence wins over fuzzy, and fuzzy wins over POI or street.
     */
    private static final double SCORE_POI_NAME = 0.0207;
    private static final double SCORE_STREET_NAME = 0.0207;
    private static final double SCORE_FUZZY = 0.024;
    /**
     * Compared with the identifier's own result score, not with a path score: a result below this
     * may push the path to SCORE_LOW_CONFIDANCE.
     */
    private static final double KNOWLEDGE_BAD_SCORE = 0.02;
	private static final double SCORE_LOW_CONFIDANCE = 0.99;
    /**
     * Supplies the whole-query identifier, which is called once for each path that qualifies.
     */
    private QueryKnowledgeFactory queryKnowledgeFactory;

    public WholeQueryParsing(QueryKnowledgeFactory queryKnowledgeFactory) {
        this.queryKnowledgeFactory = queryKnowledgeFactory;
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        ParserRequest parserRequest = requestWrapper.getRequest();
        ParserContext parserContext = contextWrapper.getContext();
        List<ParsedPath> orgPaths = parserContext.getPathList();
        // New paths are added to this copy while the original list is iterated; adding to the list
        // being iterated would break the loop.
        List<ParsedPath> pathList = new ArrayList<>(orgPaths);
        for (ParsedPath path : orgPaths) {
            // Paths with zero content tokens, or with two or more, are left unchanged and produce
            // nothing.
            if (getContentTagCount(path) != 1) {
                continue;
            }
            int index = getContentTagIndex(path);
            // With a count of one the index is always found, so this guard does not trigger after
            // the check above.
            if (index < 0) {
                continue;
            }
            Tag oldTag = path.getParsedTokenList().get(index).getTag();
            String token = path.getParsedTokenList().get(index).getToken();
            WholeQueryIdentifyRequest request =
                    new WholeQueryIdentifyRequest(token, null, parserRequest.getLat(), parserRequest.getLon(),
                                                  parserRequest.getLocationContext());
            request.setLite(parserRequest.isLightSearch());
            WholeQueryIdentifyResponse response =
                    queryKnowledgeFactory.getWholeQueryIdentifer().identify(request);
            // Logged before the null checks; log itself turns a null response or null results into
            // an empty string.
            log(parserContext, response);
            // The POI-rule fallback runs only when there are no results at all; results that all
            // fail validation add nothing.
            if (response != null && response.getResults() != null && !response.getResults().isEmpty()) {
                for (WholeQueryResult result : response.getResults()) {
                    // Every valid result yields its own path, so one token can fan out into
                    // several candidates.
                    if (validateWholeQueryTagResult(result, oldTag)) {
                        ParsedPath wholeQueryPath = createPath(result, path, index,
                        		contextWrapper.getContext().getCountries(), requestWrapper.getRequest().getQuery() );
                        pathList.add(wholeQueryPath);
                    }
                }
            } else {
                if (PathUtils.isPOIByRule(token)) {
                    pathList.add(createFuzzyPOI(path, index, contextWrapper.getContext().getCountries()) );
                }
            }
        }

        // Runs after every addition, so it also sees the interchange tokens in the newly created
        // paths.
        removeUnknownIfContainInterchange(pathList);

        parserContext.setPathList(pathList);
    }

    /**
     * Copies the original tokens and swaps the content token for a non-exact BRAND token, giving a
     * path scored SCORE_FUZZY.
     */
    private ParsedPath createFuzzyPOI(ParsedPath orgPath, int index, Collection<ACCountry> countryCandidates) {
        ParsedPath path = new ParsedPath("whole");
        List<ParsedToken> tokenList = new ArrayList<>();
        for (int i = 0; i < orgPath.getParsedTokenList().size(); i++) {
            if (i != index) {
                tokenList.add(orgPath.getParsedTokenList().get(i));
            } else {
                ParsedToken fuzzyToken = createFuzzyPOIToken(orgPath.getParsedTokenList().get(i));
                tokenList.add(fuzzyToken);
            }
        }
        path.setParsedTokenList(tokenList);
        path.setScore(SCORE_FUZZY);
        path.getScoreLog().assign(this.getClass().getSimpleName(),  SCORE_FUZZY);
    	// A null collection leaves the knowledge countries unset, while an empty one is copied as
    	// an empty list.
    	if ( countryCandidates != null) {
            path.setCountryFromKnowledge( new ArrayList<>(countryCandidates));
    	}
        return path;
    }

    /**
     * Only the text is carried over; normalized text, id and sub tag type stay unset on the new
     * token.
     */
    private ParsedToken createFuzzyPOIToken(ParsedToken token) {
        ParsedToken parsedToken = new ParsedToken();
        parsedToken.setTag(Tag.BRAND);
        parsedToken.setToken(token.getToken());
        parsedToken.setExactMatch(false);
        return parsedToken;
    }

	private void log(ParserContext parserContext, WholeQueryIdentifyResponse response) {
		String log  = response == null || response.getResults() == null  ? "" : response.getResults().toString();
        parserContext.getLogMap().put(this.getClass().getName(), log);
        STimer.verbose(this.getClass().getName(), log);
	}

    /**
     * Every result token's mapped tag must match the old tag according to OneboxTagHelper. A
     * result with an empty token list passes.
     */
    private boolean validateWholeQueryTagResult(WholeQueryResult result, Tag oldTag) {
        List<Token> tokenList = result.getTokens();
        for (Token token : tokenList) {
            if (! OneboxTagHelper.isTagTypeMatch(createTag(token.getType()), oldTag)) {
                return false;
            }
        }
        return true;
    }

    private ParsedPath createPath(WholeQueryResult result, ParsedPath orgPath, int index,
                                  Collection<ACCountry> countries, String query) {
        ParsedPath path = new ParsedPath("whole");
        List<ParsedToken> tokenList = new ArrayList<>();
        for (int i = 0; i < orgPath.getParsedTokenList().size(); i++) {
            if (i != index) {
                tokenList.add(orgPath.getParsedTokenList().get(i));
            } else {
                // One content token may become several tokens, or none if the result holds only
                // empty COUNTRY tokens.
                tokenList.addAll(createTokens(result.getTokens()));
            }
        }
        path.setParsedTokenList(tokenList);
        // A result with no POI or street token, no fuzzy token and a knowledge score of 0.02 or
        // more keeps this 0.0.
        path.setScore(0.0);
        path.getScoreLog().assign(this.getClass().getSimpleName(), 0.0);
        // Keeps the identifier's raw score on the path, separately from the path score set below.
        path.getKnowledgeContext().setKnowledgePoiScore(result.getScore());
        boolean isFuzzy = false;
        // The loop stops at the first POI_NAME or STREET_NAME token. Fuzziness is checked on every
        // token, including those after that one, in the loop below.
        for ( Token token : result.getTokens() ) {
            if (TokenType.POI_NAME.equals(token.getType())) {
                path.setScore(SCORE_POI_NAME);
                path.getScoreLog().assign(this.getClass().getName(), SCORE_POI_NAME);
                break;
            } else if (TokenType.STREET_NAME.equals(token.getType())) {
                path.setScore(SCORE_STREET_NAME);
                path.getScoreLog().assign(this.getClass().getName(), SCORE_STREET_NAME);
                break;
            }
        }
        // One fuzzy token anywhere in the result is enough to switch the path to SCORE_FUZZY,
        // replacing any POI or street score.
        for ( Token token : result.getTokens() ) {
        	if ( token.isFuzzy() ) {
        		isFuzzy = true;
        	}
        }
        if ( isFuzzy ) {
        	path.setScore( SCORE_FUZZY );
            path.getScoreLog().assign(this.getClass().getName(), SCORE_FUZZY);
        }
        // Example: a result score of 0.015 is below 0.02. If the query splits into only one token
        // and the region is not KR, the score becomes 0.99 and overrides the fuzzy or POI value. A
        // split into two or more tokens keeps the earlier score.
        if (result.getScore() < KNOWLEDGE_BAD_SCORE && ! highConfidencePOI(countries, query) && ! Region.is(Region.KR) ) {
        	path.setScore(SCORE_LOW_CONFIDANCE);
            path.getScoreLog().assign(this.getClass().getName(),  SCORE_LOW_CONFIDANCE);
        }

        // Reads the full result token list, so even an empty-text COUNTRY token dropped by
        // createTokens is still inspected here.
        ACCountry acCountry = getCountry(result.getTokens());
        if (acCountry != null) {
            path.setCountryFromKnowledge(Arrays.asList(acCountry));
        }
        return path;
    }

    /**
     * True only when a KnowledgeAnalyzer built for the candidate countries splits the whole query
     * into at least two tokens. An empty query or no candidate countries gives false.
     */
    private boolean highConfidencePOI( Collection<ACCountry> countryCandidates, String query ) {
    	if (StringUtils.isEmpty(query) || CollectionUtils.isEmpty(countryCandidates)) {
    		return false;
    	}
    	return TokenUtility.getTokenOffsetList("", query, new KnowledgeAnalyzer(new ArrayList<>(countryCandidates))).size() >= 2;
    }

    private List<ParsedToken> createTokens(List<Token> tokenList) {
        List<ParsedToken> list = new ArrayList<>();
        for (Token token : tokenList) {
            // COUNTRY tokens without text are left out of the path, but getCountry still reads
            // them.
            if (token.getType().equals(TokenType.COUNTRY)
                    && (token.getToken() == null || token.getToken().isEmpty())) {
                continue;
            }
            list.add(createToken(token));
        }
        return list;
    }

    /**
     * Only the first COUNTRY token counts: its text is parsed, then its normalized text. If both
     * fail, null is returned even when later COUNTRY tokens exist.
     */
    private ACCountry getCountry(List<Token> tokenList) {
        if (tokenList == null) {
            return null;
        }
        for (Token token : tokenList) {
            if (token.getType().equals(TokenType.COUNTRY)) {
                ACCountry country = KnowledgeUtil.getInstance().parseACCountry(token.getToken());
                if (country == null && token.getNormalizedToken() != null) {
                    country = KnowledgeUtil.getInstance().parseACCountry(token.getNormalizedToken());
                }
                return country;
            }
        }
        return null;
    }

    private ParsedToken createToken(Token token) {
        ParsedToken parsedToken = new ParsedToken();
        parsedToken.setToken(token.getToken());
        parsedToken.setNormalizedToken(token.getNormalizedToken());
        parsedToken.setTag(createTag(token.getType()));
        // Exact match is the inverse of the identifier's fuzzy flag.
        parsedToken.setExactMatch(! token.isFuzzy());
        // Keeps the raw type because createTag folds STREET_NAME and INTERCHANGE into STREET, and
        // the interchange pass needs to tell them apart.
        parsedToken.setSubTagType(token.getType());
        parsedToken.setId(token.getId());
        return parsedToken;
    }

    /**
     * Types not listed map to UNKNOWN, which getContentTagCount counts as a content tag.
     */
    private Tag createTag(TokenType type) {
        switch (type) {
            case POI_NAME:
            case CATEGORY:
            case LANDMARK:
            case TOP_BRAND:
            case TOP_QUERY:
                return Tag.BRAND;
            case CITY: return Tag.CITY;
            case STATE: return Tag.STATE;
            case COUNTY: return Tag.COUNTY;
            case POSTALCODE: return Tag.ZIP;
            case COUNTRY: return Tag.COUNTRY;
            case PREPOSITION: return Tag.CONJ;
            case LOCALITY: return Tag.LOCALITY;
            case LOCALITY_CITY: return Tag.LOCALITY_CITY;
            case STREET_NAME:
            case INTERCHANGE:
                return Tag.STREET;
            default: return Tag.UNKNOWN;
        }
    }

    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper) {
        // Mirrors the filter in doExecute: the step runs only if at least one path has exactly one
        // content token.
        for (ParsedPath path : contextWrapper.getContext().getPathList()) {
            if (getContentTagCount(path) == 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Counts tokens tagged BRANDDOORSTREETXSTREET or UNKNOWN; doExecute and isSkipped act only
     * when this is one.
     */
    private int getContentTagCount(ParsedPath path) {
        int count = 0;
        for (ParsedToken token : path.getParsedTokenList()) {
            if (token.getTag() == Tag.BRANDDOORSTREETXSTREET
                    || token.getTag() == Tag.UNKNOWN) {
                count++;
            }
        }
        return count;
    }

    private int getContentTagIndex(ParsedPath path) {
        List<ParsedToken> tokenList = path.getParsedTokenList();
        for (int i = 0; i < tokenList.size(); i++) {
            if (tokenList.get(i).getTag() == Tag.BRANDDOORSTREETXSTREET
                    || tokenList.get(i).getTag() == Tag.UNKNOWN) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Takes the text of the first INTERCHANGE token in each path. It then drops every path with a
     * single content token whose text is in that set. Example: path A has one UNKNOWN token "x",
     * and a whole path built from it has an INTERCHANGE token "x"; A is removed and the whole path
     * stays.
     */
    private void removeUnknownIfContainInterchange(List<ParsedPath> pathList) {
        List<String> interchanges = new ArrayList<>();
        for (int i = 0; i < pathList.size(); i++) {
            List<ParsedToken> tokenList = pathList.get(i).getParsedTokenList();
            for (ParsedToken token : tokenList) {
                if (token.getSubTagType() == TokenType.INTERCHANGE) {
                    interchanges.add(token.getToken());
                    break;
                }
            }
        }
        // An interchange token holds the whole text of the content token it replaced, so each path
        // whose single content token has that text is a path the interchange came from, wherever
        // it stands in the list.
        pathList.removeIf(path -> getContentTagCount(path) == 1
                && interchanges.contains(path.getParsedTokenList().get(getContentTagIndex(path)).getToken()));
    }

}
