/*
 * Fires "nstype" when the following token is a known street suffix and that token is either
 * untagged or tagged as one of the street tags. The constructor builds the suffix lookup once from
 * the countries configured for the model, and generate only reads it.
 */
package opennlp.tools.postag.feature;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onebox.parser.knowledge.StreetTypeAndDirections;
import com.fenvovel.onebox.utils.ContextualModelConfig;
import com.fenvovel.onebox.utils.ModelFeatureCreator;

import java.util.ArrayList;
import java.util.List;

public class NextWordStreetTypeFeature extends FeatureGenerator
{
    /**
     * Stays null when no countries are configured for the model, which turns generate into a no-op
     * returning an empty list.
     */
    private StreetTypeAndDirections streetTypeAndDirections;

    public NextWordStreetTypeFeature(String model)
    {
        this(model, true);
    }

    public NextWordStreetTypeFeature(String model, boolean isContextual)
    {
        super(model, isContextual);

        // Contextual models take their countries from ContextualModelConfig and also pass the
        // language parsed from the model name; other models use the ModelFeatureCreator singleton
        // and give countries only.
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
        // Comparing with tokens.length - 1 guarantees that tokens[index + 1] exists.
        if(streetTypeAndDirections != null && index < tokens.length - 1 &&
            streetTypeAndDirections.containsStreetSuffix(tokens[index + 1]))
        {
            // a next word without a tag counts as a street word
            if(index + 1 >= tags.length || tags[index + 1].equals("STREET") || tags[index + 1].equals("STREET2") || tags[index + 1].equals("XSTREET"))
            {
                feats.add("nstype");
            }
        }
        return feats;
    }

}
