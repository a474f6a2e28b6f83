/*
 * Removes paths whose BRAND token consists only of digits. A contextual model gets each
 * partitioned list filtered; otherwise only the flat path list is filtered, in place.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.searchers.ModelVersionController;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * remove pure number brand
 */
public class RemovePureDigitalBrand extends RankerSubCommand {

    /**
     * String.matches already requires the whole string to match; "123" matches, while "12a",
     * "7-11" and "1 2" do not.
     */
    private static final String PATTERN_PURE_DIGITAL = "^\\d+$";

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> requestWrapper, ContextWrapper<ParserContext> contextWrapper, ResponseWrapper<ParserResponse> responseWrapper) throws SearchFlowException {
        List<List<ParsedPath>> allPathList = contextWrapper.getContext().getPathListByPartition();
        // The wrapper holds the same list object that getPathList returned, so the removals below
        // change that list.
        if(!ModelVersionController.getInstance().isContextual()){
            allPathList = new ArrayList<>();
            allPathList.add(contextWrapper.getContext().getPathList());
        }
        for(List<ParsedPath> pathList:allPathList){
            // Backward index loop so a removal never skips the following path.
            for (int index = pathList.size() - 1; index >= 0; index--) {
                if (brandIsPureDigital(pathList.get(index))) {
                    pathList.remove(index);
                }
            }
        }

    }

    private boolean brandIsPureDigital(ParsedPath parsedPath) {
        String brand = parsedPath.getToken(Tag.BRAND);
        // Paths with no BRAND token, or an empty one, are kept.
        if (StringUtils.isEmpty(brand)) {
            return false;
        }
        return brand.matches(PATTERN_PURE_DIGITAL);
    }
}
