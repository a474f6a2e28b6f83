/*
 * Emits the leading substrings of the current token as pre=<prefix> features, with lengths from
 * MIN_LENGTH to MAX_LENGTH.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;

/**
 * Prefix feature.
 * 
 * 
 */
public class PrefixFeature extends FeatureGenerator
{

    public PrefixFeature(String model) {
        this(model, true);
    }

    public PrefixFeature(String model, boolean isByLang) {
        super(model, isByLang);
    }

    /**
     * Both bounds are inclusive, which gives at most three prefixes per token.
     */
    private static final int MIN_LENGTH = 2;
    private static final int MAX_LENGTH = 4;

    @Override
    public List<String> generate(int index, String[] tokens, String[] tags,
            Object[] additionalContext) {
        List<String> fts = new ArrayList<String>();

        String word = tokens[index];
        // The loop stops at the word's length, so a one-character word gives nothing. "street"
        // gives pre=st, pre=str and pre=stre.
        for (int endIndex = MIN_LENGTH; endIndex <= word.length()
                && endIndex <= MAX_LENGTH; endIndex++) {
            fts.add(KEY_PREFIX + "=" + word.substring(0, endIndex));
        }

        return fts;
    }

}
