package opennlp.tools.postag.feature;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onebox.parser.knowledge.StreetTypeAndDirections;
import com.fenvovel.onebox.utils.ContextualModelConfig;
import com.fenvovel.onebox.utils.ModelFeatureCreator;
import com.fenvovel.query.knowledge.address.doornumber.DoorNumberIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * Feature generator for matching the last word is a door and the word before is a
 * street suffix.
 */
public class EndWithDoorAfterStreetSuffixFeature extends FeatureGenerator {

    private List<ACCountry> countryList = null;
    private StreetTypeAndDirections streetTypeAndDirections;

    public EndWithDoorAfterStreetSuffixFeature(String model) {
        this(model, true);
    }

    public EndWithDoorAfterStreetSuffixFeature(String model, boolean isByLang) {
        super(model, isByLang);

        if (isByLang) {
            countryList = ContextualModelConfig.getModelCountries(model);
            if(null != countryList && !countryList.isEmpty()){
                streetTypeAndDirections = new StreetTypeAndDirections(countryList, ACLanguage.parse(model));
            }
        } else {
            countryList = ModelFeatureCreator.getInstance().getModelCountries(model);
            if(null != countryList && !countryList.isEmpty()){
                streetTypeAndDirections = new StreetTypeAndDirections(countryList);
            }
        }
    }

    @Override
    public List<String> generate(int i, String[] sequence, String[] priorDecisions, Object[] additionalContext) {
        List<String> ret = new ArrayList<>();

        // Null when the model has no countries; the feature is then never emitted.
        if (null != streetTypeAndDirections) {
            // Only the last token qualifies, and only when a previous token exists to hold the
            // street suffix.
            if (i > 0 && i == sequence.length - 1) {
                if (matchesDoorFormat(sequence[i])
                    && streetTypeAndDirections.containsStreetSuffix(sequence[i - 1] )) {

                    // A previous token tagged anything other than STREET, STREET2 or XSTREET
                    // suppresses the feature; a null tag counts as no decision and allows it.
                    // priorDecisions must cover index i - 1.
                    if(null != priorDecisions[i - 1]
                        && !priorDecisions[i - 1].equals("STREET")
                        && !priorDecisions[i - 1].equals("STREET2")
                        && !priorDecisions[i - 1].equals("XSTREET")){
                        return ret;
                    }
                    ret.add(KEY_PREV_STREET_SUFFIX);
                }
            }
        }

        return ret;
    }

    /**
     * Same check as in DoorFeature: upper-cased with Locale.ROOT, true if any model country
     * accepts the token.
     */
    private boolean matchesDoorFormat(String token) {

        if(StringUtils.isEmpty(token) || null == countryList || countryList.isEmpty()) {
            return false;
        }

        String normalizeToken = token.toUpperCase(Locale.ROOT);
        for (ACCountry country : countryList) {
            if (DoorNumberIdentifier.isDoorNumber(normalizeToken, null, country)) {
                return true;
            }
        }
        return false;
    }
}
