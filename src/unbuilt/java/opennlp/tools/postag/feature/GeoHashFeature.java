/*
 * Emits geohash prefix features taken from "GEOHASH" key-value pairs in the additional context,
 * not from the tokens.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoHashFeature extends FeatureGenerator
{

    public GeoHashFeature(String model) {
        this(model, true);
    }

    public GeoHashFeature(String model, boolean isByLang) {
        super(model, isByLang);
    }

    @Override
    public List<String> generate(int index, String[] tokens, String[] tags,
            Object[] additionalContext) {
        // With no context it returns the shared immutable empty list, so callers must not add to
        // the result.
        if (additionalContext == null || additionalContext.length == 0) {
            return (List<String>) Collections.EMPTY_LIST;
        }
        List<String> fts = new ArrayList<String>();

        for (final Object object : additionalContext) {

            // Each context element must be a String[] or null, or the cast throws
            // ClassCastException. Only two-element pairs are read.
            String[] ac = (String[]) object;
            if (ac != null && ac.length == 2) {
                String key = ac[0];
                String value = ac[1];

                // Every GEOHASH pair adds its own prefixes, so two pairs give up to eight
                // features.
                if ("GEOHASH".equals(key) && value != null) {
                    // prefixes of the geohash, up to four characters long
                    int geohashMaxSize = Math.min(4, value.length());
                    Integer i = 1;
                    while (i <= geohashMaxSize) {
                        String contxtKey = KEY_GEOHASH + i.toString();
                        String contxtValue = value.substring(0, i);
                        String contxt = contxtKey + "=" + contxtValue;
                        fts.add(contxt);
                        i++;
                    }
                }
            }
        }

        return fts;
    }
}
