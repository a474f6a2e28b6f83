/*
 * Emits the tag already assigned to the previous word as "t=" plus that tag; the first word gets
 * none.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;

public class PreTagFeature extends FeatureGenerator
{
	public PreTagFeature(String model)
	{
        this(model, true);
    }
	
	public PreTagFeature(String model, boolean isContextual)
	{
	    super(model, isContextual);
	}
	
	public List<String> generate(int index, String[] words, String[] tags, Object[] additionalContext)
	{
	    List<String> feats = new ArrayList<String>();

		if(index > 0)
		{
			// Needs tags filled through the previous position.
			feats.add("t=" + tags[index - 1]);
		}
		
		return feats;
	}
	
}
