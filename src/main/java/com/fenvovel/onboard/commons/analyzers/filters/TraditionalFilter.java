/*
 * Converts each token's text to traditional Chinese through LanguageConverter when
 * StringHelper.isChinese accepts it, and passes every other token through unchanged. The number of
 * tokens and all non-term attributes stay as the input set them.
 */
package com.fenvovel.onboard.commons.analyzers.filters;

import com.fenvovel.address.common.helper.StringHelper;
import com.fenvovel.search.commons.language.LanguageConverter;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * TokenFilter that Normalize text to traditional Chinese.
 */
public class TraditionalFilter extends TokenFilter
{

    protected final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

    public TraditionalFilter(TokenStream input)
    {
        super(input);
    }

    @Override
    public final boolean incrementToken() throws IOException
    {
        if (input.incrementToken())
        {
            String normalized = normalize(termAtt);
            CharTermAttribute attr = termAtt;
            // The term is replaced in place even when normalize returns the text unchanged.
            attr.setEmpty().append(normalized);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * normalize token text to traditional Chinese,
     * Examples: <br/>
     * 中国 ==>中國<br/>
     * 成	==>成<br/>
     *
     * @param input
     *
     * @return
     */
    private static String normalize(CharTermAttribute input)
    {
        String text = input.toString();
        // Conversion runs only for text this check accepts; anything else is returned exactly as
        // read.
        if (StringHelper.isChinese(text))
        {
            // input.toString() yields the same text already held in text.
            return LanguageConverter.convertToTraditionalChinese(input.toString());
        }
        else
        {
            return text;
        }
    }

}
