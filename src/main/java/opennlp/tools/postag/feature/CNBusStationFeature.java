package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 *Check if it is China transit indicator like:
 * 站, 车站, 公交, 公交站, 公交车站, bus, station
 */
public class CNBusStationFeature extends FeatureGenerator {

    /**
     * The whole token must equal one alternative, case-sensitively: "公交车站" and "bus" match, but
     * "北京站" and "Bus" do not.
     */
    private static String cnBusStationSuffix = "(站)|(车站)|(公交)|(公交站)|(公交车站)|(bus)|(station)";

    public CNBusStationFeature(String model) {
        this(model, true);
    }

    public CNBusStationFeature(String model, boolean isByLang) {
        super(model, isByLang);
    }

    @Override
    public List<String> generate(int i, String[] sequence, String[] priorDecisions, Object[] additionalContext) {
        List<String> ret = new ArrayList<>();
        if (isCNBusStationSuffix(i, sequence)) {
            ret.add(KEY_BUS_STATION);
        }
        return ret;
    }

    /**
     * The index must lie inside toks; it is not range-checked here.
     */
    public static boolean isCNBusStationSuffix(int index, String[] toks) {
        return Pattern.matches(cnBusStationSuffix, toks[index]);
    }

}
