/*
 * Replaces each incoming token with one token holding the city body that
 * CityHelper.getBodyFromCity returns for the text before the token's last colon. incrementToken
 * first drains the pending queue. Otherwise it pulls the next input token, fills the queue through
 * getTokensAndText and calls itself again. A token whose lookup returns an empty string or throws
 * emits nothing, so the following input token is read in its place.
 */
package com.fenvovel.onboard.commons.analyzers.filters;

import com.fenvovel.onboard.commons.utils.chinalib.helper.CityHelper;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public class ChineseCityBodyFilter extends TokenFilter
{
    private CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);
    /**
     * Pending output for the current input token; getTokensAndText adds at most one entry per
     * input token.
     */
    private LinkedList<String> tokens = new LinkedList<>();

    public ChineseCityBodyFilter(TokenStream input)
    {
        super(input);
    }

    @Override
    public final boolean incrementToken() throws IOException
    {
        if (!tokens.isEmpty())
        {
            String token = tokens.removeFirst();
            CharTermAttribute attr = termAttr;
            // Only the term text is rewritten, so offsets and other attributes keep the values the
            // input token set.
            attr.setEmpty().append(token);
            return true;
        }
        if (!input.incrementToken())
        {
            return false;
        }

        getTokensAndText();
        return incrementToken();
    }

    private void getTokensAndText()
    {
        try
        {
            // substringBeforeLast keeps the whole string when no colon occurs, so "abc:12" becomes
            // "abc" and "abc" stays "abc".
            String text = StringUtils.substringBeforeLast(input.getAttribute(CharTermAttribute.class).toString(), ":");
            String result = CityHelper.getBodyFromCity(text);
            if (!result.isEmpty())
            {
                tokens.add(result);
            }

        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
