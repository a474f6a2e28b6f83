package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Feature generator for matching a word having digital
 */
public class DigitalFeature  extends FeatureGenerator {

    /**
     * find() looks for a digit anywhere, so "A12", "12" and "B-2" all yield "d".
     */
    private static Pattern hasNum = Pattern.compile("[0-9]");

    public DigitalFeature(String model) {
        this(model, true);
    }

    public DigitalFeature(String model, boolean isByLang) {
        super(model, isByLang);
    }

    @Override
    public List<String> generate(int i, String[] sequence, String[] priorDecisions, Object[] additionalContext) {
        List<String> ret = new ArrayList<>();
        // An index outside the sequence yields no feature instead of throwing.
        if (i >= 0 && i < sequence.length) {
            if(hasNum.matcher(sequence[i]).find())
                ret.add(KEY_DIGITAL);
        }
        return ret;
    }
}
