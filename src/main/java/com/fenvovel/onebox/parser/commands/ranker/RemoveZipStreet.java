/*
 * Deletes, in place, every parsed path that PathUtils.isZipStreet reports true for. It first
 * handles each partitioned list from getPathListByPartition, then the flat list from getPathList,
 * skipping any that is null or empty. The two kinds of list are handled independently, so a path
 * held in both is removed from each one.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.utils.PathUtils;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class RemoveZipStreet extends RankerSubCommand {

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        List<List<ParsedPath>> partition = contextWrapper.getContext().getPathListByPartition();
        if(CollectionUtils.isNotEmpty(partition)) {
            for(List<ParsedPath> paths : partition) {
                removeZipStreet(paths);
            }
        }

        List<ParsedPath> paths = contextWrapper.getContext().getPathList();
        if(CollectionUtils.isNotEmpty(paths)) {
            removeZipStreet(paths);
        }

    }

    /**
     * Filters one list in place. It returns at once when the list is null or empty.
     */
    private void removeZipStreet(List<ParsedPath> paths) {
        if(CollectionUtils.isEmpty(paths)) {
            return;
        }
        // The loop runs backwards because removing at index i shifts only later elements, which
        // have already been tested. A forward loop would skip the element that follows each
        // removal.
        for(int i = paths.size() - 1; i >= 0; i--) {
            if(PathUtils.isZipStreet(paths.get(i))) {
                // Removal is by index, so the list must be mutable.
                paths.remove(i);
            }
        }
    }
}
