package opennlp.tools.postag.feature;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onebox.parser.knowledge.StreetTypeAndDirections;
import com.fenvovel.onebox.utils.ContextualModelConfig;
import com.fenvovel.onebox.utils.ModelFeatureCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * Emits "direction" when the current token is a known direction for the model's countries,
 * optionally language-specific.
 */
public class DirectionFeature extends FeatureGenerator {

    private StreetTypeAndDirections streetTypeAndDirections;

    public DirectionFeature(String model) {
        this(model, true);
    }

    public DirectionFeature(String model, boolean isByLang) {
        super(model, isByLang);
        if (isByLang) {
            List<ACCountry> countryList = ContextualModelConfig.getModelCountries(model);
            // A null or empty country list leaves streetTypeAndDirections null, so generate emits
            // nothing rather than failing.
            if(null != countryList && !countryList.isEmpty()){
                streetTypeAndDirections = new StreetTypeAndDirections(countryList, ACLanguage.parse(model));
            }
        } else {
            List<ACCountry> countryList = ModelFeatureCreator.getInstance().getModelCountries(model);
            if(null != countryList && !countryList.isEmpty()){
                streetTypeAndDirections = new StreetTypeAndDirections(countryList);
            }
        }
    }

    @Override
    public List<String> generate(int i, String[] sequence, String[] priorDecisions, Object[] additionalContext) {
        List<String> ret = new ArrayList<>();
        if (null != streetTypeAndDirections) {
            if (streetTypeAndDirections.containsDirection(sequence[i])) {
                ret.add(KEY_DIRECTION);
            }
        }
        return ret;
    }

}
