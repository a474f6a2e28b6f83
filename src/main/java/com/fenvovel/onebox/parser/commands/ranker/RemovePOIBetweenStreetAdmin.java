/*
 * Deletes, in place, every path for which PathUtils.isPOIBetweenStreetAdmin holds. Which lists are
 * edited depends on the model: a contextual model filters each partitioned path list, and any
 * other model filters only the flat path list.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.searchers.ModelVersionController;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.utils.PathUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * remove paths with a POI between street and admin
 */
public class RemovePOIBetweenStreetAdmin extends RankerSubCommand {

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        List<List<ParsedPath>> allPathList = contextWrapper.getContext().getPathListByPartition();
        // Wrapping the flat list in a one-element list lets the single loop below serve both model
        // kinds; the wrapper holds the list returned by getPathList, so removals act on that list
        // object.
        if(!ModelVersionController.getInstance().isContextual()){
            allPathList = new ArrayList<>();
            allPathList.add(contextWrapper.getContext().getPathList());
        }
        for(List<ParsedPath> pathList:allPathList){
            removePOIBetweenStreetAdmin(pathList);
        }
    }

    private void removePOIBetweenStreetAdmin(List<ParsedPath> parsedPathList) {
        // Null or empty lists are left as they are.
        if (CollectionUtils.isEmpty(parsedPathList)) {
            return;
        }
        // Counting down keeps each removal from shifting the paths still to be tested.
        for (int i = parsedPathList.size() - 1; i >= 0; i--) {
            if (PathUtils.isPOIBetweenStreetAdmin(parsedPathList.get(i)))
                parsedPathList.remove(i);
        }
    }
}
