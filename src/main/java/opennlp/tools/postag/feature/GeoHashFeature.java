package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Feature generator for geohash prefixes of up to 4 characters taken from the additional context
 */
public class GeoHashFeature extends FeatureGenerator {

    public GeoHashFeature(String model) {
        this(model, true);
    }

    public GeoHashFeature(String model, boolean isByLang) {
            super(model, isByLang);
    }

    @Override
    public List<String> generate(final int i,
                                 final String[] sequence,
                                 final String[] priorDecisions,
                                 final Object[] additionalContext) {

        if (additionalContext == null || additionalContext.length == 0) {
            // Shared immutable empty list; callers must not add to the result.
            return Collections.EMPTY_LIST;
        }
        List<String> feature = new ArrayList<>();

        // Each GEOHASH pair adds its own set of prefixes.
        for (Object obj : additionalContext) {
            // Every element must be a String[] or null; any other type throws ClassCastException.
            String[] medataKeyValue =  (String[]) obj;
            if (medataKeyValue == null || medataKeyValue.length != 2) {
                continue;
            }
            String key = medataKeyValue[0];
            String value = medataKeyValue[1];
            if (!"GEOHASH".equals(key) || value == null) {
                continue;
            }

            // At most four prefixes per value: "u4pru" yields g1=u, g2=u4, g3=u4p, g4=u4pr. An
            // empty value adds none.
            int length = Math.min(4, value.length());

            for (Integer index = 1; index <= length; index++) {
                String fName = KEY_GEOHASH + index.toString();
                String fValue = value.substring(0, index);
                feature.add( fName + "=" + fValue);
            }
        }

        return feature;
    }

}
