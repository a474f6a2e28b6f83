/*
 * Rewrites the path list so that a single-token path whose token is UNKNOWN or
 * BRANDDOORSTREETXSTREET becomes a one-token BRAND path. This happens when the place identifier
 * returns any result for one of the location countries. doExecute tries the countries in order and
 * stops at the first hit. Paths that missed are appended after all recalled paths, and every other
 * path is dropped from the list. isSkipped runs the command only when at least one such
 * single-token path exists.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;
import com.fenvovel.query.knowledge.place.PlaceIdentifyRequest;
import com.fenvovel.query.knowledge.place.PlaceIdentifyResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * @deprecated Recall the unknown tag by Cose.
 */
@Deprecated
public class PlaceParsing extends AbstractParserCommand {
    private QueryKnowledgeFactory queryKnowledgeFactory;

    public PlaceParsing(QueryKnowledgeFactory queryKnowledgeFactory) {
        this.queryKnowledgeFactory = queryKnowledgeFactory;
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {

        ParserRequest parserRequest = requestWrapper.getRequest();
        ParserContext parserContext = contextWrapper.getContext();
        List<ParsedPath> pathList = parserContext.getPathList();
        List<ParsedPath> resultList = new ArrayList<>();
        List<ParsedPath> unknownTagPathList = new ArrayList<>();
        for (ParsedPath path : pathList) {
            List<ParsedToken> tokens = path.getParsedTokenList();
            if (tokens.size() != 1)
                continue;
            if (tokens.get(0).getTag() == Tag.UNKNOWN || tokens.get(0).getTag() == Tag.BRANDDOORSTREETXSTREET) {
                String queryToken = path.getParsedTokenList().get(0).getToken();
                // missed starts false, so with no location countries the path is neither recalled
                // nor kept; otherwise it reflects only the last country tried.
                boolean missed = false;
                for (ACCountry country : parserContext.getLocationCountries()) {
                    PlaceIdentifyRequest placeIdentifyRequest = new PlaceIdentifyRequest(queryToken, country.getIso3Name(),
                            parserRequest.getLat(), parserRequest.getLon());
                    PlaceIdentifyResponse placeIdentifyResponse = queryKnowledgeFactory.getPlaceQueryIdentifier().identify(placeIdentifyRequest);
                    // Any non-empty result counts as a hit; the contents of the results are not
                    // used.
                    if (placeIdentifyResponse != null && placeIdentifyResponse.getResults() != null && !placeIdentifyResponse.getResults().isEmpty()) {
                        resultList.add(createPath(path.getModule(), queryToken, country));
                        missed = false;
                        break;
                    } else {
                        missed = true;
                    }
                }
                if (missed) {
                    unknownTagPathList.add(path);
                }
            }
        }
        // Unresolved paths follow all recalled ones, so the original order between the two groups
        // is not kept.
        if (!unknownTagPathList.isEmpty()) {
            resultList.addAll(unknownTagPathList);
        }
        parserContext.setPathList(resultList);
    }

    /**
     * The country's ISO3 name is stored as the model name, the score is 0, and the original text
     * becomes a single BRAND token.
     */
    private ParsedPath createPath(String module, String query, ACCountry country) {
        ParsedPath path = new ParsedPath(module);
        path.setModelName(country.getIso3Name());
        path.addModule("cose");

        List<ParsedToken> tokenList = new ArrayList<>();
        tokenList.add(new ParsedToken(Tag.BRAND, query));
        path.setParsedTokenList(tokenList);
        path.setScore(0);

        return path;
    }

    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper) {
        // Uses the same test as doExecute: exactly one token, tagged UNKNOWN or
        // BRANDDOORSTREETXSTREET.
        List<ParsedPath> pathList = contextWrapper.getContext().getPathList();
        for (ParsedPath path : pathList) {
            List<ParsedToken> tokens = path.getParsedTokenList();
            if (tokens.size() != 1)
                continue;
            if (tokens.get(0).getTag() == Tag.UNKNOWN || tokens.get(0).getTag() == Tag.BRANDDOORSTREETXSTREET)
                return false;
        }
        return true;
    }
}
