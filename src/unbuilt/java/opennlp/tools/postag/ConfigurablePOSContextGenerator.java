/*
 * Builds the feature strings for one token by starting with a fixed default feature and appending,
 * in list order, the features each configured generator returns; getContext just forwards to
 * getPOSContext.
 */
package opennlp.tools.postag;

import java.util.ArrayList;
import java.util.List;

import opennlp.tools.postag.feature.FeatureGenerator;

/**
 * POS Context Generator that builds its features from a configurable list
 * of feature generators, always including a default feature.
 */
public class ConfigurablePOSContextGenerator implements POSContextGenerator {
	private static final String DEFAULT_FEATURE = "default"; //$NON-NLS-1$
	
	private String modelName;
	protected List<FeatureGenerator> featureList;

	public ConfigurablePOSContextGenerator(int cacheSize, String modelName, List<FeatureGenerator> featureList) {
		this.modelName = modelName;
		this.featureList = featureList;
	}

	@Override
	public String[] getContext(int index, String[] sequence, String[] priorDecisions, Object[] additionalContext) {
		return getPOSContext(index, sequence, priorDecisions, additionalContext);
	}

	public String[] getPOSContext(int index, String[] tokens, String[] tags, Object[] additionalContext) {
		
		List<String> ftList = new ArrayList<String>();
		ftList.add(DEFAULT_FEATURE);
		
		for (FeatureGenerator ftGen : featureList) {
			List<String> fts = ftGen.generate(index, tokens, tags, additionalContext);
			if (fts != null && !fts.isEmpty()) {
				ftList.addAll(fts);
			}
		}
		String[] contexts = ftList.toArray(new String[ftList.size()]);
		for (int i = 0; i < contexts.length; i++){
			// Spaces become '+' so that each feature is one space-free string. A generator
			// returning null or an empty list contributes nothing.
			contexts[i] = contexts[i].replace(' ', '+');
		}
		return contexts;
	}
}
