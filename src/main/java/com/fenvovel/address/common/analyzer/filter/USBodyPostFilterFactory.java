/*
 * Cleans each token of a US address body before it is indexed or matched. The factory wraps the
 * incoming stream in a filter, and the filter rewrites every term through getUSCleanupBody. That
 * method trims the text, drops apostrophes, strips punctuation and folds the text via
 * StringHelper, stems it via StemHelper, and removes commas. The filter is an inner, non-static
 * class so it can call the factory's private cleanup method.
 */
package com.fenvovel.address.common.analyzer.filter;

import com.fenvovel.address.common.helper.StemHelper;
import com.fenvovel.address.common.helper.StringHelper;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.TokenFilterFactory;

public class USBodyPostFilterFactory extends TokenFilterFactory {

    public USBodyPostFilterFactory(Map<String, String> args) {
        super(args);
    }

    @Override
    public TokenStream create(TokenStream tokenStream) {
        return new USBodyPostFilter(tokenStream);
    }

    public final class USBodyPostFilter extends TokenFilter {
        private CharTermAttribute charTermAttr;

        protected USBodyPostFilter(TokenStream input) {
            super(input);
            charTermAttr = addAttribute(CharTermAttribute.class);
        }

        @Override
        public boolean incrementToken() throws IOException {
            // When the wrapped stream is exhausted, this filter ends too; nothing is buffered
            // between calls.
            if(!input.incrementToken()) {
                return false;
            }
            // Copies only the first length() chars, since the term buffer can be longer than the
            // current term.
            String body = new String(charTermAttr.buffer(), 0, charTermAttr.length());

            body = getUSCleanupBody(body);

            // Returning false signals end of stream to the consumer, so a token that cleans down
            // to nothing stops this filter and no later input token is read.
            if(StringUtils.isEmpty(body)) {
                return false;
            }
            // setEmpty clears the old term first; without it the cleaned text would be appended
            // after the original characters.
            charTermAttr.setEmpty();
            charTermAttr.append(body);
            return true;
        }
    }

    /**
     * The steps run in this order on every token. For example, " O'Neil " is trimmed to "O'Neil"
     * and loses its apostrophe, giving "ONeil", before the helper steps run. Commas are removed
     * last, on a re-trimmed string, after stemming.
     */
    private String getUSCleanupBody(String normalizedBody){
        normalizedBody = StringUtils.trimToEmpty(normalizedBody);
        normalizedBody = StringUtils.remove(normalizedBody, "'");
        normalizedBody = StringHelper.removeConditionPunctuation(normalizedBody);
        normalizedBody = StringHelper.foldString(normalizedBody);
        normalizedBody = StemHelper.stem(normalizedBody);
        normalizedBody = StringUtils.remove(normalizedBody.trim(), ",");
        return normalizedBody;
    }

}
