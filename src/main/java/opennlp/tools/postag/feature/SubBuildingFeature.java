/*
 * Passes the model name and contextual flag to its base class; generate returns null for every
 * input.
 */
package opennlp.tools.postag.feature;

import java.util.List;

public class SubBuildingFeature extends FeatureGenerator
{

	public SubBuildingFeature(String model)
	{
		this(model, true);
	}
	
	public SubBuildingFeature(String model, boolean isContextual)
	{
		super(model, isContextual);
	}

	public List<String> generate(int index, String[] words, String[] tags, Object[] additionalContext)
	{
		return null;
	}
	
}
