/*
 * Classifies the current token as a strong or weak street type, but only when its tag is absent or
 * one of the street tags. A lookup built once in the constructor from the model's countries
 * answers the type checks. For Chinese models a weak match is dropped when
 * CNDoorIndicatorFeature.isCNDoorIndicator returns true for the index.
 */
package opennlp.tools.postag.feature;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onebox.parser.knowledge.StreetTypeAndDirections;
import com.fenvovel.onebox.utils.ContextualModelConfig;
import com.fenvovel.onebox.utils.ModelFeatureCreator;

import java.util.ArrayList;
import java.util.List;

public class StreetTypeFeature extends FeatureGenerator
{
    /**
     * Null when no countries are configured, so generate then returns an empty list.
     */
    private StreetTypeAndDirections streetTypeAndDirections;

    public StreetTypeFeature(String model)
    {
        this(model, true);
    }

    public StreetTypeFeature(String model, boolean isContextual)
    {
        super(model, isContextual);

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

    /**
     * return containsStrongStreetName / containsStreetName / empty list according to the related word tag is "STREET".
     */
    @Override
    public List<String> generate(int index, String[] tokens, String[] tags, Object[] additionalContext)
    {
        List<String> feats = new ArrayList<String>();
        // priority 1.
        if(tags.length > index)
        {
            // A tag outside the street set ends the check early; a missing tag, when index is at
            // or past tags.length, does not.
            if(!tags[index].equals("STREET") && !tags[index].equals("STREET2") && !tags[index].equals("XSTREET"))
                return feats;
        }
        if(streetTypeAndDirections != null)
        {
            // priority 2.
            // get the strong street suffix
            if(streetTypeAndDirections.containsStrongStreetType(tokens[index]))
            {
                feats.add("sstype");
            }
            // priority 3.
            // get the weak street suffix: donglu
            else if(streetTypeAndDirections.containsStreetPrefix(tokens[index]) || streetTypeAndDirections.containsStreetSuffix(tokens[index]))
            {
                // For a non-Chinese model the first clause is true and "wstype" is always added;
                // the door-indicator check only runs for models that parse as Chinese or are named
                // "chn".
                if((ACLanguage.CHINESE != ACLanguage.parse(getModel()) && !"chn".equals(getModel())) || !CNDoorIndicatorFeature.isCNDoorIndicator(index, tokens))
                {
                    feats.add("wstype");
                }
            }
        }
        return feats;
    }

}
