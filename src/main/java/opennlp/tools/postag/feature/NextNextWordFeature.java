/*
 * Emits the token two places ahead as nn=<token>, or the sentence-end marker when that place is
 * just past the last token.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;

/**
 * The next next word feature.
 * 
 * 
 */

public class NextNextWordFeature extends FeatureGenerator
{

    public NextNextWordFeature(String model) {
        this(model, true);
    }

    public NextNextWordFeature(String model, boolean isByLang) {
        super(model, isByLang);
    }

    @Override
    public List<String> generate(int index, String[] tokens, String[] tags,
            Object[] additionalContext) {

        List<String> fts = new ArrayList<String>();
        // At index 2 of five tokens this adds nn=tokens[4].
        if (index + 2 > 0 && index + 2 < tokens.length) {
            fts.add(KEY_NEXT_NEXT_WORD + "=" + tokens[index + 2]);
        }

        // Only the second-to-last token gets nn=*SE*. The last token gets an empty list.
        if (index + 2 == tokens.length) {
            fts.add(KEY_NEXT_NEXT_WORD + "=" + VALUE_SENTENCE_END);
        }

        return fts;
    }

}
