/*
 * Looks up single-token paths whose token is unresolved (UNKNOWN or BRANDDOORSTREETXSTREET) with
 * the place identifier, trying the context's countries one at a time, and rebuilds the path list
 * from the results. isSkipped uses the same single-token filter as doExecute, so doExecute runs
 * only when at least one such path exists. Each matched path yields a new BRAND path for the first
 * country with results, at most one unmatched path is appended after them, and the new list
 * replaces the context's paths.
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

public class PlaceParsing extends AbstractParserCommand {
    /**
     * Supplies the place identifier, which is called once per candidate path and country until one
     * returns results.
     */
    private QueryKnowledgeFactory queryKnowledgeFactory;

    public PlaceParsing(QueryKnowledgeFactory queryKnowledgeFactory) {
        this.queryKnowledgeFactory = queryKnowledgeFactory;
    }

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper)
            throws SearchFlowException {
        ParserRequest request = requestWrapper.getRequest();
        ParserContext context = contextWrapper.getContext();
        // Only paths added here reach the context, so paths that fail the single-unresolved-token
        // filter are absent from the new list.
        List<ParsedPath> result = new ArrayList<>();
        // Holds at most one path: the path of the first lookup that found nothing, across all
        // paths and countries. A path can land here after one country's empty result and still be
        // matched by a later country.
        List<ParsedPath> unknownPath = new ArrayList<>();
        for (ParsedPath parsedPath : context.getPathList()) {
            List<ParsedToken> parsedTokens = parsedPath.getParsedTokenList();
            if (parsedTokens.size() != 1) {
                continue;
            }
            if (parsedTokens.get(0).getTag() == Tag.UNKNOWN
                    || parsedTokens.get(0).getTag() == Tag.BRANDDOORSTREETXSTREET) {
                String poi = parsedPath.getParsedTokenList().get(0).getToken();
                // With an empty country list nothing is looked up, so the path is neither matched
                // nor kept.
                for (ACCountry country : context.getCountries()) {
                    PlaceIdentifyResponse placeIdentifyResponse = queryKnowledgeFactory.getPlaceQueryIdentifier()
                            .identify(new PlaceIdentifyRequest(poi, country.getIso3Name(), request.getLat(), request.getLon()));
                    if (placeIdentifyResponse != null && placeIdentifyResponse.getResults() != null
                            && !placeIdentifyResponse.getResults().isEmpty()) {
                        result.add(createPath(parsedPath.getModule(), poi, country));
                        break;
                    } else if (unknownPath.isEmpty()) {
                        unknownPath.add(parsedPath);
                    }
                }

            }
        }
        result.addAll(unknownPath);
        context.setPathList(result);
    }

    /**
     * Builds the replacement reading: the whole token as one BRAND, the country's ISO3 name as
     * model name, module "cose" added, and score reset to 0.
     */
    private ParsedPath createPath(String module, String poi, ACCountry country) {
        ParsedPath parsedPath = new ParsedPath(module);
        parsedPath.setModelName(country.getIso3Name());
        parsedPath.addModule("cose");
        List<ParsedToken> tokens = new ArrayList<>();
        tokens.add(new ParsedToken(Tag.BRAND, poi));
        parsedPath.setParsedTokenList(tokens);
        parsedPath.setScore(0D);
        return parsedPath;
    }

    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper) {

        // An empty path list returns true.
        for (ParsedPath parsedPath : contextWrapper.getContext().getPathList()) {
            List<ParsedToken> parsedTokens = parsedPath.getParsedTokenList();
            if (parsedTokens.size() != 1) {
                continue;
            }
            if (parsedTokens.get(0).getTag() == Tag.UNKNOWN
                    || parsedTokens.get(0).getTag() == Tag.BRANDDOORSTREETXSTREET) {
                return false;
            }
        }
        return true;

    }

}
