/*
 * Trims leading and trailing commas and spaces from every token of every parsed path held in
 * ParserContext, covering both the flat path list and each partition list. Tokens are edited in
 * place on their ParsedToken objects; the static helpers also work on plain strings.
 */
package com.fenvovel.onebox.parser;

import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class StripPunctuation extends SearchFlowCommand<ParserRequest, ParserContext, ParserResponse> {

    /**
     * The characters trimmed from token ends; commas and spaces inside a token are kept.
     */
    protected static final char[] skipPunc = { ',', ' ' };

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context,
            ResponseWrapper<ParserResponse> response) throws SearchFlowException {
        List<ParsedPath> pathList = context.getContext().getPathList();
        List<List<ParsedPath>> pathListByPartition = context.getContext().getPathListByPartition();

        if (CollectionUtils.isNotEmpty(pathList)) {
            for (final ParsedPath path : pathList) {
                stripPunctuation(path);
            }
        }

        // A path held in both lists is trimmed twice, which changes nothing because trimming is
        // idempotent.
        if (CollectionUtils.isNotEmpty(pathListByPartition)) {
            for (List<ParsedPath> paths : pathListByPartition) {
                for (final ParsedPath path : paths) {
                    stripPunctuation(path);
                }
            }
        }
    }

    private void stripPunctuation(ParsedPath path) {
        for (ParsedToken parsedToken : path.getParsedTokenList()) {
            String token = parsedToken.getToken();
            if (StringUtils.isNotEmpty(token)) {
                String pToken = stripPunctuation(token);
                // Trimming only removes characters, so a shorter result is the only sign of
                // change, and unchanged tokens are never reset.
                if (pToken.length() != token.length()) {
                    parsedToken.setToken(pToken);
                }
            }
        }
    }

    public static String stripPunctuation(String original) {
        if (StringUtils.isEmpty(original)) {
            return original;
        }

        char[] origChrs = original.toCharArray();
        int lStart = 0, rEnd = original.length() - 1;
        while (lStart < original.length() && isSkipPuncputation(origChrs[lStart])) {
            ++lStart;
        }

        // rEnd stops at lStart rather than running below it; when every character is skipped,
        // lStart reaches the length, e.g. ", ," gives lStart 3 and the result substring(3, 3), the
        // empty string.
        while (rEnd > lStart && isSkipPuncputation(origChrs[rEnd])) {
            --rEnd;
        }

        // With nothing to trim on either side, the same String instance is returned.
        if (lStart <= 0 && rEnd >= (origChrs.length - 1)) {
            return original;
        } else {
            return original.substring(lStart, rEnd + 1);
        }
    }

    public static boolean isSkipPuncputation(char ch) {
        for (char cur : skipPunc) {
            if (cur == ch)
                return true;
        }

        return false;
    }
}
