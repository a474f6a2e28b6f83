/*
 * Marks a token with KEY_BUS_STATION when the whole token equals one of the fixed bus-station
 * suffixes in cnBusStationSuffix.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Chinese bus station feature.
 * 
 * 
 */
public class CNBusStationFeature extends FeatureGenerator
{

    public CNBusStationFeature(String model) {
        this(model, true);
    }

    public CNBusStationFeature(String model, boolean isByLang) {
        super(model, isByLang);
    }

    /**
     * Pattern.matches needs the entire token to equal one of the seven alternatives, so a longer
     * token that only ends with one does not match. Matching is case-sensitive.
     */
    private static String cnBusStationSuffix = "(站)|(车站)|(公交)|(公交站)|(公交车站)|(bus)|(station)";

    @Override
    public List<String> generate(int index, String[] tokens, String[] tags,
            Object[] additionalContext) {
        List<String> fts = new ArrayList<String>();
        if (isCNBusStationSuffix(index, tokens)) {
            fts.add(KEY_BUS_STATION);
        }

        return fts;
    }

    /**
     * Being static, it can be called without an instance. index must be a valid position, or the
     * array access throws.
     */
    public static boolean isCNBusStationSuffix(int index, String[] tokens) {
        return Pattern.matches(cnBusStationSuffix, tokens[index]);
    }

}
