/*
 * Emits the previous word as "p=", or the "p=*SB*" marker for the first word, so every
 * non-negative index gets one feature.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;

public class PreWordFeature extends FeatureGenerator
{
	public PreWordFeature(String model)
	{
        this(model, true);
    }
	
	public PreWordFeature(String model, boolean isContextual)
	{
	    super(model, isContextual);
	}
	
	public List<String> generate(int index, String[] words, String[] tags, Object[] additionalContext)
	{
	    List<String> feats = new ArrayList<String>();
		if(index > 0)
		{
			feats.add("p=" + words[index - 1]);
		}
		else if(index == 0) 
		{
			feats.add("p=*SB*");
		}
		
		return feats;
	}
	
}
