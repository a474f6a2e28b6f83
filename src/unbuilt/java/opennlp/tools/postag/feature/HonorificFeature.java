/*
 * Marks a token with "honor" when it is, ends or begins a one- or two-word honorific followed by a
 * digit-free word, but only for models listed in the honorific map. Each model maps to the
 * languages whose honorific lists are checked, and isHonorific asks the HonorificTags singleton
 * once per language.
 */
package opennlp.tools.postag.feature;

import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.query.knowledge.honorific.HonorificTags;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HonorificFeature extends FeatureGenerator
{
	/**
	 * A following word holding any of these characters is not treated as a name, so "honor" is
	 * withheld.
	 */
	private static final String INVALID_NAME_CHAR = "0123456789";
	private Map<String, List<ACLanguage>> honorificMap = new HashMap<String, List<ACLanguage>>();
	
	public HonorificFeature(String modelName)
	{
	    this(modelName, true);
	}
	
	public HonorificFeature(String modelName, boolean isContextual)
    {
	    super(modelName, isContextual);
    
	    honorificMap.put("fra_mco", Arrays.asList(ACLanguage.FRENCH));
	    honorificMap.put("ita_smr_vat", Arrays.asList(ACLanguage.ITALIAN));
      honorificMap.put("esp_prt", Arrays.asList(ACLanguage.SPANISH, ACLanguage.PORTUGUESE, ACLanguage.FRENCH));
      honorificMap.put("nld_bel", Arrays.asList(ACLanguage.FRENCH));
      honorificMap.put("che_lux", Arrays.asList(ACLanguage.FRENCH, ACLanguage.ITALIAN));
      honorificMap.put("arg", Arrays.asList(ACLanguage.SPANISH));
      honorificMap.put("bra", Arrays.asList(ACLanguage.PORTUGUESE));
    }
	
	public List<String> generate(int index, String[] words, String[] tags, Object[] features)
    {
		// Models missing from the map, and inputs that match none of the three cases, return null.
		if (honorificMap.containsKey(getModel()))
        {
			if (index < words.length - 1 && isHonorific(words[index])
		         && StringUtils.containsNone(words[index+1], INVALID_NAME_CHAR))
			{
			    return Arrays.asList("honor");
			}
			else if (index > 0 && index < words.length - 1
					&& isHonorific(words[index - 1] + " " + words[index]) 
					&& StringUtils.containsNone(words[index+1], INVALID_NAME_CHAR))
			{
				return Arrays.asList("honor");
			}
			else if (index + 1 < words.length - 1 && isHonorific(words[index] + " " + words[index + 1]) 
					&& StringUtils.containsNone(words[index+2], INVALID_NAME_CHAR))
			{
				return Arrays.asList("honor");

			}
		}
		
		return null;
	}
	
	private boolean isHonorific(String word)
	{
	    if(honorificMap.containsKey(getModel()))
		{
		    for(ACLanguage language : honorificMap.get(getModel()))
            {
		        // A non-null alias container for any of the model's languages counts as a match.
		        if(HonorificTags.getInstance().getRootAliasContainer(word, language) != null)
		        {
		            return true;
		        }
            }
		}
		
		return false;
	}
}
