/*
 * Expands each parsed path with a vague admin token into hybrid candidates. The tagger runs the
 * path's parsers, in order, on that token's text and splices each parsed result back into the
 * path's token list. All paths feed one shared result list, one inner list per parser run. Parsing
 * stops early once the accumulated candidates are strong enough. Paths without parsers, with fewer
 * than two tokens, or without a vague token add nothing, so the result can be empty.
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
public class MultiAdminsMultiPartitionsTagger implements ContextualTagger {

    @Override
    public List<List<ParsedPath>> tag(ParserRequest request, ParserContext context) throws SearchFlowException {
        ArrayList<List<ParsedPath>> result = new ArrayList<>();

        List<ParsedPath> pathList = context.getPathList();

        if (pathList == null || pathList.isEmpty()) {
            return result;
        }

        // Every path appends to the same result list. Once earlier paths have produced enough good
        // candidates, each later path runs only its first parser before stopping.
        for (ParsedPath path : pathList) {
            tagByModel(path, result);
        }
        return result;
    }

    private void tagByModel(ParsedPath initPath, List<List<ParsedPath>> hybridPathLists) throws SearchFlowException {
        List<Parser> parsers = initPath.getParsers();
        if (parsers == null || parsers.isEmpty()) {
            return;
        }

        if (initPath.getParsedTokenList() == null || initPath.getParsedTokenList().size() < 2) {
            return;
        }

        // A negative index from PathUtils is treated as no vague admin token in the path.
        int vagueAdminTagIdx = PathUtils.getVagueTagIdx(initPath.getParsedTokenList());
        if (vagueAdminTagIdx < 0) {
            return;
        }
        for (Parser parser : parsers) {
            List<ParsedPath> candidates = parser.parse(initPath.getParsedTokenList().get(vagueAdminTagIdx).getToken());
            List<ParsedPath> paths = createHybridPaths(initPath, vagueAdminTagIdx, candidates);
            hybridPathLists.add(paths);
            // The check counts candidates from all lists gathered so far, not only from this
            // parser.
            if (hasGoodEnoughCandidates(hybridPathLists)) {
                break;
            }
        }
    }

    private boolean hasGoodEnoughCandidates(List<List<ParsedPath>> hybridPathLists) {
        int highProbalitys = 0;
        int lowProbalitys = 0;

        for (List<ParsedPath> hybridPathList : hybridPathLists) {
            for (ParsedPath path : hybridPathList) {
                double probality = path.getModelScore();
                double combinedScore = path.getAdminScore();
                // Combined score is p + a + p·a, which equals (1+p)(1+a) − 1. For example, p = 0.8
                // and a = 0.25 give 1.25, above every high bound, so that candidate counts toward
                // both tallies. p = 0.4 and a = 0.1 give 0.54, which counts as low only.
                double combinedFinal = probality + combinedScore + probality * combinedScore;
                if (probality > ContextualTagger.LOW_PROBALITY_MODEL &&
                    combinedScore > ContextualTagger.LOW_SCORE_ADMIN &&
                    combinedFinal > ContextualTagger.LOW_COMBINED_THRESHOLD) {
                    lowProbalitys++;
                    if (probality > ContextualTagger.HIGH_PROBALITY_MODEL &&
                        combinedScore > ContextualTagger.HIGH_SCORE_ADMIN &&
                        combinedFinal > ContextualTagger.HIGH_COMBINED_THRESHOLD) {
                        highProbalitys++;
                    }
                }
            }
        }
        // Stops on three high candidates or six low ones; each high candidate is also counted as
        // low.
        return highProbalitys >= 3 || lowProbalitys >= 6;
    }

    /**
     * Mutates each candidate in place and returns the same list. For example, init tokens [A, V,
     * P] with vague index 1 and candidate tokens [x, y] become [A, x, y, P].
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
            // The candidate takes the init path's admin score and module list, replacing its own.
            // "maxent" is appended after setModule so the tag is not overwritten.
            parsedPath.setAdminScore(initPath.getAdminScore());
            parsedPath.setParsedTokenList(newParsedTokens);
            parsedPath.setModule(initPath.getModule());
            parsedPath.addModule("maxent");
            // Copies the country, admin-center and partition lists, so changing a candidate's
            // lists leaves the init path untouched.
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
