/*
 * Fires "pstype" when the preceding token is a known street prefix and its tag is null or one of
 * the street tags. The constructor builds the prefix lookup once from the model's configured
 * countries, and generate only reads it.
 */
package opennlp.tools.postag.feature;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onebox.parser.knowledge.StreetTypeAndDirections;
import com.fenvovel.onebox.utils.ContextualModelConfig;
import com.fenvovel.onebox.utils.ModelFeatureCreator;

import java.util.ArrayList;
import java.util.List;

public class PrevWordStreetTypeFeature extends FeatureGenerator
{
    /**
     * Left null when the model has no configured countries, in which case generate always returns
     * an empty list.
     */
    private StreetTypeAndDirections streetTypeAndDirections;

    public PrevWordStreetTypeFeature(String model)
    {
        this(model, true);
    }

    public PrevWordStreetTypeFeature(String model, boolean isContextual)
    {
        super(model, isContextual);

        // Contextual models pass countries from ContextualModelConfig plus the language parsed
        // from the model name; others take countries only from the ModelFeatureCreator singleton.
        if(isContextual)
        {
            List<ACCountry> countries = ContextualModelConfig.getModelCountries(model);
            if(countries == null || countries.isEmpty()) return;
            streetTypeAndDirections = new StreetTypeAndDirections(countries, ACLanguage.parse(model));
        }
        else
        {
            // This one is to get countries set to one model
            List<ACCountry> countryCodes = ModelFeatureCreator.getInstance().getModelCountries(model);
            if(countryCodes == null || countryCodes.isEmpty()) return;
            streetTypeAndDirections = new StreetTypeAndDirections(countryCodes);
        }
    }

    @Override
    public List<String> generate(int index, String[] tokens, String[] tags, Object[] additionalContext)
    {
        List<String> feats = new ArrayList<String>();

        // The index > 0 test keeps tokens[index - 1] and tags[index - 1] in range.
        if(streetTypeAndDirections != null && index > 0 &&
            streetTypeAndDirections.containsStreetPrefix(tokens[index - 1]))
        {
            // a previous word without a tag counts as a street word
            if(tags[index - 1] == null || tags[index - 1].equals("STREET") || tags[index - 1].equals("STREET2") || tags[index - 1].equals("XSTREET"))
            {
                feats.add("pstype");
            }

        }

        return feats;
    }
}
