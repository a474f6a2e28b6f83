/*
 * Emits the two tags before the current token as one comma-joined t2 feature.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;

/**
 * Pre pre tag feature.
 * 
 * 
 */

public class PrePreTagFeature extends FeatureGenerator
{

    public PrePreTagFeature(String model) {
        this(model, true);
    }

    public PrePreTagFeature(String model, boolean isByLang) {
        super(model, isByLang);
    }

    @Override
    public List<String> generate(int index, String[] tokens, String[] tags,
            Object[] additionalContext) {
        List<String> fts = new ArrayList<String>();
        // Index 0 or 1 yields an empty list, with no sentence-begin marker. At index 3 with
        // tags[1]=A and tags[2]=B, the feature is t2=A,B.
        if (index > 1) {
            fts.add(KEY_PRE_PRE_TAG + "=" + tags[index - 2] + ","
                    + tags[index - 1]);
        }
        return fts;
    }

}
