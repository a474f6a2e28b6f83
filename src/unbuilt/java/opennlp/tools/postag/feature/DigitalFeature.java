/*
 * Marks a token with KEY_DIGITAL when it contains at least one ASCII digit.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Feature used to detected digital value
 * 
 * 
 */

public class DigitalFeature extends FeatureGenerator
{

    public DigitalFeature(String model) {
        this(model, true);
    }

    public DigitalFeature(String model, boolean isByLang) {
        super(model, isByLang);
    }

    /**
     * find() needs only one digit, so "12B" and "B2" both match.
     */
    private static Pattern hasNum = Pattern.compile("[0-9]");

    @Override
    public List<String> generate(int index, String[] tokens, String[] tags,
            Object[] additionalContext) {
        List<String> fts = new ArrayList<String>();
        // An out-of-range index returns an empty list instead of throwing.
        if (index >= 0 && index < tokens.length
                && hasNum.matcher(tokens[index]).find()) {
            fts.add(KEY_DIGITAL);
        }

        return fts;
    }

}
