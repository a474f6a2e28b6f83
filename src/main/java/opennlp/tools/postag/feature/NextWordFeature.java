/*
 * Emits the following word as an "n=" feature, or the "n=*SE*" marker when the current word is the
 * last one.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;

public class NextWordFeature extends FeatureGenerator
{
    // Chinese strong street type
	private static final String CHINESE_STRONG_STREET_TYPE = "路";

	public NextWordFeature(String model)
	{
        this(model, true);
    }
	
	public NextWordFeature(String model, boolean isContextual)
	{
	    super(model, isContextual);
	}
	
	public List<String> generate(int index, String[] words, String[] tags, Object[] additionalContext)
	{
	    List<String> feats = new ArrayList<String>();

		if(index + 1 > 0 && index + 1 < words.length)
		{
			feats.add("n=" + words[index + 1]);
		}
		
		// At the last word the marker is skipped when that word is contained in the street-type
		// constant, which leaves such a sentence-final word with no feature.
		if(index + 1 == words.length && !CHINESE_STRONG_STREET_TYPE.contains(words[index]))
		{
			feats.add("n=*SE*");
		}
		
		return feats;
	}
	
}
