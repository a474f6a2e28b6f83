/*
 * Assigns maxent parsers to paths from their partitions: each non-exact path in the context, and
 * then the init path, gets the distinct parsers that ContextualParserLoader returns for its
 * partitions. The command is skipped when every path is exact.
 */
package com.fenvovel.onebox.parser.commands.contextual;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.Partition;
import com.fenvovel.onebox.parser.maxent.ContextualParserLoader;
import com.fenvovel.onebox.parser.maxent.Parser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContextualModelMapping
        extends SearchFlowCommand<ParserRequest, ParserContext, ParserResponse> {
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {

        List<ParsedPath> pathList = contextWrapper.getContext().getPathList();

        for (ParsedPath path : pathList) {
            // Exact paths keep whatever parsers they already have.
            if (path.isExactPath()) {
                continue;
            }
            mapParsers(path);
        }

        // The init path is mapped whether or not it is exact, but only on runs where the command
        // was not skipped.
        mapParsers(contextWrapper.getContext().getInitPath());
    }

    /**
     * A path without partitions keeps whatever parsers it already has.
     */
    private static void mapParsers(ParsedPath path) {
        if (path.getPartitions() == null) {
            return;
        }

        // Find parsers for each partition
        Set<Parser> parserSet = new HashSet<>();
        for (Partition partition : path.getPartitions()) {
            // Partitions with no loaded parser are ignored, and the set keeps one entry when
            // several partitions return the same parser.
            Parser parser = ContextualParserLoader.getParser(partition);
            if (parser != null) {
                parserSet.add(parser);
            }
        }
        // An empty partition list replaces any existing parsers with an empty list; the order of
        // the list follows the HashSet and is not fixed.
        path.setParsers(new ArrayList<>(parserSet));
    }

    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) {
        // An empty path list counts as all exact, so the command is skipped in that case too.
        for(ParsedPath path: contextWrapper.getContext().getPathList()){
            if(!path.isExactPath()){
                return false;
            }
        }
        return true;
    }
}
