package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Feature generator for China words which like door indicator
 */
public class CNDoorIndicatorFeature extends FeatureGenerator {

    private static Pattern hasNum = Pattern.compile("[0-9]");

    /**
     * The whole token must be 弄 or 号, optionally followed by one of 临甲乙丙丁.
     */
    private static String cnDoorIndicator = "[弄号][临甲乙丙丁]?";

    public CNDoorIndicatorFeature(String model) {
        this(model, true);
    }

    public CNDoorIndicatorFeature(String model, boolean isByLang) {
        super(model, isByLang);
    }

    @Override
    public List<String> generate(int i, String[] sequence, String[] priorDecisions, Object[] additionalContext) {
        List<String> ret = new ArrayList<>();
        if (isCNDoorIndicator(i, sequence)) {
            ret.add(KEY_DOOR);
        }
        return ret;
    }

    public static boolean isCNDoorIndicator(int index, String[] toks) {
        // Requires a previous token containing a digit, so index 0 never fires; for ["12", "号"]
        // only index 1 yields "door".
        return index >= 1
            && index < toks.length
            && Pattern.matches(cnDoorIndicator, toks[index])
            && hasNum.matcher(toks[index - 1]).find();
    }

}
