/*
 * Emits "cse=" plus the street ending that a StreetEndingUtil, built in the constructor, finds for
 * the current word; the look-ahead and look-back street-ending features inherit that same helper.
 */
package opennlp.tools.postag.feature;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.onebox.utils.ContextualModelConfig;
import com.fenvovel.onebox.utils.ModelFeatureCreator;

import java.util.ArrayList;
import java.util.List;

import opennlp.tools.postag.feature.util.StreetEndingUtil;

import org.apache.commons.lang.StringUtils;

public class StreetEndingFeature extends FeatureGenerator
{
	/**
	 * Shared with subclasses, which call getStreetEnding on it from their own generate methods.
	 */
	protected StreetEndingUtil streetEndUtil = null;
	
	/**
	 * The one-argument constructor defaults to non-contextual, so the ModelFeatureCreator
	 * countries are used.
	 */
	public StreetEndingFeature(String model)
	{
		this(model, false);
	}
	
	public StreetEndingFeature(String model, boolean isContextual)
	{
		super(model, isContextual);
		
	    List<ACCountry> countries = null;
	    if(isContextual)
	    {
	    	// this one is to get countries set to one model
	    	countries = ContextualModelConfig.getModelCountries(model);
	    }
	    else
	    {
	    	// This one is to get countries set to one model
	    	countries = ModelFeatureCreator.getInstance().getModelCountries(model);
	    }
		
		ACLanguage language = null;
		// Model codes "twn" and "cht" select CHOLON, and "twn_eng" and "eng" select ENGLISH,
		// compared case-insensitively; any other model leaves the language null.
		if(model.equalsIgnoreCase("twn") || model.equalsIgnoreCase("cht"))
		{
			language = ACLanguage.CHOLON;
		}
		else if(model.equalsIgnoreCase("twn_eng") || model.equalsIgnoreCase("eng"))
		{
			language = ACLanguage.ENGLISH;
		}
		
		// Only the first configured country is used.
		streetEndUtil = new StreetEndingUtil(countries.get(0),language);
	}
	
	public List<String> generate(int index, String[] words, String[] tags, Object[] additionalContext)
	{
		List<String> feats = new ArrayList<String>();
		
		String streetEnding = streetEndUtil.getStreetEnding(words[index]);
		if(StringUtils.isNotEmpty(streetEnding))
		{
			feats.add("cse=" + streetEnding);
		}

		return feats;
	}
}
