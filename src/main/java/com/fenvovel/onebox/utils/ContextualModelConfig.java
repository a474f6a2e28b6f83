/*
 * Loads a region-specific XML file once, when the class loads, and fills three static collections:
 * features shared by all models, and for each language its countries and its feature class names.
 * The static block picks the file from the current Region, reads it, then runs the two loaders in
 * order. The public getters hand out the stored collections directly. Any exception during loading
 * is printed and swallowed, so later lookups may see empty or partly filled collections rather
 * than a failure.
 */
package com.fenvovel.onebox.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.ACLanguage;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.search.commons.util.SearchResourceLoader;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.HierarchicalConfiguration;
import org.apache.commons.configuration.XMLConfiguration;

/**
 * Contextual edit distance model config helper. <br>
 * Read mapping of model to feature and country.
 */
public class ContextualModelConfig {
    /*
     * Config file example
     * <ModelConfig>
     * <CommonFeature>
     * <Feature name="FeatureDetect"></Feature>
     * <Feature name="FeatureDetect"></Feature>
     * ......
     * </CommonFeature>
     * <FeatureByLanguage>
     * <Model lang="ENGLISH">
     * <Country name="UNITED STATES OF AMERICA"/>
     * <Country name="CANADA"/>
     * <Feature name="featureXXX"/>
     * ......
     * </Model>
     * <Model lang="SPANISH">
     * <Country name="MXICO"/>
     * <Country name="SPAIN"/>
     * <Feature name="featureXXX"/>
     * ......
     * </Model>
     * </FeatureByLanguage>
     * </ModelConfig>
     */
    private static final String CONFIG_FILE_PREFIX = "misc/onebox/contextual_model_config_";
    private static final String CONFIG_FILE_SUFFIX = ".xml";
    /**
     * Kept so the warnings printed by the loaders can name the file that was read.
     */
    private static String configFileName;

    private static final String NODE_COMMON_FEATURE = "CommonFeature";
    private static final String NODE_FEATURE_CONFIG = "FeatureByLanguage";
    private static final String NODE_MODEL = "Model";
    private static final String NODE_COUNTRY = "Country";
    private static final String NODE_FEATURE = "Feature";
    private static final String ATTR_LANG = "[@lang]";
    private static final String ATTR_NAME = "[@name]";

    /**
     * All three collections are filled only by the static initializer; the getters return these
     * same objects.
     */
    private static List<String> commonFeatures = new ArrayList<String>();
    private static Map<ACLanguage, ArrayList<String>> modelFeatures = new HashMap<>();
    private static Map<ACLanguage, ArrayList<com.fenvovel.address.common.datatype.ACCountry>> modelCountries
           = new HashMap<>();

