/*
 * Emits the word two places before the current token as pp=<word>, or the sentence-begin marker
 * when only one word precedes it.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;

/**
 * Pre pre word feature.
 * 
 * 
 */

public class PrePreWordFeature extends FeatureGenerator
{

    public PrePreWordFeature(String model) {
        this(model, true);
    }

    public PrePreWordFeature(String model, boolean isByLang) {
        super(model, isByLang);
    }

    @Override
    public List<String> generate(int index, String[] tokens, String[] tags,
            Object[] additionalContext) {
        List<String> fts = new ArrayList<String>();
        if (index > 1) {
            fts.add(KEY_PRE_PRE_WORD + "=" + tokens[index - 2]);
        } else if (index == 1) {
            fts.add(KEY_PRE_PRE_WORD + "=" + VALUE_SENTENCE_BEGIN);
        }
        return fts;
    }

}
