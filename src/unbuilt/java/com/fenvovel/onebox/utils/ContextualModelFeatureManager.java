/*
 * Builds and caches, per language, the feature generator objects for the contextual model. It
 * takes the feature names from ContextualModelConfig, common ones first and then the language's
 * own, and creates each one by reflection. A single shared instance is created when the class
 * initialises.
 */
package com.fenvovel.onebox.utils;

import com.fenvovel.address.common.datatype.ACLanguage;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opennlp.tools.postag.feature.FeatureGenerator;

public class ContextualModelFeatureManager
{
    private static final String pkgName = "opennlp.tools.postag.feature.";

    /**
     * Lazily filled cache. A language's list is built on its first request and the same list
     * object is returned afterwards.
     */
    private Map<ACLanguage, List<FeatureGenerator>> modelFeatureMap = new HashMap<ACLanguage, List<FeatureGenerator>>();

    private static ContextualModelFeatureManager instance = new ContextualModelFeatureManager();

    public static ContextualModelFeatureManager getInstance()
    {
        return instance;
    }

    /**
     * On a cache miss the list is built and stored, so the reflection cost is paid once per
     * language.
     */
    public List<FeatureGenerator> getModelFeatures(ACLanguage lang)
    {
        List<FeatureGenerator> featureList = modelFeatureMap.get(lang);
        if (featureList == null)
        {
            featureList = createFeatureList(lang);
            modelFeatureMap.put(lang, featureList);
        }
        return featureList;
    }

    /**
     * Common generators always come before the language-specific ones in the result.
     */
    private static List<FeatureGenerator> createFeatureList(ACLanguage lang)
    {
        List<FeatureGenerator> featureList = new ArrayList<FeatureGenerator>();
        List<String> strCommonFeatures = ContextualModelConfig.getCommonFeatures();
        featureList.addAll(createFeatures(lang, strCommonFeatures));
        List<String> strLanguageBasedFeatures = ContextualModelConfig.getLanguageBasedFeatures(lang);
        featureList.addAll(createFeatures(lang, strLanguageBasedFeatures));

        return featureList;
    }

    private static List<FeatureGenerator> createFeatures(ACLanguage lang, List<String> strFeatures)
    {
        if (strFeatures == null || strFeatures.isEmpty())
        {
            // An empty name list only prints this warning and yields an empty result.
            System.err.println("ModelFeatureCreator features empty!!");
        }

        try
        {
            List<FeatureGenerator> featureList = new ArrayList<FeatureGenerator>();

            for (String ft : strFeatures)
            {
                // A name such as Foo resolves to opennlp.tools.postag.feature.Foo. That class must
                // have a constructor taking one String, which gets lang.getLanguage().
                String className = pkgName + ft;
                Class<?> c = Class.forName(className);
                Constructor<?> constructor = c.getDeclaredConstructor(String.class);
                FeatureGenerator feature = (FeatureGenerator)constructor.newInstance(lang.getLanguage());

                featureList.add(feature);
            }

            return featureList;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any reflection or constructor failure aborts the whole list and is rethrown
            // unchecked, so nothing is cached for that language.
            throw new RuntimeException("Failed to init features for model " + lang, e);
        }
    }

}
