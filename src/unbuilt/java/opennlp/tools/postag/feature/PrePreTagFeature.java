/*
 * Emits the tags of the two preceding words joined by a comma, such as "t2=A,B" when tags[index-2]
 * is A and tags[index-1] is B.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;

public class PrePreTagFeature extends FeatureGenerator
{
	public PrePreTagFeature(String model)
	{
        this(model, true);
    }
	
	public PrePreTagFeature(String model, boolean isContextual)
	{
	    super(model, isContextual);
	}
	
	public List<String> generate(int index, String[] words, String[] tags, Object[] additionalContext)
	{
	    List<String> feats = new ArrayList<String>();

		// The first two positions get nothing.
		if(index > 1)
		{
			feats.add("t2=" + tags[index - 2] + "," + tags[index - 1]);
		}
		
		return feats;
	}
	
}
