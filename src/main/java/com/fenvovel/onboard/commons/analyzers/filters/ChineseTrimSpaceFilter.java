package com.fenvovel.onboard.commons.analyzers.filters;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * TokenFilter that Trim Space charaters,
 */

public class ChineseTrimSpaceFilter extends TokenFilter
{

    protected final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    // set symbol that need trim
    private static final char[] SYMBOLS = {'-', '#'};


    public ChineseTrimSpaceFilter(TokenStream input)
    {
        super(input);
        // binarySearch in trimSymbol needs SYMBOLS sorted, and sorting turns {'-', '#'} into {'#',
        // '-'}. The array is static, so every construction re-sorts the shared copy.
        Arrays.sort(SYMBOLS);
    }

    @Override
    public final boolean incrementToken() throws IOException
    {
        if (input.incrementToken())
        {
            // Whitespace goes first, then '-' and '#', so "成都 市-#" ends as "成都市". A token made
            // only of these characters becomes empty but is still emitted.
            String processText = trimSymbol(trimSpace(termAtt));
            CharTermAttribute attr = termAtt;
            attr.setEmpty().append(processText);

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * trim space for address search. <p/>
     * Example: <br/>
     * "成都 市" ====> "成都市"<br/>
     * "中 国" ====> "中国"
     *
     * @param input
     *
     * @return
     */
    private static String trimSpace(CharTermAttribute input)
    {
        String text = input.toString();
        return text.replaceAll("\\s*", "");
    }

    /**
     * trim symbol for address search. <p/>
     * Example: <br/>
     * "成都 市-#" ====> "成都 市"<br/>
     *
     * @param input
     *
     * @return
     */

    private static String trimSymbol(String input)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < input.length(); i++)
        {
            if (Arrays.binarySearch(SYMBOLS, input.charAt(i)) < 0)
            {
                sb.append(input.charAt(i));
            }
        }
        return sb.toString();
    }

}
