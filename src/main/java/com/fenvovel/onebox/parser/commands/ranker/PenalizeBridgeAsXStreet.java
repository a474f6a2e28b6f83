package com.fenvovel.onebox.parser.commands.ranker;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * If the query ends with a bridge suffix ('桥' or '橋'), xstreet paths get a penalty
 * unless the query has an intersection mark ('&', '@', '/', '_', '-' or ' ')
 * between the street and the xstreet.
 */
public class PenalizeBridgeAsXStreet extends RankerSubCommand {

    private static String BRIDGE_SUFFIX_CHI = "桥";
    private static String BRIDGE_SUFFIX_CHT = "橋";


    /**
     * A plain space counts as an intersection mark, so any space between the street and the
     * xstreet is enough.
     */
    private static String[] CHINESE_XMARKS = new String[] {
            "&", "@", "/", "_", "-", " "
    };

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response)
            throws SearchFlowException {

        String query = request.getRequest().getQuery();

        List<ParsedPath> pathList = context.getContext().getPathList();
        for (int i = pathList.size() - 1; i >= 0; --i) {
            ParsedPath path = pathList.get(i);
            if (!isXStreetPath(path)) {
                continue;
            }
            if (containsXMarkInQuery(path, query)) {
                continue;
            }
            // This is added, not multiplied. It applies to every xstreet path without a mark
            // between street and xstreet.
            path.setScore(path.getScore() + 5); // adding 5 score
            path.getScoreLog().add(getClass().getSimpleName(), 5);
        }
    }

    private boolean isXStreetPath(ParsedPath path) {
        for (ParsedToken token : path.getParsedTokenList()) {
            if (token.getTag() == Tag.XSTREET) {
                return true;
            }
        }
        return false;
    }

    private boolean containsXMarkInQuery(ParsedPath path, String query) {
        String street = path.getToken(Tag.STREET);
        String xstreet = path.getToken(Tag.XSTREET);
        // If either the STREET or XSTREET text is missing or empty, this reports no mark, so the
        // path is still scored.
        if (!StringUtils.isNotEmpty(street) || !StringUtils.isNotEmpty(xstreet)) {
            return false;
        }

        // The slice starts after the first occurrence of the street text (offset 0 if it is not
        // found). For example, street "abc" in "abc
        // & def桥" with xstreet "def" gives index 3 and lastIndexOf 6. The slice " & " holds a
        // mark.
        int index = Math.max(query.indexOf(street), 0) + street.length();
        int lastXstreetIndex = query.lastIndexOf(xstreet);
        // If the last occurrence of the xstreet starts at or before the end of the street, nothing
        // is checked and the result is false.
        if (lastXstreetIndex > index) {
            String sub = query.substring(index,  lastXstreetIndex);
            for(String mark : CHINESE_XMARKS) {
                if (sub.contains(mark)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean isSkipped(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context, ResponseWrapper<ParserResponse> response) {
        String query = request.getRequest().getQuery();
        // The command runs only when the config flag is on, the query is non-empty, and the query
        // ends with one of the two bridge suffixes.
        return !OneboxConfig.needPenalizeBridgeAsXStreet()
                || StringUtils.isEmpty(query)
                || (!query.endsWith(BRIDGE_SUFFIX_CHI) && !query.endsWith(BRIDGE_SUFFIX_CHT));
    }
}
