/*
 * Builds a Lucene tokenizer that reads the whole field text and emits at most one token, chosen by
 * how many spaces the text contains. Text without spaces is emitted unchanged, space-heavy text is
 * emitted with its spaces removed, and any other text yields no token. The set is filled on the
 * first incrementToken after construction or reset.
 */
package com.fenvovel.address.common.tokenizer;

import java.io.IOException;
import java.io.Reader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.TokenizerFactory;
import org.apache.lucene.util.AttributeSource;

public class DictBodyFactory extends TokenizerFactory {

    public DictBodyFactory(Map<String, String> args) {
        super(args);
        assureMatchVersion();
    }

    @Override
    public Tokenizer create(AttributeSource.AttributeFactory factory, Reader input) {
        return new DicBodyTokenizer(input);
    }

    private static class DicBodyTokenizer extends Tokenizer {
        Set<String> tokens = new HashSet<String>();
        private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
        private Iterator<String> it = tokens.iterator();

        protected DicBodyTokenizer(Reader input) {
            super(input);
        }

        @Override
        public boolean incrementToken() throws IOException {
            clearAttributes();

            if (tokens.isEmpty()) {
                String src = IOUtils.toString(input);
                if (src.isEmpty()) {
                    return false;
                }
                
                // For "a b c" (5 chars) the stripped form "abc" gives 3/5 = 0.6 < 0.8 and is
                // emitted; for "main street" (11 chars) 10/11 ≈ 0.91, so no token is produced.
                if (!src.contains(" ")){
                    tokens.add(src);
                }else {
                    // keep the space-less form only when spaces make up more than a fifth of the text
                    String dst = src.replaceAll(" ", "");
                    if ((double)dst.length()/src.length() < 0.8) {
                        tokens.add(dst);
                    }
                }

                // When nothing was added this iterator is over the empty set, so the call returns
                // false and the next call reads the already consumed input, gets an empty string
                // and also returns false.
                it = tokens.iterator();
            }

            if (it.hasNext()) {
                termAtt.append(it.next());
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void reset() {
            // Emptying the set makes the next incrementToken read and split the input again.
            it = null;
            tokens.clear();
        }

    }
}
