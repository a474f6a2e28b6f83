/*
 * Replaces each incoming token with one token holding the body that CityHelper.getBodyFromCity
 * returns for the text before the token's last colon. The pending queue is drained first. After
 * that, the next input token is pulled, the queue is filled through getTokensAndText, and
 * incrementToken calls itself. When the lookup returns an empty string or throws, the input token
 * produces no output, and the next one is read instead.
 */
package com.fenvovel.onboard.commons.analyzers.filters;

import com.fenvovel.onboard.commons.utils.chinalib.helper.CityHelper;

import java.io.IOException;
import java.util.LinkedList;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * Filter out only the city body ignoring the suffix
 */

@Deprecated
public class KoreanCityBodyFilter extends TokenFilter
{
    private CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);
    /**
     * Pending output for the current input token; at most one entry is added per input token.
     */
    private LinkedList<String> tokens = new LinkedList<>();

    public KoreanCityBodyFilter(TokenStream input)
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
            // Only the term text changes, so the input token's offsets and other attributes carry
            // over.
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
        {   String text = StringUtils.substringBeforeLast(input.getAttribute(CharTermAttribute.class).toString(), ":");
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
