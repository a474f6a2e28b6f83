/*
 * Removes every path that PathUtils.isPOIBetweenStreetAdmin flags from each partition's path list,
 * editing those lists in place. The decision rests entirely on that helper, and nothing is logged.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.commands.contextual.taggers.PathUtils;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class RemovePOIBetweenStreetAdmin extends RankerSubCommand
{
    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request,
                             ContextWrapper<ParserContext> context,
                             ResponseWrapper<ParserResponse> response)
                    throws SearchFlowException
    {
        List<List<ParsedPath>> partitionPathList = context.getContext().getPathListByPartition();
        for(List<ParsedPath> paths: partitionPathList){
            removePOIBetweenStreetAdmin(paths);
        }
    }

    private void removePOIBetweenStreetAdmin(List<ParsedPath> paths)
    {
        // A null or empty partition is skipped.
        if(CollectionUtils.isEmpty(paths)){
            return;
        }
        // Runs backwards so that remove(index) leaves the indices still to visit valid.
        for(int index = paths.size() - 1; index >= 0; index--){
            if(PathUtils.isPOIBetweenStreetAdmin(paths.get(index))) {
                paths.remove(index);
            }
        }
    }
}
