/*
 * Emits the word two positions back as "pp=", or the "pp=*SB*" marker at index 1; index 0 gets no
 * feature.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;

public class PrePreWordFeature extends FeatureGenerator
{
	public PrePreWordFeature(String model)
	{
        this(model, true);
    }
	
	public PrePreWordFeature(String model, boolean isContextual)
	{
	    super(model, isContextual);
	}
	
	public List<String> generate(int index, String[] words, String[] tags, Object[] additionalContext)
	{
	    List<String> feats = new ArrayList<String>();

		// Negative indexes also produce nothing.
		if(index > 1)
		{
			feats.add("pp=" + words[index - 2]);
		}
		else if(index == 1)
		{
			feats.add("pp=*SB*");
		}
		
		return feats;
	}
	
}
