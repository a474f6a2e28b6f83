/*
 * Looks ahead for the next street ending, but only once the current word itself has one, reusing
 * the ending lookup built by StreetEndingFeature.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class NextStreetEndingFeature extends StreetEndingFeature
{
	public NextStreetEndingFeature(String model)
	{
		this(model, false);
	}
	
	public NextStreetEndingFeature(String model, boolean isContextual)
	{
		super(model, isContextual);
	}
	
	public List<String> generate(int index, String[] words, String[] tags, Object[] additionalContext)
	{
		List<String> feats = new ArrayList<String>();

		if(StringUtils.isNotEmpty(streetEndUtil.getStreetEnding(words[index])))
		{
			// The scan starts two words ahead and skips the neighbour; for words [A,B,C,D] at
			// index 0 it tests C, then D, and stops at the first non-empty ending.
			for(int j = index + 2; j < words.length; ++j)
			{
				String streetEnding = streetEndUtil.getStreetEnding(words[j]);
				
				if(StringUtils.isNotEmpty(streetEnding))
				{
					feats.add("nse=" + streetEnding);
					break;
				}
			}
		}

		return feats;
	}
}
