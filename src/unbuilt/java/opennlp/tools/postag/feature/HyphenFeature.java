/*
 * Marks a token with KEY_HYPHEN when it contains a '-' character anywhere.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;

/**
 * Hyphen feature.
 * 
 * 
 */

public class HyphenFeature extends FeatureGenerator
{

    public HyphenFeature(String model) {
        this(model, true);
    }

    public HyphenFeature(String model, boolean isByLang) {
        super(model, isByLang);
    }

    @Override
    public List<String> generate(int index, String[] tokens, String[] tags,
            Object[] additionalContext) {
        List<String> fts = new ArrayList<String>();
        // An out-of-range index returns an empty list instead of throwing.
        if (index >= 0 && index < tokens.length
                && tokens[index].indexOf('-') != -1) {
            fts.add(KEY_HYPHEN);
        }

        return fts;
    }

}
