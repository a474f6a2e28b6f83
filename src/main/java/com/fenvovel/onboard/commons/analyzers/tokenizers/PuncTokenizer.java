package com.fenvovel.onboard.commons.analyzers.tokenizers;

import java.io.Reader;

import org.apache.lucene.analysis.util.CharTokenizer;
import org.apache.lucene.util.Version;

/**
 * Splits text at white space and at the separating punctuation marks. The marks that can stand
 * inside a word ('&amp;' as in "AT&amp;T", '.' as in "St.", the apostrophe as in "Macy's" and '@')
 * stay in the token; filters after this one decide what to do with them.
 */
public class PuncTokenizer extends CharTokenizer
{
    public PuncTokenizer(Version matchVersion, Reader input)
    {
        super(matchVersion, input);
    }

    /**
     * True for the marks that separate words.
     */
    public static boolean isSeparator(int c)
    {
        switch (c)
        {
            case '"': case '~': case '`': case '!': case '#': case '$': case '%': case '^': case '*':
            case '(': case ')': case '-': case '_': case '+': case '=': case '[': case '{': case ']':
            case '}': case '\\': case '|': case ';': case ':': case ',': case '<': case '>': case '/':
            case '?':
                return true;
            default:
                return false;
        }
    }

    @Override
    protected boolean isTokenChar(int c)
    {
        return !Character.isWhitespace(c) && !isSeparator(c);
    }
}
