/*
 * Removes duplicate paths from the parser context. The first path of each group of equal paths is
 * kept in its original order, and the countries of the later duplicates are merged into it.
 * Equality is whatever ParsedPath provides as a HashMap key.
 */
package com.fenvovel.onebox.parser.commands.contextual;

import com.fenvovel.address.common.datatype.ACCountry;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Onebox, contextual dedup logic command
 */
public class ContextualDedupCommand extends
                                   SearchFlowCommand<ParserRequest, ParserContext, ParserResponse>
{

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper,
                             ContextWrapper<ParserContext> contextWrapper,
                             ResponseWrapper<ParserResponse> responseWrapper)
        throws SearchFlowException
    {
        List<ParsedPath> paths = contextWrapper.getContext().getPathList();
        Map<ParsedPath, ParsedPath> pathMap = new HashMap<ParsedPath, ParsedPath>();
        List<ParsedPath> newPaths = new ArrayList<ParsedPath>();
        for (ParsedPath path : paths)
        {
            if (!pathMap.containsKey(path))
            {
                newPaths.add(path);
                pathMap.put(path, path);
            }
            else
            {
                // The kept path is changed in place: its country list is replaced by the merge of
                // its own list and the duplicate's, in the order the duplicates are met.
                ParsedPath tempPath = pathMap.get(path);
                tempPath.setCountryFromKnowledge(mergeCountry(tempPath.getCountryFromKnowledge(),
                    path.getCountryFromKnowledge()));
            }
        }

        contextWrapper.getContext().setPathList(newPaths);
    }

    /**
     * When one side is empty the other list itself is returned, not a copy, and when both are
     * empty a new empty list is returned. Otherwise entries of src that are also in dest are
     * removed and dest is appended, so src [US, CA] and dest [CA, MX] give [US, CA, MX].
     */
    private List<ACCountry> mergeCountry(List<ACCountry> src, List<ACCountry> dest)
    {
        List<ACCountry> result = new ArrayList<ACCountry>();
        if (CollectionUtils.isEmpty(src) && CollectionUtils.isEmpty(dest))
        {
            return result;
        }

        if (CollectionUtils.isEmpty(src) && CollectionUtils.isNotEmpty(dest))
        {
            return dest;
        }

        if (CollectionUtils.isNotEmpty(src) && CollectionUtils.isEmpty(dest))
        {
            return src;
        }

        // add src, remove duplicate country
        result.addAll(src);
        result.removeAll(dest);

        // add dest
        result.addAll(dest);
        return result;
    }
}
