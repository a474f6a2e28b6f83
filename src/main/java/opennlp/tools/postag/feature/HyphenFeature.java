/*
 * Emits the feature "h" when the token at the given index contains a hyphen; the tag array and
 * extra context are ignored.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;

public class HyphenFeature extends FeatureGenerator
{
	public HyphenFeature(String model)
	{
        this(model, true);
    }
	
	public HyphenFeature(String model, boolean isContextual)
	{
	    super(model, isContextual);
	}
	
	public List<String> generate(int index, String[] words, String[] tags, Object[] additionalContext)
	{
	    List<String> feats = new ArrayList<String>();

		// An index outside the sentence yields an empty list rather than an exception.
		if(index >= 0 && index < words.length)
		{
			if(words[index].indexOf('-') != -1)
			{
				feats.add("h");
			}
		}
		
		return feats;
	}
	
}
