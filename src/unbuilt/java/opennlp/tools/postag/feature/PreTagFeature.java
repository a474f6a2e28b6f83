/*
 * Emits the previous token's tag as t=<tag>. The first token gets nothing.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;

/**
 * Pre tag feature.
 * 
 * 
 */
public class PreTagFeature extends FeatureGenerator
{

    public PreTagFeature(String model) {
        this(model, true);
    }

    public PreTagFeature(String model, boolean isByLang) {
        super(model, isByLang);
    }

    @Override
    public List<String> generate(int index, String[] tokens, String[] tags,
            Object[] additionalContext) {
        List<String> fts = new ArrayList<String>();
        // Unlike PreWordFeature, index 0 adds no sentence-begin marker, so the list stays empty.
        if (index > 0) {
            fts.add(KEY_PRE_TAG + "=" + tags[index - 1]);
        }
        return fts;
    }
}
