package opennlp.tools.postag.feature;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onebox.utils.ContextualModelConfig;
import com.fenvovel.onebox.utils.ModelFeatureCreator;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Feature generator for door matching
 */
public class DoorFeature extends FeatureGenerator {

    private List<ACCountry> countryList = null;

    public DoorFeature(String model) {
        this(model, true);
    }

    public DoorFeature(String model, boolean isByLang) {
        super(model, isByLang);

        // isByLang only changes where the country list comes from; the list may be null, which
        // disables the feature.
        if (isByLang) {
            countryList = ContextualModelConfig.getModelCountries(model);
        } else {
            countryList = ModelFeatureCreator.getInstance().getModelCountries(model);
        }
    }

    @Override
    public List<String> generate(int i, String[] sequence, String[] priorDecisions, Object[] additionalContext) {
        List<String> ret = new ArrayList<>();

        if (matchesDoorFormat(sequence[i])) {
            ret.add(KEY_DOOR);
        }
        
        return ret;
    }

    private boolean matchesDoorFormat(String token) {

        // Empty tokens and a missing or empty country list never count as doors.
        if(StringUtils.isEmpty(token) || null == countryList || countryList.isEmpty()) {
            return false;
        }

        // Upper-casing with Locale.ROOT keeps results independent of the default locale.
        String normalizeToken = token.toUpperCase(Locale.ROOT);
        // One accepting country is enough.
        for (ACCountry country : countryList) {
            if (DoorNumberIdentifier.isDoorNumber(normalizeToken, null, country)) {
                return true;
            }
        }
        return false;
    }
}
