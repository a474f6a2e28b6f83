/*
 * Rewrites each term in place with Text2NumberAdapter.translate, one token per call and with no
 * buffering. Offsets and all other attributes stay as upstream set them.
 */
package com.fenvovel.onebox.parser.analyzer;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.commons.analyzers.number.Text2NumberAdapter;
import com.fenvovel.onboard.commons.datatypes.Language;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;

public final class ExtendedWord2NumberFilter extends TokenFilter {

    private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
    private Set<Language> langSet = new HashSet<>();

    public ExtendedWord2NumberFilter(TokenStream input, ACLanguage language) {
        super(input);

        // The set holds only the one language looked up from the constructor argument's language
        // code.
        langSet.add(Language.getLanguage(language.getLanguage()));
    }

    @Override
    public boolean incrementToken() throws IOException {
        if (input.incrementToken()) {
            // Only the first length characters of the shared buffer belong to the current term.
            String text = new String(termAtt.buffer(), 0, termAtt.length());
            String newText = Text2NumberAdapter.translate(text, langSet);
            termAtt.setEmpty().append(newText);
            return true;
        } else {
            return false;
        }
    }

}
