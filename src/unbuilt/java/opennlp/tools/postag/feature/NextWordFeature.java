/*
 * Emits the following word as n=<word>, or the sentence-end marker for the last token.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;

/**
 * The next word feature.
 * 
 * 
 */

public class NextWordFeature extends FeatureGenerator
{

    public NextWordFeature(String model) {
        this(model, true);
    }

    public NextWordFeature(String model, boolean isByLang) {
        super(model, isByLang);
    }

    @Override
    public List<String> generate(int index, String[] tokens, String[] tags,
            Object[] additionalContext) {

        List<String> fts = new ArrayList<String>();
        // For index -1 this adds tokens[0], since the left bound only requires index+1 > 0.
        if (index + 1 > 0 && index + 1 < tokens.length) {
            fts.add(KEY_NEXT_WORD + "=" + tokens[index + 1]);
        }

        // Only the last token gets n=*SE*. Any index beyond it gives an empty list.
        if (index + 1 == tokens.length) {
            fts.add(KEY_NEXT_WORD + "=" + VALUE_SENTENCE_END);
        }

        return fts;
    }

}