    static {
        try {
            // The file name depends on the region, e.g. Region.EU gives
            // misc/onebox/contextual_model_config_eu.xml.
            configFileName = CONFIG_FILE_PREFIX + Region.getCurrentRegion().name().toLowerCase(Locale.ROOT)
                    + CONFIG_FILE_SUFFIX;
            XMLConfiguration config = new XMLConfiguration();
            // try-with-resources closes the resource stream even if parsing fails.
            try (InputStream is = SearchResourceLoader.getResourceAsStream(configFileName)) {
                config.load(is);
            }
            loadCommonFeatures(config);
            loadFeatureByLanguage(config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A language appears here only once its Feature list was created, which happens after its
     * Country entries were processed without an exception.
     */
    public static Set<ACLanguage> getLanguages() {
        return modelFeatures.keySet();
    }

    public static List<ACCountry> getModelCountriesForDump(String model) {
        // Both lookup methods uppercase the name, parse it into an ACLanguage and return the
        // stored list; an unknown or unparseable name yields null.
        return modelCountries.get(ACLanguage.parse(model.toUpperCase(Locale.ROOT)));
    }

    public static List<ACCountry> getModelCountries(String model) {
        return modelCountries.get(ACLanguage.parse(model.toUpperCase(Locale.ROOT)));
    }

    public static List<String> getCommonFeatures() {
        return commonFeatures;
    }

    public static List<String> getLanguageBasedFeatures(ACLanguage language) {
        return modelFeatures.get(language);
    }

    private static void loadCommonFeatures(XMLConfiguration config) throws ConfigurationException {
        // Collects every Feature element directly under CommonFeature; an empty result only prints
        // a warning and leaves commonFeatures empty.
        List<HierarchicalConfiguration> featureCfg = config.configurationsAt(NODE_COMMON_FEATURE + "." + NODE_FEATURE);
        if (featureCfg == null || featureCfg.isEmpty()) {
            System.err.println(configFileName + " common features empty!!");
        }
        for (Configuration features : featureCfg) {
            // Each name is stored as written; ContextualModelFeatureManager later resolves it as a
            // class under its feature package.
            String featureName = features.getString(ATTR_NAME);
            commonFeatures.add(featureName);
        }
    }

    private static void loadFeatureByLanguage(XMLConfiguration config) throws ConfigurationException {
        List<HierarchicalConfiguration> modelsCfg = config.configurationsAt(NODE_FEATURE_CONFIG + "." + NODE_MODEL);
        for (HierarchicalConfiguration featureCfgByModel : modelsCfg) {
            // A Model without a lang attribute is reported and skipped.
            if (featureCfgByModel.getString(ATTR_LANG) == null) {
                System.err.println("model.getString(ATTR_LANG) == null");
                continue;
            }
            // Lang values are uppercased before parsing, so lang="english" and lang="ENGLISH"
            // reach the parser as the same string.
            String modelName = featureCfgByModel.getString(ATTR_LANG).toUpperCase(Locale.ROOT);
            ACLanguage model = ACLanguage.parse(modelName);
            // An unparseable lang is reported and the Model is skipped.
            if (model == null){
                System.err.println("[contextual_model_config_"
                        + Region.getCurrentRegion().name().toLowerCase(Locale.ROOT) + ".xml] Model name ["
                        + modelName + "] is invalid!");
                continue;
            }
            // Several Model elements with the same lang share one country list and one feature
            // list, so their entries are appended together.
            ArrayList<ACCountry> countries = modelCountries.get(model);
            if (countries == null) {
                // The country list is registered before any country is parsed, so a Model whose
                // countries are all invalid still gets an empty list.
                countries = new ArrayList<ACCountry>();
                modelCountries.put(model, countries);
            }
            try {
                // Reads the name attribute of every Country child of this Model.
                String[] countryNames = featureCfgByModel.getStringArray(NODE_COUNTRY + ATTR_NAME);
                for (String country : countryNames) {
                    // Names are trimmed before parsing; an unknown country is reported and left
                    // out instead of stopping the load.
                    if (KnowledgeUtil.getInstance().parseACCountry(country.trim()) == null)
                    {
                        System.err.println("[contextual_model_config_"
                                + Region.getCurrentRegion().name().toLowerCase(Locale.ROOT)
                                + ".xml] Country name [" + country + "] is invalid!");
                    }
                    else 
                    {
                        countries.add(KnowledgeUtil.getInstance().parseACCountry(country.trim()));
                    }
                }

                ArrayList<String> featureList = modelFeatures.get(model);
                if (featureList == null) {
                    featureList = new ArrayList<String>();
                    modelFeatures.put(model, featureList);
                }
                List<HierarchicalConfiguration> list = featureCfgByModel.configurationsAt(NODE_FEATURE);
                for (Configuration subConfig : list) {
                    String featureName = subConfig.getString(ATTR_NAME);
                    featureList.add(featureName);
                }
            } catch (Exception e) {
                // An exception here abandons only the current Model; later Model elements are
                // still read.
                e.printStackTrace();
            }
        }
    }

}
