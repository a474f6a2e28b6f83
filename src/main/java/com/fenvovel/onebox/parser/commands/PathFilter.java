/*
 * Removes paths that a subclass judges unwanted from the parser context. It applies the same test
 * to the flat path list and to each partition's path list. doExecute reads both lists and passes
 * each non-empty one to filter, which asks needRemove about every path with the request. The lists
 * are changed in place, so anyone holding them sees the shorter lists.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Path filter
 *
 */
public abstract class PathFilter extends SearchFlowCommand<ParserRequest, ParserContext, ParserResponse> {
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        List<ParsedPath> paths1 = contextWrapper.getContext().getPathList();
        List<List<ParsedPath>> paths2 = contextWrapper.getContext().getPathListByPartition();
        // The two lists are checked on their own, so a context that has only partition lists is
        // still filtered, and a null or empty list is skipped.
        if (CollectionUtils.isNotEmpty(paths1)) {
            filter(paths1, requestWrapper.getRequest());
        }
        if (CollectionUtils.isNotEmpty(paths2)) {
            for (List<ParsedPath> paths : paths2) {
                filter(paths, requestWrapper.getRequest());
            }
        }
    }

    private void filter(List<ParsedPath> paths, ParserRequest parserRequest) {
        if (CollectionUtils.isEmpty(paths)) {
            return;
        }
        // Walking from the end means remove(i) only shifts paths already checked, so none is
        // skipped; for [a, b, c], removing b moves only c, which was already tested.
        for (int i = paths.size() - 1; i >= 0; i--) {
            if (needRemove(paths.get(i), parserRequest)) {
                paths.remove(i);
            }
        }
    }

    /**
     * Return true to drop the path; it is called once for every path in every list filtered.
     */
    protected abstract boolean needRemove(ParsedPath parsedPath, ParserRequest parserRequest);
}
