package com.fenvovel.onebox.parser.utils;

import com.fenvovel.onebox.parser.datatypes.ParsedToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Merge adjacent tokens with the same tag
 * Original query: 11292 Iowa WI
 * Tokens: 11292   Iowa     WI
 * Tags:    66      67       68
 * Tokens with different tags stay separate.
 */
public class TokenMerger {

    /**
     * The parts passed in should be analyzed
     */
    public static List<ParsedToken> merge (String[] parts, String[] tags, String text) {
        // The lowercased copy is used only to locate characters. Substrings are cut from the
        // original text, so the output keeps its case.
        String lowerCase = text.toLowerCase();
        List<ParsedToken> parsedTokens = new ArrayList<ParsedToken>();
        // Mismatched or null parts and tags yield an empty list. Text is already dereferenced
        // above, so null text throws.
        if (parts == null || tags == null || parts.length != tags.length) return parsedTokens;
        int startPos = -1, endPos = -1;
        startPos++;
        int j = startPos;
        for(int i = 0,length = parts.length; i < length; ++i){
            char[] ch = parts[i].toCharArray();
            for(char c : ch){
                // For each token character, scan forward to its next occurrence. Skipped
                // characters such as spaces fall into the current token. With "11292 Iowa WI", the
                // second token spans " Iowa".
                for(int m = j, n = lowerCase.length(); m < n; m++){
                    j++;
                    if(lowerCase.charAt(m) == c){
                        break;
                    }
                }
            }
            // Inclusive end index of the current token in text.
            int curEndPos = j-1;

            //search token in the original query
            ParsedToken curToken = createParsedToken(text.substring(startPos, curEndPos+1), tags[i]);
            //strictly adjacent, i.e. the start is right behind the end of the previous one.
            if (endPos+1 == startPos && parsedTokens.size() > 0
                    && parsedTokens.get(parsedTokens.size()-1).getTag().equals(curToken.getTag())) {
                ParsedToken lastToken = parsedTokens.get(parsedTokens.size()-1);
                // The pieces are concatenated as cut, so the gap between them, such as a space,
                // survives the merge.
                lastToken.setToken(lastToken.getToken() + curToken.getToken());
            }
            else {
                parsedTokens.add(curToken);
            }
            startPos = curEndPos+1;
            endPos = curEndPos;
            j = startPos;
        }

        // Trimming happens only after merging, so inner spaces of merged tokens stay.
        for (ParsedToken token : parsedTokens) {
            token.setToken(trim(token.getToken()));
        }
        return parsedTokens;
    }

    static String trim(String token) {
        token = token.trim();
        // Strip leading punctuation and whitespace, but keep a leading '@' or '&'.
        token = token.replaceAll("^[\\p{Punct}\\s&&[^@&]]+", "");
        return token;
    }

    private static ParsedToken createParsedToken(String token, String tag) {
        ParsedToken pt = new ParsedToken();
        pt.setToken(token);
        pt.setTag(tag);
        return pt;
    }

}
