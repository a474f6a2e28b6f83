/*
 * Marks a token with KEY_DIRECTION when the country-specific street knowledge lists it as a
 * direction word. The StreetTypeAndDirections is built once in the constructor from the model's
 * countries, and each generate call only queries it.
 */
package opennlp.tools.postag.feature;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onebox.parser.knowledge.StreetTypeAndDirections;
import com.fenvovel.onebox.utils.ContextualModelConfig;
import com.fenvovel.onebox.utils.ModelFeatureCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * It used to detect the direction words.
 * 
 */
public class DirectionFeature extends FeatureGenerator
{
    /**
     * Stays null when the model yields no countries, which turns the feature off for that model.
     */
    private StreetTypeAndDirections streetTypeAndDirections;

    public DirectionFeature(String model) {
        this(model, true);
    }

    public DirectionFeature(String model, boolean isByLang) {
        super(model, isByLang);

        // When isByLang is true the model name is treated as a language and resolved through
        // ContextualModelConfig. Otherwise the ModelFeatureCreator singleton resolves it as a
        // dynamic model tag. Both branches skip construction on a null or empty list.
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

    @Override
    public List<String> generate(int index, String[] tokens, String[] tags,
            Object[] additionalContext) {
        List<String> fts = new ArrayList<String>();
        // The null check comes first, so models without countries get an empty list. index must be
        // valid, or the array access throws.
        if (streetTypeAndDirections != null
                && streetTypeAndDirections.containsDirection(tokens[index])) {
            fts.add(KEY_DIRECTION);
        }

        return fts;
    }

}
