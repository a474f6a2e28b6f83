package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;

public class WordFeature extends FeatureGenerator
{
	public WordFeature(String model)
	{
        this(model, true);
    }
	
	public WordFeature(String model, boolean isContextual)
	{
	    super(model, isContextual);
	}
	
	public List<String> generate(int index, String[] words, String[] tags, Object[] additionalContext)
	{
	    List<String> feats = new ArrayList<String>();

		// An index outside the array gives an empty list. NonDigitalWordFeature emits the same w=
		// prefix.
		if(index >= 0 && index < words.length) 
		{
			feats.add("w=" + words[index]);
		}
		
		return feats;
	}
	
}
