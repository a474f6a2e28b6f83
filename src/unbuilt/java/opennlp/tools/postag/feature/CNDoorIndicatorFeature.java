/*
 * Marks a token with KEY_DOOR when it is a door-number indicator character and the preceding token
 * contains a digit.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Chinese door number indicator feature.
 * 
 * 
 */

public class CNDoorIndicatorFeature extends FeatureGenerator
{

    public CNDoorIndicatorFeature(String model) {
        this(model, true);
    }

    public CNDoorIndicatorFeature(String model, boolean isByLang) {
        super(model, isByLang);
    }

    /**
     * find() succeeds if any ASCII digit appears anywhere in the string.
     */
    private static Pattern hasNum = Pattern.compile("[0-9]");
    /**
     * The token must be exactly one character from the first class, optionally followed by one
     * from the second, so it is one or two characters long.
     */
    private static String cnDoorIndicator = "[弄号][临甲乙丙丁]?";

    @Override
    public List<String> generate(int index, String[] tokens, String[] tags,
            Object[] additionalContext) {
        List<String> fts = new ArrayList<String>();
        if (isCNDoorIndicator(index, tokens)) {
            fts.add(KEY_DOOR);
        }

        return fts;
    }

    /**
     * Index 0 is always false because a preceding token is needed. An index outside the array
     * returns false instead of throwing.
     */
    public static boolean isCNDoorIndicator(int index, String[] tokens) {
        return (index >= 1 && index < tokens.length
                && Pattern.matches(cnDoorIndicator, tokens[index]) && hasNum
                .matcher(tokens[index - 1]).find());
    }
    
}
