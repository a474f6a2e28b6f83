/*
 * Emits the word two positions ahead as "nn=", or "nn=*SE*" when the current word is second to
 * last.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;

public class NextNextWordFeature extends FeatureGenerator
{
	public NextNextWordFeature(String model)
	{
	    this(model, true);
	}
	public NextNextWordFeature(String model, boolean isContextual)
	{
	    super(model, isContextual);
	}
	
	public List<String> generate(int index, String[] words, String[] tags, Object[] additionalContext)
	{
	    List<String> feats = new ArrayList<String>();

		if(index + 2 > 0 && index + 2 < words.length)
		{
			feats.add("nn=" + words[index + 2]);
		}
		
		// The last word matches neither test and gets no feature.
		if(index + 2 == words.length) 
		{
			feats.add("nn=*SE*");
		}
		
		return feats;
	}
	
}
