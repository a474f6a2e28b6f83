/*
 * Inspects the token list of a ParsedPath for tags that leave its content undetermined.
 */
package com.fenvovel.onebox.parser.utils;

import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class ParsedPathUtil {

    private ParsedPathUtil(){
        throw new IllegalStateException("Utility class");
    }
    public static boolean isSingleUnkown(ParsedPath pp) {
        List<ParsedToken> tokens = pp.getParsedTokenList();
        // With exactly one token, UNKNOWN or BRANDDOORSTREETXSTREET qualifies. With any other
        // count only a BRANDDOORSTREETXSTREET token does, so a path of two UNKNOWN tokens returns
        // false.
        if (CollectionUtils.size(tokens) == 1) {
            Tag tag = tokens.get(0).getTag();
            if (Tag.UNKNOWN == tag || Tag.BRANDDOORSTREETXSTREET == tag) {
                return true;
            }
        } else {
            for (ParsedToken pt: tokens){
                if (pt.getTag() == Tag.BRANDDOORSTREETXSTREET){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the first token carrying the given tag, or null for a null or empty list or when no
     * token matches.
     */
    private static ParsedToken getToken(List<ParsedToken> tokens, Tag tag) {
        if (CollectionUtils.isNotEmpty(tokens)) {
            for (ParsedToken pt: tokens){
                if (pt.getTag() == tag){
                    return pt;
                }
            }
        }

        return null;
    }
}
