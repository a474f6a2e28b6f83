/*
 * Marks a token whose street body can be split from a joined street type, emitting the ct flag and
 * sbody=<body>. A StreetTypeAndDirections is built from the model's countries, and generate
 * queries it.
 */
package opennlp.tools.postag.feature;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onebox.parser.knowledge.StreetTypeAndDirections;
import com.fenvovel.onebox.utils.ContextualModelConfig;
import com.fenvovel.onebox.utils.ModelFeatureCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * This featue used to detect the concatenated street type.
 * 
 * 
 */
public class ConcatenatedStreetTypeFeautre extends FeatureGenerator
{

    /**
     * Null when no countries are found for the model, and generate then adds nothing.
     */
    private StreetTypeAndDirections streetTypeAndDirections;

    public ConcatenatedStreetTypeFeautre(String model) {
        this(model, true);
    }

    public ConcatenatedStreetTypeFeautre(String model, boolean isByLang) {
        super(model, isByLang);

        // isByLang picks the source of the country list. When true, ContextualModelConfig looks up
        // the model as a language name. Otherwise the ModelFeatureCreator singleton looks up a
        // dynamic model tag.
        if (isByLang) {
            List<ACCountry> countryList = ContextualModelConfig
                    .getModelCountries(model);
            if (countryList != null && !countryList.isEmpty()) {
                streetTypeAndDirections = new StreetTypeAndDirections(
                        countryList);
            }
        } else {
            List<ACCountry> countryList = ModelFeatureCreator.getInstance()
                    .getModelCountries(model);
            if (countryList != null && !countryList.isEmpty()) {
                streetTypeAndDirections = new StreetTypeAndDirections(
                        countryList);
            }
        }
    }

    /**
     * A non-null result from getConcatenatedStreetBody adds two features in order: the ct flag,
     * then sbody with the returned body. A null result adds nothing.
     */
    @Override
    public List<String> generate(int index, final String[] tokens,
            String[] tags, Object[] additionalContext) {
        List<String> fts = new ArrayList<String>();
        if (streetTypeAndDirections != null) {
            String sbody = streetTypeAndDirections
                    .getConcatenatedStreetBody(tokens[index]);
            if (sbody != null) {
                fts.add(KEY_CONECNATED_STREET_TYPE);
                fts.add(KEY_STREET_BODY_TYPE + "=" + sbody);
            }
        }

        return fts;
    }

}
