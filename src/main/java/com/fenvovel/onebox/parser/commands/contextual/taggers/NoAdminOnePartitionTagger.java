/*
 * Tags a single no-admin query by running only the first parser of the first path on its first
 * token. The tagger returns exactly one list: either those candidates or, when there is no parser
 * or no first token, the original path list.
 */
package com.fenvovel.onebox.parser.commands.contextual.taggers;

import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.maxent.Parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Contextual tagger for request with [poi], no admin
 */
public class NoAdminOnePartitionTagger implements ContextualTagger {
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
        // Only the first parser is used, and no score check follows, unlike the multi-partition
        // variants.
        Parser parser = parsers.get(0);
        if (initPath.getParsedTokenList() == null || initPath.getParsedTokenList().isEmpty()
            || initPath.getParsedTokenList().get(0) == null) {
            tagResult.add(pathList);
            return tagResult;
        }
        List<ParsedPath> temp = parser.parse(initPath.getParsedTokenList().get(0).getToken());

        // Each candidate keeps its own module list and gains "maxent", and gets its own copies of
        // the init path's country, admin-center and partition lists.
        for (ParsedPath p : temp) {
            p.addModule("maxent");
            p.setCountryFromKnowledge((initPath.getCountryFromKnowledge() == null) ?
                    null : new ArrayList<>(initPath.getCountryFromKnowledge()));
            p.setAdminCenters((initPath.getAdminCenters() == null) ?
                    null : new ArrayList<>(initPath.getAdminCenters()));
            p.setPartitions((initPath.getPartitions() == null) ?
                    null : new ArrayList<>(initPath.getPartitions()));
        }
        // The list is added even when the parser returns no candidates, giving one empty inner
        // list.
        tagResult.add(temp);
        return tagResult;
    }
}
