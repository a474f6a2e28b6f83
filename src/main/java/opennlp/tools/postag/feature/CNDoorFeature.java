package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * possible door number, like: 20-16, 123, 345
 */
public class CNDoorFeature extends FeatureGenerator {

    private final String DOOR_TAG = "DOOR";
    private final String STREET_TAG = "STREET";
    /**
     * Needs at least two digits, with at most one hyphen between them: "12" and "20-16" match, "5"
     * and "20-" do not.
     */
    private static Pattern digitalDoor = Pattern.compile("[0-9]+-?[0-9]+");

    public CNDoorFeature(String model) {
        this(model, true);
    }

    public CNDoorFeature(String model, boolean isByLang) {
        super(model, isByLang);
    }

    @Override
    public List<String> generate(int i, String[] sequence, String[] priorDecisions, Object[] additionalContext) {

        List<String> ret = new ArrayList<>();
        if (digitalDoor.matcher(sequence[i]).matches()) {
            StringBuilder buf = new StringBuilder("=");
            // When a decision already exists for the current token, its own tag decides; otherwise
            // the previous token's tag decides.
            if(priorDecisions.length > i) {
                
                if (priorDecisions[i].equals(DOOR_TAG)) {
                    // Digits become "^", so "20-16" yields "dn=^^-^^".
                    buf.append(sequence[i].replaceAll("[0-9]","^"));
                }
                
            }else{

                if ((i > 0) && priorDecisions[i - 1].equals(STREET_TAG)) {
                    buf.append(sequence[i].replaceAll("[0-9]","^"));
                }

            }
            
            // The buffer starts with "=", so a length above one means a shape was appended.
            if(buf.length() > 1){
                ret.add(KEY_DOOR_NUMBER + buf.toString());
            }
        }

        return ret;
    }

}
