/*
 * Builds hybrid candidates from the first path only, by replacing its vague admin token with each
 * parser's parse of that token. Parsers run in order, one inner list per parser, until the
 * accumulated candidates score well enough. Whenever expansion is impossible, the original path
 * list is returned as the single entry: no parsers, fewer than two tokens, or no vague token.
 */
package com.fenvovel.onebox.parser.commands.contextual.taggers;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.maxent.Parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Contextual tagger for request with [(vagueAdmin)+, poi]
 */
public class OneAdminMultiPartitionsTagger implements ContextualTagger {

    @Override
    public List<List<ParsedPath>> tag(ParserRequest request, ParserContext context) throws SearchFlowException {
        List<List<ParsedPath>> tagResult = new ArrayList<>();
        List<ParsedPath> pathList = context.getPathList();

        if (pathList == null || pathList.isEmpty()) {
            return tagResult;
        }

        ParsedPath initPath = pathList.get(0);
        List<Parser> parsers = initPath.getParsers();
        if (parsers == null || parsers.isEmpty()) {
            tagResult.add(pathList);
            return tagResult;
        }
        if (initPath.getParsedTokenList() == null || initPath.getParsedTokenList().size() < 2) {
            tagResult.add(pathList);
            return tagResult;
        }

        // A negative index from PathUtils means no vague token was found.
        int vagueAdminTagIdx = PathUtils.getVagueTagIdx(initPath.getParsedTokenList());
        if (vagueAdminTagIdx < 0) {
            tagResult.add(pathList);
            return tagResult;
        }

        for (Parser parser : parsers) {
            List<ParsedPath> candidates = parser.parse(initPath.getParsedTokenList().get(vagueAdminTagIdx).getToken());
            List<ParsedPath> paths = createHybridPaths(initPath, vagueAdminTagIdx, candidates);
            tagResult.add(paths);
            // The check covers every list added so far, so candidates from earlier parsers count
            // toward stopping.
            if (hasGoodEnoughCandidates(tagResult)) {
                break;
            }
        }
        return tagResult;
    }

    /**
     * Uses model probability only, ignoring admin scores. It stops on two candidates above 0.7 or
     * five above 0.3, and high candidates also count as low. For example, scores 0.9, 0.5 and 0.75
     * give high 2 and low 3, which stops.
     */
    private boolean hasGoodEnoughCandidates(List<List<ParsedPath>> paths) {
        int highProbalitys = 0;
        int lowProbalitys = 0;

        for (List<ParsedPath> path : paths) {
            for (ParsedPath parsedPath : path) {
                double probality = parsedPath.getModelScore();
                if (probality > ContextualTagger.LOW_PROBALITY_MODEL) {
                    lowProbalitys++;
                    if (probality > ContextualTagger.HIGH_PROBALITY_MODEL) {
                        highProbalitys++;
                    }
                }
            }
        }
        if (highProbalitys >= 2 || lowProbalitys >= 5) {
            return true;
        }
        return false;
    }

    /**
     * Rewrites each candidate in place and returns the same list. For example, tokens [V, P] with
     * vague index 0 and candidate tokens [x, y] become [x, y, P].
     */
    private List<ParsedPath> createHybridPaths(ParsedPath initPath, int vagueAdminTagIdx, List<ParsedPath> candidates) {
        for (ParsedPath parsedPath : candidates) {
            List<ParsedToken> newParsedTokens = new ArrayList<ParsedToken>();
            List<ParsedToken> emittedParsedTokens = initPath.getParsedTokenList();

            for (int i = 0; i < emittedParsedTokens.size(); ++i) {
                if (i == vagueAdminTagIdx) {
                    newParsedTokens.addAll(parsedPath.getParsedTokenList());
                }
                else {
                    newParsedTokens.add(emittedParsedTokens.get(i));
                }
            }
            // The admin score and module list come from the init path; "maxent" is added after
            // setModule so it survives. The country, admin-center and partition lists are copied
            // per candidate, so lists are not shared.
            parsedPath.setAdminScore(initPath.getAdminScore());
            parsedPath.setParsedTokenList(newParsedTokens);
            parsedPath.setModule(initPath.getModule());
            parsedPath.addModule("maxent");
            parsedPath.setCountryFromKnowledge((initPath.getCountryFromKnowledge() == null) ?
                    null : new ArrayList<>(initPath.getCountryFromKnowledge()));
            parsedPath.setAdminCenters((initPath.getAdminCenters() == null) ?
                    null : new ArrayList<>(initPath.getAdminCenters()));
            parsedPath.setPartitions((initPath.getPartitions() == null) ?
                    null : new ArrayList<>(initPath.getPartitions()));
        }
        return candidates;
    }
}
