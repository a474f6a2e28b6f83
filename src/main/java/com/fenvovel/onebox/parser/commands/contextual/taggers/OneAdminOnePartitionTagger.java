/*
 * Rewrites a query's first parsed path when it holds a vague token. The first token whose tag is
 * not exact is re-parsed by the path's first parser. Each resulting path takes the original tokens
 * with that token swapped for its own, plus the original's scores and context. Otherwise the
 * incoming path list is returned unchanged as the only element; a null or empty list gives an
 * empty result.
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
 * The Class OneAdminOnePartitionTagger.
 */
public class OneAdminOnePartitionTagger implements ContextualTagger {

    //correct whole query path's vague part
    @Override
    public List<List<ParsedPath>> tag(ParserRequest request, ParserContext context) throws SearchFlowException {
        List<List<ParsedPath>> allPaths = new ArrayList<List<ParsedPath>>();
        List<ParsedPath> pathList = context.getPathList();
        if (pathList == null || pathList.isEmpty()) {
            return allPaths;
        }

        ParsedPath path = pathList.get(0);
        List<Parser> parsers = path.getParsers();
        if (parsers == null || parsers.isEmpty()) {
            allPaths.add(pathList);
            return allPaths;
        }
        Parser parser = parsers.get(0);

        List<ParsedToken> tokenList = path.getParsedTokenList();
        //if token count>1, check if need correct vague part
        if (tokenList != null && tokenList.size() >= 2) {
            // Index of the first token whose tag is not exact, or -1 when every tag is exact.
            int idx = PathUtils.getVagueTagIdx(tokenList);
            //exact tag path, no vague tag
            if (idx < 0) {
                allPaths.add(pathList);
                return allPaths;
            }

            ParsedToken token = tokenList.get(idx);
            // Only this first vague token is re-parsed; any later vague tokens stay as they were.
            List<ParsedPath> newPaths = parser.parse(token.getToken());
            List<ParsedPath> newAllPaths = createHybridPaths(path, idx, newPaths);
            // The hybrid paths replace the whole incoming list, so paths after the first are
            // dropped.
            allPaths.add(newAllPaths);
            return allPaths;
        }

        //other single tag path
        allPaths.add(pathList);
        return allPaths;
    }

    /**
     * Creates the hybrid paths.
     *
     * @param path           the path
     * @param idx            the idx
     * @param newCorrectPath the new correct path
     * @return the list
     */
    private List<ParsedPath> createHybridPaths(ParsedPath path, int idx, List<ParsedPath> newCorrectPath) {
        // Example: original tokens [A, V, C] with idx 1 and a new path of [x, y] give [A, x, y,
        // C]. The new paths are changed in place and returned.
        for (ParsedPath p : newCorrectPath) {
            List<ParsedToken> hybridTokens = new ArrayList<ParsedToken>();
            List<ParsedToken> tokens = path.getParsedTokenList();
            for (int i = 0; i < tokens.size(); ++i) {
                if (i == idx) {
                    hybridTokens.addAll(p.getParsedTokenList());
                } else {
                    hybridTokens.add(tokens.get(i));
                }
            }
            p.setAdminScore(path.getAdminScore());
            p.setParsedTokenList(hybridTokens);
            p.setModule(path.getModule());
            // Runs after setModule so the marker is added to the copied module.
            p.addModule("maxent");
            // Each path gets its own list copy; a null stays null.
            p.setCountryFromKnowledge(path.getCountryFromKnowledge() == null ? null : new ArrayList<>(path.getCountryFromKnowledge()));
            p.setAdminCenters(path.getAdminCenters() == null ? null : new ArrayList<>(path.getAdminCenters()));
            p.setPartitions(path.getPartitions() == null ? null : new ArrayList<>(path.getPartitions()));
        }

        return newCorrectPath;
    }
}
