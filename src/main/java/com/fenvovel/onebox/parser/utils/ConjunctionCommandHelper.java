/*
 * Decides whether a conjunction-handling step should run on a parse and, when it does, resolves a
 * query fragment to one typed token. isSkipped checks the shape of the initial path's tokens
 * through ParsedPathUtil, then scans the candidate paths with hasAnyHighScorePath. identifyPoi
 * needs the injected QueryKnowledgeFactory and queries its whole-query identifier once per country
 * until one answers. log copies a path list into both the STimer verbose trace and the context's
 * log map.
 */
package com.fenvovel.onebox.parser.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;
import com.fenvovel.query.knowledge.parser.Token;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyRequest;
import com.fenvovel.query.knowledge.parser.WholeQueryIdentifyResponse;
import com.fenvovel.search.commons.parser.TokenType;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class ConjunctionCommandHelper {
    private QueryKnowledgeFactory queryKnowledgeFactory;

    public ConjunctionCommandHelper(QueryKnowledgeFactory queryKnowledgeFactory) {
        this.queryKnowledgeFactory = queryKnowledgeFactory;

    }

    /**
     * skipped if: 1. candidate path are not single unknown poi or admin 2. any path is exact match, need much checking
     * @param context context
     * @return skipped or not
     */
    public static boolean isSkipped(ContextWrapper<ParserContext> context, double exactMatchThreshold){
        // Skip when ParsedPathUtil.isSingleUnkown rejects the initial path, that is, when it is
        // neither a single UNKNOWN or BRANDDOORSTREETXSTREET token nor a path holding a
        // BRANDDOORSTREETXSTREET token.
        if (!ParsedPathUtil.isSingleUnkown(context.getContext().getInitPath())) {
            return true;
        }

        List<ParsedPath> paths = context.getContext().getPathList();
        if (hasAnyHighScorePath(paths, exactMatchThreshold)){
            return true;
        }

        return false;
    }

    public static boolean hasAnyHighScorePath(List<ParsedPath> paths, double exactMatchThreshold){
        if(CollectionUtils.isNotEmpty(paths)) {
            for (ParsedPath path : paths) {
                if (path.isExactPath()) {
                    // Returns true at the first exact path scoring strictly below the threshold.
                    // With a threshold of 0.8, an exact path at 0.5 returns true and one at 0.8
                    // does not; a null or empty list gives false.
                    if (path.getScore() < exactMatchThreshold) {
                        return true;
                    }
                }
            }
        }

        return false;

    }

    public static void log(String module, ParserContext context, List<ParsedPath> paths){
        STimer.verbose(module, paths.toString());
        context.getLogMap().put(module, paths.toString());
    }

    public Token identifyPoi(String input, List<TokenType> types, ParserRequest request,Collection<ACCountry> countries) {
        Token identified = null;
        // Countries are tried in the collection's iteration order, and the first one yielding an
        // accepted token wins. An empty collection goes straight to the fallback.
        for (ACCountry country : countries) {
            WholeQueryIdentifyRequest queryRequest = new WholeQueryIdentifyRequest(input, country.getIso3Name(),
                    request.getLat(), request.getLon(), request.getLocationContext());
            queryRequest.setTokenTypes(types);
            WholeQueryIdentifyResponse response = queryKnowledgeFactory.getWholeQueryIdentifer().identify(queryRequest);
            if (response != null &&  CollectionUtils.isNotEmpty(response.getResults())) {
                List<Token> tokens = response.getResults().get(0).getTokens();
                // Only the first result is examined, and it is accepted only when it holds exactly
                // one token whose type is among the requested types, so a two-token answer is
                // rejected.
                if (CollectionUtils.isNotEmpty(tokens) && tokens.size() == 1
                    && types.contains(tokens.get(0).getType())) {
                    identified = tokens.get(0);
                }
            }

            if (identified != null) {
                break;
            }
        }

        // With loose identification enabled, an unrecognised input still becomes a POI_NAME token
        // carrying the whole input; otherwise the method returns null.
        if (OneboxConfig.loosePoiIdentify() && identified == null) {
            identified = new Token();
            identified.setToken(input);
            identified.setType(TokenType.POI_NAME);
        }

        return identified;
    }
}
