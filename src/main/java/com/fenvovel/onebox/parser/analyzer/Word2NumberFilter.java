/*
 * Rewrites number words token by token through Word2NumberUtility, with no buffering. If the
 * constructor supplied a non-empty country list, each token goes through the converter once per
 * listed country, in list order, with no language. Otherwise the countries come from
 * ContextualModelConfig for the filter's language, and that language is passed to the converter as
 * well. Each conversion feeds the next, so later countries see text already rewritten by earlier
 * ones.
 */
package com.fenvovel.onebox.parser.analyzer;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onebox.parser.utils.Word2NumberUtility;
import com.fenvovel.onebox.utils.ContextualModelConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public final class Word2NumberFilter extends TokenFilter {

    /**
     * Its emptiness selects the branch in incrementToken; the language-only constructor leaves it
     * empty.
     */
    private List<String> countries = new ArrayList<String>();
    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private ACLanguage lang;

    /**
     * Stores the given list itself rather than a copy, and leaves lang unset.
     */
    protected Word2NumberFilter(TokenStream input, List<String> cc) {
        super(input);
        this.countries = cc;
    }

    public Word2NumberFilter(TokenStream input, ACLanguage lang) {
        super(input);
        this.lang = lang;
    }

    /**
     * Copies the given countries into this filter's own list.
     */
    public Word2NumberFilter(TokenStream input, ACLanguage lang, List<String> cc) {
        super(input);
        this.lang = lang;
        this.countries.addAll(cc);
    }

    @Override
    public boolean incrementToken() throws IOException {
        // The country-list branch passes null as the language for every conversion.
        if(CollectionUtils.isNotEmpty(countries)){
            if (input.incrementToken()) {
                char[] buffer = termAtt.buffer();
                int bufferLength = termAtt.length();
                String currentToken = new String(buffer, 0, bufferLength);
                for(String e : countries) {
                    String termText = Word2NumberUtility.word2NumberConvert(currentToken, e, null);
                    currentToken = termText;
                }
                // set the token in first sequence to current term attribute
                termAtt.setEmpty().append(currentToken);
                return true;
            } 
        }else{
            if (input.incrementToken()) {
                // The model countries are looked up again for every token.
                List<ACCountry> ccs = ContextualModelConfig.getModelCountries(lang.getLanguage());
                char[] buffer = termAtt.buffer();
                int bufferLength = termAtt.length();
                String currentToken = new String(buffer, 0, bufferLength);
                // An empty country list from the lookup leaves the token text unchanged.
                for(ACCountry e : ccs) {
                    String termText = Word2NumberUtility.word2NumberConvert(currentToken, e.getIso3Name(), lang.getLanguage());
                    currentToken = termText;
                }
                // set the token in first sequence to current term attribute
                termAtt.setEmpty().append(currentToken);
                return true;
            } 
        }
        // Reached only when the input is exhausted, in either branch.
        return false;
    }

}
