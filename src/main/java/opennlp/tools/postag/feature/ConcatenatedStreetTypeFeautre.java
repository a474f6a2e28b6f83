package opennlp.tools.postag.feature;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onebox.parser.knowledge.StreetTypeAndDirections;
import com.fenvovel.onebox.utils.ContextualModelConfig;
import com.fenvovel.onebox.utils.ModelFeatureCreator;

import java.util.ArrayList;
import java.util.List;

/**
 * Feature generator for a word that is a street body concatenated with a street type
 */
public class ConcatenatedStreetTypeFeautre extends FeatureGenerator {
    
    private StreetTypeAndDirections streetTypeAndDirections;

    public ConcatenatedStreetTypeFeautre(String model) {
        this(model, true);
    }

    public ConcatenatedStreetTypeFeautre(String model, boolean isByLang) {
        super(model, isByLang);

        // isByLang adds the language parsed from the model string to the country lookup; otherwise
        // only countries are used.
        if (isByLang) {
            List<ACCountry> countryList = ContextualModelConfig.getModelCountries(model);
            // A null or empty country list leaves streetTypeAndDirections null, and generate then
            // emits nothing.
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

        if(null != streetTypeAndDirections){
            String streetBodyType = streetTypeAndDirections.getConcatenatedStreetBody(sequence[i]);
            // A non-null body type yields two features: the bare flag "ct" and "sbody=" followed
            // by that type.
            if (streetBodyType != null) {
                ret.add(KEY_CONECNATED_STREET_TYPE);
                ret.add(KEY_STREET_BODY_TYPE + "="
                    + streetBodyType);
            }
        }
        
        return ret;
    }
}
