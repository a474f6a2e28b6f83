/*
 * Caps the score of pure admin paths against a reference path. doExecute first searches the
 * context's path list for the first path from the "maxent" module whose tokens are only BRAND and
 * STREET, with at least one of each. If one is found, each other path made only of exact admin
 * tags and scoring above it is set to 0.01 below the reference score, and the score log records
 * that value.
 */
package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.onebox.parser.utils.OneboxTagHelper;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 *  This command is used to lower all admin paths score is higher than <br>
 *  brand + street path.
 */
public class AdjustAdminScore extends RankerSubCommand {


    @Override
    protected void doExecute(
            RequestWrapper<ParserRequest> requestWrapper,
            ContextWrapper<ParserContext> contextWrapper,
            ResponseWrapper<ParserResponse> responseWrapper
    ) throws SearchFlowException {
        List<ParsedPath> pathList = contextWrapper.getContext().getPathList();

        // An index of -1 means no reference path exists, so the list is left untouched.
        int brandAndStreetIndex = getBrandStreetFromModel(pathList);

        if (brandAndStreetIndex >= 0){

            adjustAdminScore(pathList, brandAndStreetIndex);
        }
    }

    private int getBrandStreetFromModel(List<ParsedPath> pathList){

        if (pathList == null || pathList.isEmpty()){
            return -1;
        }

        for (int index = 0; index < pathList.size(); index++){
            ParsedPath path = pathList.get(index);

            if (StringUtils.equals("maxent", path.getModule())){

                boolean hasBrand = false;
                boolean hasStreet = false;
                boolean hasOthers = false;

                // Any token other than BRAND or STREET disqualifies the path at once, so the loop
                // stops there; a path with no tokens leaves hasBrand false and is never chosen.
                for (ParsedToken parsedToken : path.getParsedTokenList()){

                    if (Tag.BRAND.equals(parsedToken.getTag())) {

                        hasBrand = true;
                    } else if (Tag.STREET.equals(parsedToken.getTag())) {

                       hasStreet = true;
                    } else {

                        hasOthers = true;
                        break;
                    }
                }
                if (hasBrand && hasStreet && !hasOthers){
                    // Only the first qualifying path is returned; later matches are ignored.
                    return index;
                }
            }
        }

        return -1;
    }

    private void adjustAdminScore(List<ParsedPath> pathList, int brandStreetIndex){

        if (pathList == null || pathList.isEmpty()){

            return;
        }

        for (int index = 0; index < pathList.size(); index++){

            if (index == brandStreetIndex){

                continue;
            }

            ParsedPath path = pathList.get(index);

            // Example: with a reference score of 0.50, an admin path at 0.70 becomes 0.49, while
            // an admin path at 0.40 or at exactly 0.50 keeps its score.
            if (allAdmins(path) && path.getScore() > pathList.get(brandStreetIndex).getScore()){

                path.setScore(pathList.get(brandStreetIndex).getScore() - 0.01);
                path.getScoreLog().assign(getClass().getSimpleName(), pathList.get(brandStreetIndex).getScore() - 0.01);
            }
        }
    }

    /**
     * Returns true when every token has an exact admin tag, which also holds for a path with no
     * tokens.
     */
    private boolean allAdmins(ParsedPath path){

        for (ParsedToken parsedToken : path.getParsedTokenList()){

            if (!OneboxTagHelper.isExactAdminTag(parsedToken.getTag())){

                return false;
            }
        }

        return true;
    }
}
