/*
 * Finds whole-phrase matches for a parsed path's single content token using query knowledge, and
 * adds each compatible match as a new path. A path qualifies when exactly one of its tokens is
 * tagged BRANDDOORSTREETXSTREET or UNKNOWN. That token's text, the request coordinates and the
 * location context go to the knowledge identifier. Each result whose token types all map to tags
 * compatible with the original tag becomes a "whole" path, with the content token replaced by the
 * result tokens and a score chosen from the constants below. New paths are appended after the
 * originals in the context. isSkipped applies the same one-content-token test, so the command runs
 * only when some path can qualify.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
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
import com.fenvovel.onebox.parser.utils.TokenUtility;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;
import com.fenvovel.query.knowledge.parser.Token;
import com.fenvovel.query.knowledge.parser.TokenType;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyRequest;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyResponse;
import com.fenvovel.query.knowledge.parser.WholeQueryResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Using query knowledge to find whole query as a POI or a phrase
 */
public class WholeQueryParsing extends AbstractParserCommand
{
    /**
     * Path scores chosen in createPath, where later checks override earlier ones: a result with a
     * fuzzy token gets 0.024 even if it has a POI name, and 0.99 overrides both.
     */
    private static final double SCORE_POI_NAME = 0.0207d;
    private static final double SCORE_FUZZY = 0.024d;
    /**
     * Threshold on the identifier's own result score, compared with a strict less-than, so a score
     * of exactly 0.02 is not treated as bad.
     */
    private static final double KNOWLEDGE_BAD_SCORE = 0.02d;
    private static final double SCORE_LOW_CONFIDANCE = 0.99d;

    /**
     * The identifier is fetched from this factory on every lookup rather than kept in a field.
     */
    private QueryKnowledgeFactory queryKnowledgeFactory;

    public WholeQueryParsing(QueryKnowledgeFactory queryKnowledgeFactory)
    {
        this.queryKnowledgeFactory = queryKnowledgeFactory;
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response) throws SearchFlowException
    {
        ParserRequest req = request.getRequest();
        ParserContext ctx = context.getContext();

        List<ParsedPath> originalPathList = ctx.getPathList();
        // Results are collected in a copy so the list being iterated is never modified; original
        // paths keep their order ahead of the added ones.
        List<ParsedPath> newPathList = new ArrayList<ParsedPath>(originalPathList);

        for (ParsedPath path : originalPathList)
        {
            // Paths with no content token, or with two or more, are left as they are and produce
            // no lookup.
            if (getContentTagCount(path) != 1)
            {
                continue;
            }

            int targetTagIndex = getContentTagIndex(path);
            if (targetTagIndex < 0)
            {
                continue;
            }

            Tag targetTag = path.getParsedTokenList().get(targetTagIndex).getTag();
            String targetToken = path.getParsedTokenList().get(targetTagIndex).getToken();

            // Only the single content token's text is sent, not the full query; the full query is
            // used later only for the confidence check.
            WholeQueryIdentifyRequest wholeQueryRequest = new WholeQueryIdentifyRequest(targetToken, null, req.getLat(), req.getLon(), req.getLocationContext());
            WholeQueryIdentifyResponse wholeQueryResponse = queryKnowledgeFactory.getWholeQueryIdentifer().identify(wholeQueryRequest);
            // Every qualifying path writes under the same log key, so the entry reflects the last
            // lookup. A null response is logged as an empty string before being skipped.
            this.log(ctx, wholeQueryResponse);

            if (wholeQueryResponse == null || wholeQueryResponse.getResults() == null || wholeQueryResponse.getResults().isEmpty())
            {
                continue;
            }

            for (WholeQueryResult wqResult : wholeQueryResponse.getResults())
            {
                // check if matched tag type(s) compatible with original tag
                if (validateWholeQueryTagResult(wqResult, targetTag))
                {
                    // Each compatible result yields its own path, so one seed path can add several
                    // alternatives.
                    ParsedPath resultPath = createPath(wqResult, path, targetTagIndex, context.getContext().getCountries(), request.getRequest().getQuery());
                    newPathList.add(resultPath);
                }
            }
        }

        // The context now holds the originals plus any whole-query paths.
        ctx.setPathList(newPathList);
    }

