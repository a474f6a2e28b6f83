/*
 * Builds the feature strings for one token: a constant "default" feature comes first, then each
 * generator's features in list order, and null or empty lists are skipped.
 */
package opennlp.tools.postag;

import java.util.ArrayList;
import java.util.List;

import opennlp.tools.postag.feature.FeatureGenerator;

/**
 * Context generator for POS tagging built from a configurable list of feature generators.
 */
public class ConfigurablePOSContextGenerator implements POSContextGenerator {

    private static final String DEFAULT_FEATURE = "default";

    private String modelName;
    protected List<FeatureGenerator> featureList;

    public ConfigurablePOSContextGenerator(int cacheSize, String modelName, List<FeatureGenerator> featureList) {
        this.modelName = modelName;
        this.featureList = featureList;
    }

    @Override
    public String[] getContext(int i, String[] tokens, String[] tags, Object[] additionalContext) {
        return getPOSContext(i, tokens, tags, additionalContext);
    }

    public String[] getPOSContext(int index, String[] tokens, String[] tags, Object[] additionalContext) {
        List<String> features = new ArrayList<String>();
        features.add(DEFAULT_FEATURE);
        for (FeatureGenerator featureGenerator : featureList) {
            List<String> featureGen = featureGenerator.generate(index, tokens, tags, additionalContext);
            if (featureGen != null && !featureGen.isEmpty()) {
                features.addAll(featureGen);
            }
        }

        String[] result = features.toArray(new String[features.size()]);
        for (int i = 0; i < result.length; ++i) {
            // Replaces every space with '+' so that no feature contains a space, for example
            // "w=main st" becomes "w=main+st".
            result[i] = result[i].replace(' ', '+');
        }

        return result;
    }
}
