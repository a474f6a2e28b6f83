/*
 * Mirrors the look-ahead street-ending feature: when the current word has a street ending, it
 * finds the nearest earlier word that has one and emits "pse=" plus that ending.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PreStreetEndingFeature extends StreetEndingFeature
{
	public PreStreetEndingFeature(String model)
	{
		this(model, false);
	}
	
	public PreStreetEndingFeature(String model, boolean isContextual)
	{
		super(model, isContextual);
	}
	
	public List<String> generate(int index, String[] words, String[] tags, Object[] additionalContext)
	{
		List<String> feats = new ArrayList<String>();
		
		if(StringUtils.isNotEmpty(streetEndUtil.getStreetEnding(words[index])))
		{
			// Starts two words back and skips the neighbour; at index 1 the loop never runs.
			for(int j = index - 2; j >= 0; --j)
			{
				String streetEnding = streetEndUtil.getStreetEnding(words[j]);
				
				if(StringUtils.isNotEmpty(streetEnding))
				{
					feats.add("pse=" + streetEnding);
					break;
				}
			}
		}

		return feats;
	}
}
