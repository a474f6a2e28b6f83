/*
 * Emits the word's suffixes of two to four characters as "suf=" features, shortest first.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;

public class SuffixFeature extends FeatureGenerator
{
	private static final int MIN_LENGTH = 2;
	private static final int MAX_LENGTH = 4;
	
	public SuffixFeature(String model)
	{
        this(model, true);
    }
	
	public SuffixFeature(String model, boolean isContextual)
	{
	    super(model, isContextual);
	}
	
	public List<String> generate(int index, String[] words, String[] tags, Object[] additionalContext)
	{
	    List<String> feats = new ArrayList<String>();

		String w = words[index];
		// For "street", i runs 4, 3, 2, giving "et", "eet" and "reet"; words under two characters
		// give no feature.
		for(int i = w.length() - MIN_LENGTH; (i >= 0) && (w.length() - i <= MAX_LENGTH); --i)
		{
			feats.add("suf=" + w.substring(i));
		}
		
		return feats;
	}
	
}
