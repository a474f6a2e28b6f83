/*
 * Builds and caches, per language, the list of feature generator objects named in
 * ContextualModelConfig. The first request for a language creates the common features and then
 * that language's own features by reflection, each constructed with the language's name. Later
 * requests get the cached list.
 */
package com.fenvovel.onebox.utils;

import com.fenvovel.address.common.datatype.ACLanguage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opennlp.tools.postag.feature.FeatureGenerator;

/**
 * Creator/Cacher of contextual edit distance models' features
 * Load module(Language) in config XML and their according country.
 */
public class ContextualModelFeatureManager {
    private static final String pkgName = "opennlp.tools.postag.feature.";
    private Map<ACLanguage, List<FeatureGenerator>> modelFeatureMap = new HashMap<>();
    /**
     * Created eagerly with the class, so getInstance always returns this one object.
     */
    private static ContextualModelFeatureManager instance = new ContextualModelFeatureManager();

    public static ContextualModelFeatureManager getInstance(){
        return instance;
    };

    /**
     * Get model's feature from Language.
     * @param language
     * @return
     */
    public List<FeatureGenerator> getModelFeatures(ACLanguage language) {
        // A language whose creation throws is not stored, so the next call for it tries again.
        List<FeatureGenerator> features = modelFeatureMap.get(language);
        if (features == null) {
            features = createFeatureList(language);
            modelFeatureMap.put(language, features);
        }
        return features;
    }

    /**
     * create model's features via Language.
     * @param language
     * @return
     */
    private static List<FeatureGenerator> createFeatureList(ACLanguage language) {
        List<FeatureGenerator> features = new ArrayList<>();
        // Common features come first in the returned list, then the language-specific ones.
        features.addAll(createFeatures(language, ContextualModelConfig.getCommonFeatures()));
        features.addAll(createFeatures(language, ContextualModelConfig.getLanguageBasedFeatures(language)));
        return features;
    }

    /**
     * create feature(s) via Language and feature full names.
     * @param language
     * @param featureNames
     * @return
     */
    private static List<FeatureGenerator> createFeatures(ACLanguage language, List<String> featureNames) {
        if (featureNames == null || featureNames.isEmpty()) {
            System.err.println("ModelFeatureCreator features empty!!");
        }
        try {
            List<FeatureGenerator> features = new ArrayList<>();
            for(String featureName : featureNames) {
                // Each name is resolved as a class in the opennlp feature package and must declare
                // a constructor taking a single String, which receives language.getLanguage().
                FeatureGenerator feature = (FeatureGenerator)Class.forName(pkgName + featureName).getDeclaredConstructor(String.class).
                        newInstance(language.getLanguage());
                features.add(feature);
            }
            return features;
        } catch (Exception e) {
            e.printStackTrace();
            // Any reflective failure, such as an unknown class or a class that is not a
            // FeatureGenerator, is rethrown unchecked with the language in the message.
            throw new RuntimeException("Failed to init features for model " + language, e);
        }
    }
}
