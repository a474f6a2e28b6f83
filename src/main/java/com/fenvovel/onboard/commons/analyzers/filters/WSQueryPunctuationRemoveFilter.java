/*
 * Cleans each token's text character by character. Characters that PunctuationUtil does not
 * classify as punctuation are copied unchanged. Among punctuation, ampersands are kept, delimiters
 * become a space and everything else is dropped. The public static predicates expose the same
 * PunctuationUtil checks, plus an accent test, as standalone helpers.
 */
package com.fenvovel.onboard.commons.analyzers.filters;

import com.fenvovel.onboard.search.wordsuggestion.util.PunctuationUtil;
import com.fenvovel.onboard.search.wordsuggestion.util.Util;

import java.io.IOException;
import java.util.Locale;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public class WSQueryPunctuationRemoveFilter extends TokenFilter {

    protected final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

    public static boolean isAccentChar(char ic) {
        String str = String.valueOf(ic);
        // A char counts as accented when Util.normalize4IndexBuilding returns something other than
        // its locale-neutral lower case; a char whose normalized form equals its lower case
        // returns false.
        return !(str.toLowerCase(Locale.ROOT).equals(Util.normalize4IndexBuilding(str)));
    }

    public static boolean isPunctuation(char ch) {
        return PunctuationUtil.isPunctuationChar(ch);
    }

    public static boolean isApstrophe(char ch) {
        return PunctuationUtil.isApostrophe(ch);
    }

    public static boolean isHyphen(char ch) {
        return ch == PunctuationUtil.HYPHEN;
    }

    public WSQueryPunctuationRemoveFilter(TokenStream input) {
        super(input);
    }

    @Override
    public final boolean incrementToken() throws IOException
    {
        if (input.incrementToken())
        {
            // The whole token is rewritten in place; tokens are never split or dropped, even when
            // only spaces or nothing remain.
            String normalized = removePunctuation(termAtt);
            CharTermAttribute attr = termAtt;
            attr.setEmpty().append(normalized);
            return true;
        }
        else
        {
            return false;
        }
    }

    private static String removePunctuation(CharTermAttribute termAtt) {
        // Each delimiter yields its own space, so two adjacent delimiters give two spaces inside
        // the same token.
        StringBuffer sb = new StringBuffer();
        int size = termAtt.length();
        for (int i = 0; i < size; i++)
        {
            char c = termAtt.charAt(i);
            // The ampersand and delimiter checks apply only to chars already classed as
            // punctuation, so each char is kept, turned into a space or dropped.
            if (PunctuationUtil.isPunctuationChar(c))
            {
                if (PunctuationUtil.isAmpersand(c))
                {
                    // keep ampersands, e.g. AT&T
                    sb.append(c);
                }
                else if (PunctuationUtil.isDelimiter(c))
                {
                    // delimiters become a space; other punctuation is dropped
                    sb.append(' ');
                }
            }
            else
            {
                // Letters, digits and whitespace that PunctuationUtil does not flag are copied as
                // they are, with no case change.
                sb.append(c);
            }
        }
        return sb.toString();
    }



}
