/*
 * Reads misc/onebox/model_config.xml once, at class initialisation, into static tables keyed by
 * upper-cased model name. The tables hold each model's supported country codes and feature names,
 * plus one list of common feature names. loadCommonFeatures runs before loadFeatureByModel inside
 * a single try, so a failure in the first skips the second. The static getters expose these
 * tables, and "DEFAULT" is the fallback model name used elsewhere.
 */
package com.fenvovel.onebox.utils;

import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

public class ModelConfigHelper
{
    private static final String CONFIG_FILE = "misc/onebox/model_config.xml";

    private static final String NODE_COMMON_FEATURE = "CommonFeature";
    private static final String NODE_FEATURE_CONFIG = "FeatureByModel";
    private static final String NODE_MODEL = "Model";
    private static final String NODE_FEATURE = "Feature";
    private static final String NODE_COUNTRY = "Country";
    private static final String ATTR_NAME = "[@name]";
    private static final String ATTR_VALUE = "[@value]";

    /**
     * Keys are upper-cased model names, so lookups upper-case their argument to match.
     */
    private static Map<String, ArrayList<String>> modelCountries = new HashMap<String, ArrayList<String>>();

    private static Map<String, ArrayList<String>> modelFeatures = new HashMap<String, ArrayList<String>>();

    private static List<String> commonFeatures = new ArrayList<String>();

    /**
     * Exceptions are only printed. Models read before a failure stay loaded, and later ones are
     * lost.
     */
    static
    {
        try
        {
            XMLConfiguration config = new XMLConfiguration();

            try (InputStream in = SearchResourceLoader.getResourceAsStream(CONFIG_FILE))
            {
                config.load(in);
            }

            loadCommonFeatures(config);
            loadFeatureByModel(config);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Every model read gets a country entry, even one with no countries, so these keys list all
     * loaded models.
     */
    public static Set<String> getModels()
    {
        return modelCountries.keySet();
    }

    public static List<String> getSupportCountries(String model)
    {
        return modelCountries.get(model.toUpperCase());
    }

    public static List<String> getCommonFeatures()
    {
        return commonFeatures;
    }

    /**
     * Returns null for a model name that was never configured.
     */
    public static List<String> getModelBasedFeatures(String model)
    {
        return modelFeatures.get(model.toUpperCase());
    }

    /**
     * Already upper-case, so it matches the stored keys and getModelBasedFeatures finds the
     * DEFAULT entry directly.
     */
    public static String getDeaulfModelName()
    {
        return "DEFAULT";
    }

    private static void loadCommonFeatures(XMLConfiguration config) throws ConfigurationException
    {
        List<HierarchicalConfiguration> featureCfgs = config.configurationsAt(NODE_COMMON_FEATURE + "." + NODE_FEATURE);
        if (featureCfgs == null || featureCfgs.isEmpty())
        {
            System.err.println("ModelConfigHelper common features from config is empty!!");
        }

        for (Configuration ftCfg : featureCfgs)
        {
            String ftName = ftCfg.getString(ATTR_NAME);
            commonFeatures.add(ftName);
        }
    }

    private static void loadFeatureByModel(XMLConfiguration config) throws ConfigurationException
    {
        List<HierarchicalConfiguration> models = config.configurationsAt(NODE_FEATURE_CONFIG + "." + NODE_MODEL);
        if (models == null || models.isEmpty())
        {
            System.err.println("ModelConfigHelper features by model from config is empty!!");
        }

        for (HierarchicalConfiguration model : models)
        {
            // Upper-cased before use as a key, e.g. name="default" is stored as DEFAULT.
            String modelName = model.getString(ATTR_NAME).toUpperCase();
            Configuration countryCfg = model.configurationAt(NODE_COUNTRY);
            // Gets every value of the Country node's value attribute. These raw strings are stored
            // unparsed; ModelFeatureCreator parses them later.
            String[] countries = countryCfg.getStringArray(ATTR_VALUE);

            // A model name that appears twice appends to its existing country and feature lists.
            ArrayList<String> countryList = modelCountries.get(modelName);
            if (countryList == null)
            {
                countryList = new ArrayList<String>();
                modelCountries.put(modelName, countryList);
            }
            for (String country : countries)
            {
                countryList.add(country);
            }

            ArrayList<String> featureList = modelFeatures.get(modelName);
            if (featureList == null)
            {
                featureList = new ArrayList<String>();
                modelFeatures.put(modelName, featureList);
            }
            // Feature names keep file order after any names collected earlier for this model.
            List<HierarchicalConfiguration> featureCfgs = model.configurationsAt(NODE_FEATURE);
            for (Configuration ftCfg : featureCfgs)
            {
                String ftName = ftCfg.getString(ATTR_NAME);
                featureList.add(ftName);
            }
        }
    }

}
