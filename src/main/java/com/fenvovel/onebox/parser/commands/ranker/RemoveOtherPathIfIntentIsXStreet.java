/*
 * For intersection queries, strips paths that PathUtils reports as having a door or a POI, or as
 * being admin, leaving the other readings. The filter runs over each partitioned path list and
 * then over the flat path list, editing each list in place. Any other intent leaves everything
 * untouched.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.onboard.commons.datatypes.Intent;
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

/**
 * If the intent is intersection, removes paths with door, POI or admin.
 */
public class RemoveOtherPathIfIntentIsXStreet extends RankerSubCommand {


    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        if (Intent.INTERSECTION != requestWrapper.getRequest().getIntent()) {
            return;
        }
        List<List<ParsedPath>> pathListByPartition = contextWrapper.getContext().getPathListByPartition();
        // A null or empty partition list is skipped, and the flat list is still filtered.
        if (CollectionUtils.isNotEmpty(pathListByPartition)) {
            for (List<ParsedPath> parsedPathList : pathListByPartition) {
                removeOther(parsedPathList);
            }
        }
        List<ParsedPath> pathList = contextWrapper.getContext().getPathList();
        if (CollectionUtils.isNotEmpty(pathList)) {
            removeOther(pathList);
        }
    }

    private void removeOther(List<ParsedPath> parsedPathList) {
        // Returns at once on a null or empty list.
        if (CollectionUtils.isEmpty(parsedPathList)) {
            return;
        }
        // Backward loop so each remove(i) leaves unvisited indices unchanged; any one of the three
        // tests is enough to drop the path.
        for (int i = parsedPathList.size() - 1; i >= 0; i--) {
            if (PathUtils.hasDoor(parsedPathList.get(i)) || PathUtils.hasPOI(parsedPathList.get(i)) || PathUtils.isAdmin(parsedPathList.get(i))) {
                parsedPathList.remove(i);
            }
        }

    }
}
