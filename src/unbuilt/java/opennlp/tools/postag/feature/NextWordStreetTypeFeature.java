/*
 * Marks a token with KEY_NEXT_STREET_TYPE when the token after it is a street suffix for the
 * model's countries. The StreetTypeAndDirections is built once in the constructor, and generate
 * only queries it with the following token.
 */
package opennlp.tools.postag.feature;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onebox.parser.knowledge.StreetTypeAndDirections;
import com.fenvovel.onebox.utils.ContextualModelConfig;
import com.fenvovel.onebox.utils.ModelFeatureCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * This featue used to detect the if the next token of the token is street
 * suffix
 * 
 * 
 */
public class NextWordStreetTypeFeature extends FeatureGenerator
{

    /**
     * Null when the model resolves to no countries, which turns the feature off.
     */
    private StreetTypeAndDirections streetTypeAndDirections;

    public NextWordStreetTypeFeature(String model) {
        this(model, true);
    }

    public NextWordStreetTypeFeature(String model, boolean isByLang) {
        super(model, isByLang);

        // isByLang picks the source of the country list: ContextualModelConfig for a language
        // model name, or the ModelFeatureCreator singleton for a dynamic model tag. A null or
        // empty list leaves the field null.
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
        // The last token has no successor, so it gets an empty list. With tokens [Main, St], only
        // index 0 can match, by testing St.
        if (streetTypeAndDirections != null && index < tokens.length - 1) {
            if (streetTypeAndDirections.containsStreetSuffix(tokens[index + 1])) {
                fts.add(KEY_NEXT_STREET_TYPE);
            }
        }
        return fts;
    }

}
