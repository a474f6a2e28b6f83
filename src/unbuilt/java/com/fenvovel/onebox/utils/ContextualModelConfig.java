/*
 * Loads the region-specific contextual model XML once, when the class initialises, and keeps three
 * static tables built from it: a list of common feature names, and per-language lists of feature
 * names and supported countries. The file name comes from the current region, the stream is parsed
 * into a commons-configuration tree, and then the common features and the per-language Model nodes
 * are read, in that order. Getters hand out these tables to callers such as the feature manager,
 * which turns the names into generator objects.
 */
package com.fenvovel.onebox.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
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

public class ContextualModelConfig
{

    /** OneBox contextual model config file name, depends on region */
    private static final String CONFIG_FILE_PREFIX = "misc/onebox/contextual_model_config_";
    private static final String CONFIG_FILE_SUFFIX = ".xml";
    /**
     * Set once in the static block, before loading; a region whose name() is XY gives
     * misc/onebox/contextual_model_config_xy.xml. The empty-common-features warning also prints
     * it.
     */
    private static String configFileName = null;

    /** OneBox model config file xml node/attribute name */
    private static final String NODE_COMMON_FEATURE = "CommonFeature";
    private static final String NODE_FEATURE_CONFIG = "FeatureByLanguage";
    private static final String NODE_MODEL = "Model";
    private static final String NODE_COUNTRY = "Country";
    private static final String NODE_FEATURE = "Feature";
    private static final String ATTR_LANG = "[@lang]";
    private static final String ATTR_NAME = "[@name]";

    /** all of common features list */
    private static List<String> commonFeatures = new ArrayList<String>();

    /** language based models features list */
    private static Map<ACLanguage, ArrayList<String>> modelFeatures = new HashMap<ACLanguage, ArrayList<String>>();

    /** language based models countries support list */
    private static Map<ACLanguage, ArrayList<ACCountry>> modelCountries = new HashMap<ACLanguage, ArrayList<ACCountry>>();

    /**
     * Any exception while loading is only printed, so the class still initialises and the getters
     * return whatever had been added before the failure. If the first step fails, that can be
     * empty lists and null lookups.
     */
    static
    {
        try
        {
            configFileName =
                    CONFIG_FILE_PREFIX + Region.getCurrentRegion().name().toLowerCase() + CONFIG_FILE_SUFFIX;

            XMLConfiguration config = new XMLConfiguration();

            // The stream is closed as soon as load returns; the parsed tree stays in config for
            // both loaders.
            try (InputStream in = SearchResourceLoader.getResourceAsStream(configFileName))
            {
                config.load(in);
            }

            // load common features
            loadCommonFeatures(config);
            // load models features
            loadFeatureByLanguage(config);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the live key set of modelFeatures, so it holds only languages whose Model node got
     * as far as the feature step.
     */
    public static Set<ACLanguage> getLanguages()
    {
        return modelFeatures.keySet();
    }

    /**
     * The argument is upper-cased and parsed as a language, so "en" and "EN" reach the same entry.
     * An unparsable or unconfigured language gives null.
     */
    public static List<ACCountry> getModelCountries(String model)
    {
        ACLanguage lang = ACLanguage.parse(model.toUpperCase());
        return modelCountries.get(lang);
    }

    /**
     * The shared static list itself is returned, so a caller that changes it changes it for every
     * later caller.
     */
    public static List<String> getCommonFeatures()
    {
        return commonFeatures;
    }

    public static List<String> getLanguageBasedFeatures(ACLanguage lang)
    {
        return modelFeatures.get(lang);
    }

    /**
     * Load common features.
     * 
     * @param config
     *            the config
     * @throws ConfigurationException
     *             the configuration exception
     */
    private static void loadCommonFeatures(XMLConfiguration config) throws ConfigurationException
    {
        List<HierarchicalConfiguration> featureCfgs = config.configurationsAt(NODE_COMMON_FEATURE + "." + NODE_FEATURE);
        if (featureCfgs == null || featureCfgs.isEmpty())
        {
            System.err.println(configFileName + " common features empty!!");
        }

        // Each Feature node adds its name attribute in file order, and duplicate names are kept.
        for (Configuration ftCfg : featureCfgs)
        {
            String ftName = ftCfg.getString(ATTR_NAME);
            commonFeatures.add(ftName);
        }
    }

    /**
     * Load model features.
     * 
     * @param config
     *            the config
     * @throws ConfigurationException
     *             the configuration exception
     */
    private static void loadFeatureByLanguage(XMLConfiguration config) throws ConfigurationException
    {
        List<HierarchicalConfiguration> models = config.configurationsAt(NODE_FEATURE_CONFIG + "." + NODE_MODEL);

        // Model nodes sharing a lang attribute append to the same per-language lists rather than
        // replacing them.
        for (HierarchicalConfiguration model : models)
        {
            if (model.getString(ATTR_LANG) == null)
            {
                System.err.println("model.getString(ATTR_LANG) == null");
                continue;
            }
            // Upper-cased before parsing, e.g. lang="en" becomes "EN"; the same form is used in
            // the error messages.
            String lang = model.getString(ATTR_LANG).toUpperCase();
            ACLanguage language = ACLanguage.parse(lang);
            if (language == null)
            {
                System.err.println("[contextual_model_config_" + Region.getCurrentRegion().name().toLowerCase()
                        + ".xml] Model name [" + lang + "] is invalid!");
                continue;
            }

            // The country list is registered before the try block. If reading the rest of this
            // Model fails, its language can therefore be in modelCountries but missing from
            // modelFeatures and getLanguages.
            ArrayList<ACCountry> countryList = modelCountries.get(language);
            if (countryList == null)
            {
                countryList = new ArrayList<ACCountry>();
                modelCountries.put(language, countryList);
            }
            // An exception here is printed and only the rest of this Model node is skipped; the
            // loop goes on with the next node.
            try
            {
                HierarchicalConfiguration countryCfg = model.configurationAt(NODE_COUNTRY);
                if (countryCfg == null)
                {
                    System.err.println("[contextual_model_config_" + Region.getCurrentRegion().name().toLowerCase()
                            + ".xml] Country of model [" + lang + "] is empty!");
                }
                else
                {
                    String[] countries = countryCfg.getStringArray(ATTR_NAME);
                    for (String country : countries)
                    {
                        // Each name is trimmed before parsing, so " DE " and "DE" are the same.
                        // Names that do not parse are reported and left out of the list.
                        if (ACCountry.parse(country.trim()) == null)
                        {
                            System.err.println("[contextual_model_config_"
                                    + Region.getCurrentRegion().name().toLowerCase() + ".xml] Country name [" + country
                                    + "] is invalid!");
                        }
                        else
                        {
                            countryList.add(ACCountry.parse(country.trim()));
                        }
                    }
                }
                ArrayList<String> featureList = modelFeatures.get(language);
                if (featureList == null)
                {
                    featureList = new ArrayList<String>();
                    modelFeatures.put(language, featureList);
                }
                // Feature names are appended after any already collected for this language from
                // earlier Model nodes.
                List<HierarchicalConfiguration> featureCfgs = model.configurationsAt(NODE_FEATURE);
                for (Configuration ftCfg : featureCfgs)
                {
                    String ftName = ftCfg.getString(ATTR_NAME);
                    featureList.add(ftName);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

}
