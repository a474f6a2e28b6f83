/*
 * Tags a request whose first path has no admin part. Each of that path's parsers parses its first
 * token, and each non-empty result is added as its own list. The init path's country, admin-center
 * and partition data are carried onto every candidate. Parsers run in order until enough probable
 * candidates have gathered. With no parsers, the original path list is returned unchanged as the
 * single entry.
 */
package com.fenvovel.onebox.parser.commands.contextual.taggers;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.maxent.Parser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Contextual tagger for request with [poi, others], no admin
 */
public class NoAdminMultiPartitionsTagger implements ContextualTagger {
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

        for (Parser parser : parsers) {
            // This test does not depend on the parser. When the first token is missing, every
            // parser is skipped and the result is empty.
            if (initPath.getParsedTokenList() == null || initPath.getParsedTokenList().isEmpty()
                || initPath.getParsedTokenList().get(0) == null) {
                continue;
            }
            List<ParsedPath> temp = parser.parse(initPath.getParsedTokenList().get(0).getToken());
            for (ParsedPath p : temp) {
                p.addModule("maxent");
                // Like the other taggers, this copies the init path's lists into the candidate,
                // so list instances are not shared.
                p.setCountryFromKnowledge((initPath.getCountryFromKnowledge() == null) ?
                        null : new ArrayList<>(initPath.getCountryFromKnowledge()));
                p.setAdminCenters((initPath.getAdminCenters() == null) ?
                        null : new ArrayList<>(initPath.getAdminCenters()));
                p.setPartitions((initPath.getPartitions() == null) ?
                        null : new ArrayList<>(initPath.getPartitions()));
            }
            // Empty parse results are left out, so the outer list holds only non-empty candidate
            // lists.
            if (CollectionUtils.isNotEmpty(temp)) {
                tagResult.add(temp);
            }
            // Short-cut
            if (needsFiltering(tagResult)) {
                break;
            }
        }
        return tagResult;
    }

    /**
     * Counts candidates above 0.3 as low and those above 0.7 as high; high ones are counted in
     * both tallies. Scores 0.8 and 0.75 give two high and stop the loop, as do five scores of 0.5.
     * A score of exactly 0.3 counts toward neither.
     */
    private boolean needsFiltering(List<List<ParsedPath>> paths) {
        int highProbality = 0;
        int lowProbality = 0;

        for (List<ParsedPath> path : paths) {
            for (ParsedPath parsedPath : path) {
                double probality = parsedPath.getModelScore();
                if (probality <= ContextualTagger.LOW_PROBALITY_MODEL) {
                    continue;
                }
                lowProbality++;
                if (probality > ContextualTagger.HIGH_PROBALITY_MODEL) {
                    highProbality++;
                }
            }
        }
        if (highProbality >= 2 || lowProbality >= 5) {
            return true;
        }
        return false;
    }
}
