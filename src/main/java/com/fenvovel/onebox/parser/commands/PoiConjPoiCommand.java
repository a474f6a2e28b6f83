/*
 * Looks for queries of the form POI, conjunction, POI inside existing paths. For each split whose
 * two sides the knowledge service recognises, it appends a three-token "poi_poi" path. For each
 * path that has a token to parse according to PathUtils, that text is split into candidate triples
 * and the query and anchor roles are assigned by locale. Each role is then identified against its
 * own set of allowed token types. New paths are added to the context's list only after every path
 * is examined, and then logged. isSkipped passes the helper the same 0.201 score that created
 * paths get.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.ConjunctionCommandHelper;
import com.fenvovel.onebox.parser.utils.PathUtils;
import com.fenvovel.onebox.parser.utils.PoiConjPoi;
import com.fenvovel.onebox.parser.utils.PoiDoorStreetXStreetSpliter;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;
import com.fenvovel.query.knowledge.parser.Token;
import com.fenvovel.search.commons.parser.TokenType;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Poi Conjunction Poi Command
 */
public class PoiConjPoiCommand extends AbstractParserCommand {
    /**
     * Built from the factory and used for every POI lookup against a list of allowed token types.
     */
    private ConjunctionCommandHelper conjunctionCommandHelper;

    public PoiConjPoiCommand(QueryKnowledgeFactory queryKnowledgeFactory) {
        this.conjunctionCommandHelper = new ConjunctionCommandHelper(queryKnowledgeFactory);
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {

        ParserContext context = contextWrapper.getContext();
        List<ParsedPath> pathList = context.getPathList();
        List<ParsedPath> parsedPoiPoiList = new ArrayList<ParsedPath>();
        for (ParsedPath path : pathList) {
            // A negative index means the path has nothing left to parse, so it yields no
            // candidates.
            int tokenIndexNeedParse = PathUtils.getTokenIndexNeedParse(path);
            if (tokenIndexNeedParse < 0) {
                continue;
            }
            List<ParsedPath> parsedPaths =
                    tagPoiConjPoi(path, tokenIndexNeedParse, requestWrapper.getRequest(), context);
            if (!parsedPaths.isEmpty()) {
                parsedPoiPoiList.addAll(parsedPaths);
            }
        }
        // Adding after the loop avoids changing pathList while the for-each walks it, which would
        // throw ConcurrentModificationException.
        if (CollectionUtils.isNotEmpty(parsedPoiPoiList)) {
            contextWrapper.getContext().getPathList().addAll(parsedPoiPoiList);
            ConjunctionCommandHelper.log(this.getClass().getName(), contextWrapper.getContext(), parsedPoiPoiList);
        }
    }

    /**
     * For each split, the anchor is identified first, and the query side is looked up only when
     * the anchor succeeds; the result is empty when no split passes both.
     */
    protected List<ParsedPath> tagPoiConjPoi(ParsedPath path, int indexNeedParsed,
                                             ParserRequest request, ParserContext context) {
        List<ParsedPath> outputs = new ArrayList<ParsedPath>();

        Collection<ACCountry> countryFilter = PathUtils.getCountryFilter(path, context);
        String query = PathUtils.getQueryNeedParse(path, indexNeedParsed);

        List<PoiConjPoi> conjPois = PoiDoorStreetXStreetSpliter.breakIntoPoiConjPoi(
                query, request.getLocale(), countryFilter);
        for (PoiConjPoi poiConjPoi : conjPois) {
            // Roles must be set before identification, because both lookups read the anchor and
            // query slots.
            chooseQueryPoiAchorPoi(poiConjPoi, request);

            // Identify anchor POI
            Token anchorToken = identifyAnchorPoi(poiConjPoi.getAnchorPoi().getToken(), request, countryFilter);
            if (anchorToken == null) {
                continue;
            }
            // The recognised type is written onto the anchor token's sub tag type, so the path
            // created below carries it.
            poiConjPoi.getAnchorPoi().setSubTagType(anchorToken.getType());

            // Identify query POI
            Token queryToken = identifyQueryPoi(poiConjPoi.getQueryPoi().getToken(), request, countryFilter);
            if (queryToken == null) {
                continue;
            }
            poiConjPoi.getQueryPoi().setSubTagType(queryToken.getType());

            // createPath uses poi1, conj, poi2 in text order whatever roles were chosen.
            outputs.add(createPath(poiConjPoi));
        }
        return outputs;
    }

    protected Token identifyQueryPoi(String poiName, ParserRequest request, Collection<ACCountry> countryFilter) {
        List<TokenType> tokenTypes = getQueryPoiTokenTypes(request);
        return conjunctionCommandHelper.identifyPoi(poiName, tokenTypes, request, countryFilter);
    }

    /**
     * Top brand and category are always allowed for the query side; POI name is added only in
     * Cloud search mode.
     */
    public static List<TokenType> getQueryPoiTokenTypes(ServiceRequest request) {
        List<TokenType> tokenTypes = new ArrayList<TokenType>();
        tokenTypes.add(TokenType.TOP_BRAND);
        tokenTypes.add(TokenType.CATEGORY);
        if (request.getSearchMode() == SearchMode.Cloud) {
            tokenTypes.add(TokenType.POI_NAME);
        }
        return tokenTypes;
    }

    protected Token identifyAnchorPoi(String poiName, ParserRequest request, Collection<ACCountry> countryFilter) {
        List<TokenType> tokenTypes = getAnchorPoiTokenTypes(request);
        return conjunctionCommandHelper.identifyPoi(poiName, tokenTypes, request, countryFilter);
    }

    /**
     * Outside Cloud mode the anchor must be a landmark; Cloud also allows top brand and POI name.
     */
    public static List<TokenType> getAnchorPoiTokenTypes(ServiceRequest request) {
        List<TokenType> tokenTypes = new ArrayList<TokenType>();
        tokenTypes.add(TokenType.LANDMARK);
        if (request.getSearchMode() == SearchMode.Cloud) {
            tokenTypes.add(TokenType.TOP_BRAND);
            tokenTypes.add(TokenType.POI_NAME);
        }
        return tokenTypes;
    }

    private ParsedPath createPath(PoiConjPoi poiConjPoi) {
        // Every created path scores 0.201, the same value isSkipped passes to the helper.
        ParsedPath parsedPath = new ParsedPath("poi_poi");
        List<ParsedToken> tokenList = new ArrayList<ParsedToken>();
        tokenList.add(poiConjPoi.getPoi1());
        tokenList.add(poiConjPoi.getConj());
        tokenList.add(poiConjPoi.getPoi2());
        parsedPath.setParsedTokenList(tokenList);
        parsedPath.setScore(0.201);

        return parsedPath;
    }

    /**
     * A null locale counts as non-Chinese; only the exact language code "zh" switches the roles.
     */
    private void chooseQueryPoiAchorPoi(PoiConjPoi poiConjPoi, ParserRequest request) {
        // Query poi comes first, except for Chinese
        if (request.getLocale() == null || !request.getLocale().getLanguage().equals("zh")) {
            poiConjPoi.setQueryPoi(poiConjPoi.getPoi1());
            poiConjPoi.setAnchorPoi(poiConjPoi.getPoi2());
        } else { // For Chinese, anchor poi comes first
            poiConjPoi.setQueryPoi(poiConjPoi.getPoi2());
            poiConjPoi.setAnchorPoi(poiConjPoi.getPoi1());
        }
    }

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
                                ContextWrapper<ParserContext> contextWrapper,
                                ResponseWrapper<ParserResponse> responseWrapper) {
        return ConjunctionCommandHelper.isSkipped(contextWrapper,
                0.201);
    }
}
