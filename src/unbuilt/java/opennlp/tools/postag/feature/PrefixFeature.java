/*
 * Emits the word's prefixes of two to four characters as "pre=" features, shortest first.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;

public class PrefixFeature extends FeatureGenerator
{
	private static final int MIN_LENGTH = 2;
	private static final int MAX_LENGTH = 4;

	public PrefixFeature(String model)
	{
        this(model, true);
    }
	
	public PrefixFeature(String model, boolean isContextual)
	{
	    super(model, isContextual);
	}
	
	public List<String> generate(int index, String[] words, String[] tags, Object[] additionalContext)
	{
	    List<String> feats = new ArrayList<String>();

		String w = words[index];
		
		// For "street" this yields "st", "str" and "stre"; a three-character word stops at three,
		// and words under two characters give none.
		for(int length = MIN_LENGTH; length <= w.length() && length <= MAX_LENGTH; ++length)
		{
			feats.add("pre=" + w.substring(0, length));
		}

		return feats;
	}
	
}
