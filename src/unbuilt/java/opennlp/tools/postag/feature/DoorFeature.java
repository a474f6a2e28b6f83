/*
 * Marks a token with KEY_DOOR when DoorNumberIdentifier accepts it as a door number for any of the
 * model's countries. The country list is resolved once in the constructor and reused on every
 * call.
 */
package opennlp.tools.postag.feature;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onebox.utils.ContextualModelConfig;
import com.fenvovel.onebox.utils.ModelFeatureCreator;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Feature used to detect door number
 * 
 */
public class DoorFeature extends FeatureGenerator
{

    /**
     * Null or empty when the model resolves to no countries, and matchesDoorFormat then returns
     * false.
     */
    private List<ACCountry> countryList = null;

    public DoorFeature(String model) {
        this(model, true);
    }

    public DoorFeature(String model, boolean isByLang) {
        super(model, isByLang);

        // The source depends on isByLang: ContextualModelConfig for a language model name, or the
        // ModelFeatureCreator singleton for a dynamic model tag.
        if (isByLang) {
            countryList = ContextualModelConfig.getModelCountries(model);
        } else {
            countryList = ModelFeatureCreator.getInstance().getModelCountries(
                    model);
        }
    }

    @Override
    public List<String> generate(int index, String[] tokens, String[] tags,
            Object[] additionalContext) {

        List<String> fts = new ArrayList<String>();
        if (matchesDoorFormat(tokens[index])) {
            fts.add(KEY_DOOR);
        }
        return fts;
    }

    /**
     * Returns false on a null or empty string or when no countries are known. Otherwise it returns
     * true on the first country that accepts the token.
     */
    private boolean matchesDoorFormat(String str) {
        if (StringUtils.isEmpty(str)
                || (countryList == null || countryList.isEmpty())) {
            return false;
        }
        // Lookups are made on the upper-cased token, so "12a" is checked as "12A".
        str = str.toUpperCase();

        for (ACCountry country : countryList) {
            // use module doornumber to detect
            if (DoorNumberIdentifier.isDoorNumber(str, country)) {
                return true;
            }
        }
        return false;
    }

}
