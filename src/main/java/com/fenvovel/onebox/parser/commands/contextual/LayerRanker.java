/*
 * Builds the final path list by a k-way merge. The exact paths of the context's current path list
 * are added as one more list. One cursor is kept per list, and on each step the best head among
 * all lists is taken, so each list keeps its own order. Two admin paths are compared by score and
 * any other pair by model score.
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

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Merges the path lists of all partitions into one ranked path list.
 */
public class LayerRanker extends SearchFlowCommand<ParserRequest, ParserContext, ParserResponse> {

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request,
                             ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response)
            throws SearchFlowException {
        List<ParsedPath> result = new ArrayList<ParsedPath>();
        List<List<ParsedPath>> parsePathListByPartition = context.getContext().getPathListByPartition();
        
        // The exact paths are appended as the last partition, so on equal scores they lose to
        // every other partition; the list is added to the partition list obtained from the
        // context.
        parsePathListByPartition.add(this.getExactPathFromKnowledge(context.getContext().getPathList()));
        
        // indexArray[i] is the next unread position in partition i; every cursor starts at 0.
        int[] indexArray = new int[parsePathListByPartition.size()];
        // Example: partitions with model scores [0.7, 0.05] and [0.5] yield 0.7, then 0.5, then
        // 0.05.
        while (hasResult(parsePathListByPartition, indexArray)) {
            int idx = getBestResultIdx(parsePathListByPartition, indexArray);
            // hasResult guarantees a readable head, so idx is not -1 here; the check only guards
            // the loop.
            if (idx < 0 || idx >= indexArray.length) {
                break;
            }
            ParsedPath best = parsePathListByPartition.get(idx).get(indexArray[idx]++);
            result.add(best);
        }
        context.getContext().setPathList(result);
    }
    
    private List<ParsedPath> getExactPathFromKnowledge(List<ParsedPath> pathList) {
    	List<ParsedPath> exactList = new ArrayList<>();
    	for (ParsedPath pp : pathList) {
    		if (pp.isExactPath()){
    			exactList.add(pp);
    		}
    	}
    	
    	return exactList;
    }

    //if scores are equal, the earlier partition wins
    private int getBestResultIdx(List<List<ParsedPath>> parsePathListByPartition, int[] indexArray) {
        int bestIdx = -1;
        ParsedPath best = null;
        for (int i = 0; i < parsePathListByPartition.size(); i++) {
            List<ParsedPath> pathList = parsePathListByPartition.get(i);
            // Only partitions that still have unread paths compete.
            if (indexArray[i] < pathList.size()) {
                if (best == null) {
                    best = pathList.get(indexArray[i]);
                    bestIdx = i;
                    continue;
                }
                ParsedPath currentBest = pathList.get(indexArray[i]);
                if (betterThan(currentBest, best)) {
                    best = currentBest;
                    bestIdx = i;
                }
            }
        }
        return bestIdx;
    }

    /**
     * The module decides which field is compared: when both modules contain "admin" the overall
     * score is used, and for a mixed or non-admin pair the model score is used. The comparison is
     * strict, so equal values keep the current best.
     */
    private boolean betterThan(ParsedPath current, ParsedPath best) {
        if (StringUtils.contains(current.getModule(), "admin") && StringUtils.contains(best.getModule(), "admin")) {
            if (current.getScore() > best.getScore()) {
                return true;
            } else {
                return false;
            }
        } else {
            if (current.getModelScore() > best.getModelScore()) {
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean hasResult(List<List<ParsedPath>> parsePathListByPartition, int[] indexArray) {
        for (int i = 0; i < indexArray.length; i++) {
            if (indexArray[i] < parsePathListByPartition.get(i).size()) {
                return true;
            }
        }
        return false;
    }

    /**
     * There is nothing to merge without partition lists, and in that case the path list is left as
     * it is.
     */
    @Override
    public boolean isSkipped(RequestWrapper<ParserRequest> request,
                             ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response) {
        return CollectionUtils.isEmpty(context.getContext().getPathListByPartition());
    }

}
