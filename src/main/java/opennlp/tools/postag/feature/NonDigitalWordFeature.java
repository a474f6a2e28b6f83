/*
 * Emits the current word as a "w=" feature with every digit replaced by '^', so numbers of the
 * same shape share one feature.
 */
package opennlp.tools.postag.feature;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class NonDigitalWordFeature extends FeatureGenerator
{
	private static Pattern hasNum = Pattern.compile("[0-9]");

	public NonDigitalWordFeature(String model)
	{
        this(model, true);
    }
	
	public NonDigitalWordFeature(String model, boolean isContextual)
	{
	    super(model, isContextual);
	}
	
	public List<String> generate(int index, String[] words, String[] tags, Object[] additionalContext)
	{
	    List<String> feats = new ArrayList<String>();

		if(index >= 0 && index < words.length)
		{
			if(hasNum.matcher(words[index]).find())
			{
				// For example "12B" becomes "w=^^B"; a word with no digit is emitted unchanged.
				String nword = words[index].replaceAll("\\d", "^");
				feats.add("w=" + nword);
			}
			else
			{
				feats.add("w=" + words[index]);
			}		
	
		}
		
		return feats;
	}
	
}
