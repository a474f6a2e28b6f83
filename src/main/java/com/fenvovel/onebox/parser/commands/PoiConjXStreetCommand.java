/*
 * Adds cross-street readings of a query: each eligible path's unparsed token is split into a POI,
 * an optional conjunction, a street, an optional cross mark and a cross street. A split is kept
 * only when its POI is recognised as a top brand or category and both street names are found by
 * the street verifier. Each kept split becomes a new path that stands in for that one token and
 * scores higher than its source path. New paths are added to the context's path list next to the
 * paths they came from.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.ConjunctionCommandHelper;
import com.fenvovel.onebox.parser.utils.PathUtils;
import com.fenvovel.onebox.parser.utils.PoiDoorStreetXStreetSpliter;
import com.fenvovel.onebox.parser.utils.PoiXStreet;
import com.fenvovel.onebox.parser.utils.StreetVerifier;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;
import com.fenvovel.query.knowledge.parser.Token;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class PoiConjXStreetCommand extends AbstractParserCommand {

    /**
     * Built once per command from the knowledge factory; used only to recognise the POI part of a
     * split.
     */
    private ConjunctionCommandHelper conjunctionCommandHelper;

    public PoiConjXStreetCommand(QueryKnowledgeFactory queryKnowledgeFactory) {
        conjunctionCommandHelper = new ConjunctionCommandHelper(queryKnowledgeFactory);
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        ParserContext context = contextWrapper.getContext();
        List<ParsedPath> pathList = context.getPathList();
        // Results are gathered here and added after the loop, so paths created in this pass are
        // not visited or changed while the context list is being iterated.
        List<ParsedPath> newPathList = new ArrayList<ParsedPath>();
        for (ParsedPath path : pathList) {
            if (path.isExactPath()) {
                continue;
            }
            List<ACCountry> countryFilter = PathUtils.getCountryFilter(path, context);
            // A path without countries yields nothing, because the splitter is always given this
            // filter.
            if (CollectionUtils.isEmpty(countryFilter)) {
                continue;
            }
            // A negative index means the path has no token left to parse.
            int tokenIndex = PathUtils.getTokenIndexNeedParse(path);
            if (tokenIndex < 0) continue;
            List<ParsedPath> parsedPathList = tagPoiXStreet(requestWrapper.getRequest(), path, tokenIndex, countryFilter);
            if (!parsedPathList.isEmpty()) {
                newPathList.addAll(parsedPathList);
            }
        }
        if (CollectionUtils.isNotEmpty(newPathList)) {
            // Appended rather than swapped in, so every source path stays as a competing reading.
            contextWrapper.getContext().getPathList().addAll(newPathList);
            ConjunctionCommandHelper.log(getClass().getName(), contextWrapper.getContext(), newPathList);
        }
    }

    /**
     * Returns one new path per accepted split, in the splitter's order, or an empty list when no
     * split passes.
     */
    protected List<ParsedPath> tagPoiXStreet(ParserRequest request, ParsedPath path, int tokenIndex, Collection<ACCountry> countryFilter) {
        List<ParsedPath> parsedPathList = new ArrayList<ParsedPath>();
        for (PoiXStreet poiXStreet : PoiDoorStreetXStreetSpliter.breakIntoPoiXStreet(PathUtils.getQueryNeedParse(path, tokenIndex), request.getLocale(), countryFilter)) {
            Token token = identifyMajorPoi(poiXStreet.getPoi().getToken(), request, countryFilter);
            // Short-circuit order means street lookups run only for splits whose POI was
            // recognised.
            if (token != null && xstreetExist(path, request, poiXStreet)) {
                // The POI token gets the type reported for the recognised token, so later steps
                // can tell a brand from a category.
                poiXStreet.getPoi().setSubTagType(token.getType());
                ParsedPath pathNew = createPath(path, tokenIndex, poiXStreet);
                parsedPathList.add(pathNew);
            }
        }
        return parsedPathList;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> responseWrapper) {
        // The same 0.2009 is the amount createPath adds to a path's score. Outside the helper's
        // check, the command is also skipped in the CN region unless strict street matching is
        // configured.
        return ConjunctionCommandHelper.isSkipped(contextWrapper, 0.2009) || (Region.is(Region.CN) && !OneboxConfig.isStrictOnStreet());
    }

    private boolean xstreetExist(ParsedPath path, ParserRequest request, PoiXStreet token) {
        String name = token.getStreet().getToken();
        String name1 = token.getXstreet().getToken();
        // Both names must exist. The cross street is looked up only when the street passes.
        return StreetVerifier.getInstance().streetExist(name, path, request) && StreetVerifier.getInstance().streetExist(name1, path, request);
    }

    /**
     * the accurate poi is required in poi Xstreet tagging
     */
    protected Token identifyMajorPoi(String input, ParserRequest request, Collection<ACCountry> countryFilter) {
        // Candidates are limited to TOP_BRAND and CATEGORY tokens. A null result rejects the split
        // in tagPoiXStreet.
        return conjunctionCommandHelper.identifyPoi(input, Arrays.asList(TokenType.TOP_BRAND, TokenType.CATEGORY), request, countryFilter);
    }

    /**
     * Example: tokens [A, B, C] with tokenIndex 1 and the split poi "cafe", conj "near", street
     * "Main St", xmark "&", xstreet "1st Ave" give [A, cafe, near, Main St, &, 1st Ave, C]. An
     * empty conjunction or cross mark is left out instead of being added as an empty token.
     */
    private ParsedPath createPath(ParsedPath original, int tokenIndex, PoiXStreet poiXStreet) {
        List<ParsedToken> tokenList = original.getParsedTokenList();
        List<ParsedToken> newTokenList = new ArrayList<ParsedToken>();
        for (int i = 0; i < tokenList.size(); i++) {
            if (i != tokenIndex) {
                newTokenList.add(tokenList.get(i));
            } else {
                newTokenList.add(poiXStreet.getPoi());
                if (!poiXStreet.getConj().getToken().isEmpty()) {
                    newTokenList.add(poiXStreet.getConj());
                }
                newTokenList.add(poiXStreet.getStreet());
                if (!poiXStreet.getXmark().getToken().isEmpty()) {
                    newTokenList.add(poiXStreet.getXmark());
                }
                newTokenList.add(poiXStreet.getXstreet());
            }
        }
        ParsedPath path = new ParsedPath(original.getModule());
        path.addModule("poi_xstreet");
        path.setCountryFromKnowledge(original.getCountryFromKnowledge());
        path.setParsedTokenList(newTokenList);
        // The new path outranks its source by a fixed amount, e.g. 0.5 becomes 0.7009.
        path.setScore(original.getScore() + 0.2009);
        path.setTaggingStatus(original.getTaggingStatus());
        return path;
    }
}
