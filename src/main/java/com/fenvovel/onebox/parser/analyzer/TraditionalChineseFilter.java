/*
 * Passes each upstream token through with its text replaced by the result of
 * LanguageConverter.convertToTraditionalChinese; offsets and all other attributes keep the values
 * set upstream.
 */
package com.fenvovel.onebox.parser.analyzer;

import com.fenvovel.search.commons.language.LanguageConverter;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

/**
 * Filter simplified Chinese to traditional Chinese.
 */
public class TraditionalChineseFilter extends TokenFilter {
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);

    public TraditionalChineseFilter(TokenStream input) {
        super(input);
    }

    @Override
    public boolean incrementToken() throws IOException {
        if (input.incrementToken()) {
            // Only the first length characters of the term buffer are valid; the rest of the
            // buffer may hold characters left from longer earlier terms.
            String src = new String(termAtt.buffer(), 0, termAtt.length());
            String dst = LanguageConverter.convertToTraditionalChinese(src);
            termAtt.setEmpty().append(dst);
            return true;
        }
        return false;
    }


}
