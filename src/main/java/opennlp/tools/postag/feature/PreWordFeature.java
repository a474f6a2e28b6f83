/*
 * Emits the previous word as p=<word>, or the sentence-begin marker for the first token.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;

/**
 * Pre word feature.
 * 
 * 
 */
public class PreWordFeature extends FeatureGenerator
{

    public PreWordFeature(String model) {
        this(model, true);
    }

    public PreWordFeature(String model, boolean isByLang) {
        super(model, isByLang);
    }

    @Override
    public List<String> generate(int index, String[] tokens, String[] tags,
            Object[] additionalContext) {
        List<String> fts = new ArrayList<String>();
        if (index > 0) {
            fts.add(KEY_PRE_WORD + "=" + tokens[index - 1]);
        } else if (index == 0) {
            fts.add(KEY_PRE_WORD + "=" + VALUE_SENTENCE_BEGIN);
        }
        return fts;
    }
}