    /**
     * Log whole query response results to ctx
     *
     * @param ctx
     * @param response
     */
    private void log(ParserContext ctx, WholeQueryIdentifyResponse response)
    {
        String data = response != null && response.getResults() != null ? response.getResults().toString() : "";
        ctx.getLogMap().put(ParserContext.LogKey.WholeQueryParsing, data);
        STimer.put(ParserContext.LogKey.WholeQueryParsing.name(), data);
    }

    /**
     * Every result token must map to a tag compatible with the original; a single mismatch rejects
     * the result, and a result with no tokens passes.
     */
    private boolean validateWholeQueryTagResult(WholeQueryResult wholeQueryResult, Tag targetTag)
    {
        for (Token token : wholeQueryResult.getTokens())
        {
            Tag tagType = createTag(token.getType());
            if (!OneboxTagHelper.isTagTypeMatch(tagType, targetTag))
            {
                return false;
            }
        }
        return true;
    }

    private ParsedPath createPath(WholeQueryResult result, ParsedPath seedPath, int targetTagIndex, Collection<ACCountry> countries, String query)
    {
        ParsedPath resultPath = new ParsedPath("whole");
        List<ParsedToken> wholeQueryPathTokenList = new ArrayList<ParsedToken>();
        // Splices the result into the seed at the content token's position. For example, seed
        // [CITY, UNKNOWN] with index 1 and result tokens [POI_NAME] gives [CITY, BRAND].
        for (int i = 0; i < seedPath.getParsedTokenList().size(); i++)
        {
            if (i != targetTagIndex)
            {
                wholeQueryPathTokenList.add(seedPath.getParsedTokenList().get(i));
            }
            else
            {
                wholeQueryPathTokenList.addAll(createTokens(result.getTokens()));
            }
        }

        resultPath.setParsedTokenList(wholeQueryPathTokenList);
        // Zero stays as the score when the loop below finds neither a POI name nor a fuzzy token.
        resultPath.setScore(0d);

        // store whole query knowledge score on the path
        resultPath.setKnowledgePoiScore(result.getScore());

        // The loop stops at the first POI_NAME token, so fuzziness is noticed only in tokens up to
        // it: [fuzzy CITY, POI_NAME] scores 0.024, while [POI_NAME, fuzzy CITY] scores 0.0207.
        boolean hasFuzzyToken = false;
        for (Token token : result.getTokens())
        {
            if (token.isFuzzy())
            {
                hasFuzzyToken = true;
            }
            if (TokenType.POI_NAME.equals(token.getType()))
            {
                resultPath.setScore(SCORE_POI_NAME);
                break;
            }
        }

        if (hasFuzzyToken)
        {
            resultPath.setScore(SCORE_FUZZY);
        }

        // make it last resort if knowledge score is bad and poi search lacks high confidence (>= 2 token matches)
        if (result.getScore() < KNOWLEDGE_BAD_SCORE && !highConfidencePOI(countries, query))
        {
            resultPath.setScore(SCORE_LOW_CONFIDANCE);
        }

        // The country is read from the unfiltered result tokens, so a COUNTRY token dropped by
        // createTokens for empty text can still supply one through its normalized form.
        ACCountry countryFromKnowledge = getCountry(result.getTokens());
        if ( countryFromKnowledge != null )
        {
            resultPath.setCountryFromKnowledge(Arrays.asList(countryFromKnowledge));
        }

        return resultPath;
    }

