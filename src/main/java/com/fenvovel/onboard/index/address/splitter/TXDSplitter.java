/*
 * Splits TXD records on ";" with the same escape handling as AbstractSplitter, but keeps its own
 * fixed separator field instead of inheriting one.
 */
package com.fenvovel.onboard.index.address.splitter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * the splitter to split the txd records.
 */
public class TXDSplitter implements ISplitter {
    private String separator = ";";

    protected TXDSplitter() {
    }

    @Override
    public String[] split(String input) {
        return split(input, INVALID_LIMITED_LENGTH);
    }

    @Override
    public String[] split(String input, int limitLength) {
        if (StringUtils.isBlank(input)) {
            return new String[0];
        }

        String[] words = StringUtils.splitPreserveAllTokens(input, separator);
        // Blank input has already returned an empty array; a token count of at most limitLength
        // skips escape joining, so with limit 25 a 25-field record comes back exactly as split.
        if (words.length <= limitLength) {
            return words;
        }

        List<String> values = new ArrayList<String>();
        for (int i = 0; i < words.length; i++) {
            String curSplit = words[i];
            // a trailing backslash escapes the separator, so join with the next token
            while (curSplit.endsWith("\\") && i + 1 < words.length) {
                // Example: "a\;b;c" splits to "a\", "b", "c" and is rebuilt as "a\;b", "c"; the
                // backslash stays, and a last token that ends in a backslash is kept on its own.
                i++;
                curSplit += separator + words[i];
            }
            values.add(curSplit);
        }
        return values.toArray(new String[values.size()]);
    }

    @Override
    public String getSeparator() {
        return separator;
    }

}
