package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Feature generator for matching the last word which contains digital
 */
public class EndWithDigitalFeature extends FeatureGenerator {

    private static Pattern hasNum = Pattern.compile("[0-9]");

    public EndWithDigitalFeature(String model) {
        this(model, true);
    }

    public EndWithDigitalFeature(String model, boolean isByLang) {
        super(model, isByLang);
    }

    @Override
    public List<String> generate(int i, String[] sequence, String[] priorDecisions, Object[] additionalContext) {
        List<String> ret = new ArrayList<>();
        // Only the last token can fire: in ["Main", "St", "12"] index 2 yields "ewd", while a
        // digit in an earlier token yields nothing.
        if (i == sequence.length - 1) {
            if(hasNum.matcher(sequence[i]).find())
                ret.add(KEY_END_WITH_DIGITAL);
        }
        return ret;
    }
}