    /**
     * Returns false for an empty query or no countries. Otherwise it tokenizes the whole query
     * with a country-aware analyzer and needs at least two token offsets; one offset combined with
     * a bad knowledge score gives the path 0.99.
     */
    private boolean highConfidencePOI(Collection<ACCountry> countries, String query)
    {
        if (StringUtils.isEmpty(query) || CollectionUtils.isEmpty(countries))
        {
            return false;
        }

        KnowledgeAnalyzer kAnalyzer = new KnowledgeAnalyzer(new ArrayList<ACCountry>(countries));
        List<?> tokenOffsets = TokenUtility.getTokenOffsetList("", query, kAnalyzer);
        return tokenOffsets.size() >= 2 ? true : false;
    }
    
    /**
     * COUNTRY tokens with null or empty text are dropped, so the spliced path can hold fewer
     * tokens than the result.
     */
    private List<ParsedToken> createTokens(List<Token> wqtokens)
    {
        List<ParsedToken> ptokens = new ArrayList<ParsedToken>();
        for (Token t : wqtokens)
        {
            //skip country token with empty token value
            if(t.getType().equals(TokenType.COUNTRY) && (t.getToken() == null || t.getToken().isEmpty()))
            {
                continue;
            }
            ptokens.add(createToken(t));
        }
        return ptokens;
    }
    
    /**
     * Only the first COUNTRY token is considered: if neither its text nor its normalized form
     * parses, null is returned without checking later COUNTRY tokens.
     */
    private ACCountry getCountry(List<Token> wqtokens)
    {
        if (wqtokens == null)
        {
            return null;
        }
        for (Token t : wqtokens)
        {
            if (t.getType().equals(TokenType.COUNTRY))
            {
                ACCountry c = ACCountry.parse(t.getToken());
                if (c == null && t.getNormalizedToken() != null)
                {
                    c = ACCountry.parse(t.getNormalizedToken());
                }
                return c;
            }
        }

        return null;
    }

    private ParsedToken createToken(Token wqToken)
    {
        ParsedToken token = new ParsedToken();
        token.setToken(wqToken.getToken());
        token.setNormalizedToken(wqToken.getNormalizedToken());
        token.setTag(createTag(wqToken.getType()));
        // Exact match is the inverse of the token's fuzzy flag; the sub-tag keeps the original
        // knowledge type, while the tag is the coarser mapped value.
        token.setExactMatch(!wqToken.isFuzzy());
        token.setSubTagType(wqToken.getType());
        return token;
    }

    /**
     * Five knowledge types collapse into BRAND, and any type not listed maps to UNKNOWN, which the
     * tag match in validateWholeQueryTagResult then has to accept.
     */
    private Tag createTag(TokenType tokenType)
    {
        switch (tokenType)
        {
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
     * Not skipped only if some path has exactly one un-interpreted content token or unknown token.
     *
     * @param request
     * @param context
     * @param response
     * @return whether this command is skipped
     */
    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response)
    {
        // Mirrors doExecute's first filter, so a run that is not skipped has at least one path to
        // look up.
        for (ParsedPath path : context.getContext().getPathList())
        {
            if (getContentTagCount(path) == 1)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * BRANDDOORSTREETXSTREET and UNKNOWN are the tags counted as content; getContentTagIndex must
     * use the same pair to stay consistent with this count.
     */
    private int getContentTagCount(ParsedPath path)
    {
        int result = 0;
        for (ParsedToken token : path.getParsedTokenList())
        {
            if (token.getTag() == Tag.BRANDDOORSTREETXSTREET || token.getTag() == Tag.UNKNOWN)
            {
                result++;
            }
        }

        return result;
    }

    /**
     * Returns the first content token's index, or -1 when the path has none.
     */
    private int getContentTagIndex(ParsedPath path)
    {
        List<ParsedToken> tokenList = path.getParsedTokenList();
        for (int i = 0; i < tokenList.size(); i++)
        {
            if (tokenList.get(i).getTag() == Tag.BRANDDOORSTREETXSTREET || tokenList.get(i).getTag() == Tag.UNKNOWN)
            {
                return i;
            }
        }
        return -1;
    }
}
