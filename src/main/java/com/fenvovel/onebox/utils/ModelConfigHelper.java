/*
 * Reads misc/onebox/model_config.xml once, when the class loads. It keeps, under uppercased model
 * names, each model's country names and feature names, plus a feature list shared by every model.
 * Countries are kept as raw strings from the value attribute and are not checked here. Getters
 * uppercase the requested model name before lookup and return the stored lists themselves, and an
 * unknown model gives null. A loading exception is printed and swallowed, leaving the collections
 * as far as they were filled.
 */
package com.fenvovel.onebox.utils;

import com.fenvovel.search.commons.util.SearchResourceLoader;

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
 * Edit model config helper. <br>
 * Read mapping of model to feature and country.
 */
public class ModelConfigHelper {
    /*
     * example config file:
     * <ModelConfig>
     *     <CommonFeature>
     *         <Feature name="FeatureDetect"></Feature>
     *         <Feature name="FeatureDetect"></Feature>
     *         ......
     *     </CommonFeature>
     *     <FeatureByModel>
     *         <Model name="ENGLISH">
     *             <Country value="UNITED STATES OF AMERICA"/>
     *             <Country value="CANADA"/>
     *             <Feature name="featureXXX"/>
     *             ......
     *         </Model>
     *         <Model name="SPANISH">
     *             <Country value="MXICO"/>
     *             <Country value="SPAIN"/>
     *             <Feature name="featureXXX"/>
     *             ......
     *        </Model>
     *    </FeatureByModel>
     * </ModelConfig>
     * 
     */
    
    private static final String CONFIG_FILE = "misc/onebox/model_config.xml";
    private static final String NODE_COMMON_FEATURE      = "CommonFeature";
    private static final String NODE_FEATURE_CONFIG = "FeatureByModel";
    private static final String NODE_MODEL          = "Model";
    private static final String NODE_FEATURE        = "Feature";
    private static final String NODE_COUNTRY        = "Country";
    private static final String ATTR_NAME = "[@name]";
    private static final String ATTR_VALUE = "[@value]";
    /**
     * Keys are model names uppercased with Locale.ROOT; both maps gain a key together for every
     * Model element read.
     */
    private static Map<String, ArrayList<String>> modelCountries = new HashMap<String, ArrayList<String>>();
    private static Map<String, ArrayList<String>> modelFeatures = new HashMap<String, ArrayList<String>>();
    private static List<String> commonFeatures = new ArrayList<String>();
    
    
    
    static {
        try {
            XMLConfiguration config = new XMLConfiguration();
            // The stream is closed by try-with-resources whether or not parsing succeeds.
            try (InputStream is = SearchResourceLoader.getResourceAsStream(CONFIG_FILE)) {
                config.load(is);
            }
            loadCommonFeatures(config);
            loadFeatureByModel(config);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    public static Set<String> getModels() {
        // Every model read from FeatureByModel, including any whose country list is empty.
        return modelCountries.keySet();
    }
    
    public static List<String> getSupportCountries(String model) {
        return modelCountries.get(model.toUpperCase(Locale.ROOT));
    }
    
    
    public static List<String> getCommonFeatures() {
        return commonFeatures;
    }
    
    
    public static List<String> getModelBasedFeatures(String model) {
        return modelFeatures.get(model.toUpperCase(Locale.ROOT));
    }
    
    
    /**
     * Fixed name used by ModelFeatureCreator when a country has no configured model; it is only
     * found in the maps if the file declares a Model named DEFAULT.
     */
    public static String getDeaulfModelName() {
        return "DEFAULT";
    }
    
    
    private static void loadCommonFeatures(XMLConfiguration config) throws ConfigurationException {
        List<HierarchicalConfiguration> featureCfg = config.configurationsAt(NODE_COMMON_FEATURE + "." + NODE_FEATURE);
        // An empty CommonFeature section is only reported; loading continues with no common
        // features.
        if(featureCfg == null || featureCfg.isEmpty()) {
            System.err.println("ModelConfigHelper common features from config is empty!!");
        }
        for(Configuration features : featureCfg) {
            String featureName = features.getString(ATTR_NAME);
            commonFeatures.add(featureName);
        }
    }
    
    
    private static void loadFeatureByModel(XMLConfiguration config) throws ConfigurationException {
        List<HierarchicalConfiguration> modelsCfg = config.configurationsAt(NODE_FEATURE_CONFIG + "." + NODE_MODEL);
        if(modelsCfg == null || modelsCfg.isEmpty()) {
            System.err.println("ModelConfigHelper features by model from config is empty!!");
        }
        for(HierarchicalConfiguration featureCfgByModel : modelsCfg) {
            // Model names are uppercased so lookups ignore case, e.g. name="English" is stored
            // under ENGLISH.
            String modelName = featureCfgByModel.getString(ATTR_NAME).toUpperCase(Locale.ROOT);
            // Collects the value attribute of every Country child; ModelFeatureCreator parses
            // these strings into countries later.
            String[] countryNames = featureCfgByModel.getStringArray(NODE_COUNTRY + ATTR_VALUE);
            
            // Repeated Model elements with the same name append to the same country and feature
            // lists rather than replacing them.
            ArrayList<String> countryList = modelCountries.get(modelName);
            if(countryList == null) {
                countryList = new ArrayList<String>();
                modelCountries.put(modelName, countryList);
            }
            
            for (String country : countryNames){
                // Country strings are added as written, untrimmed, and duplicates are kept.
                countryList.add(country);
            }
            
            ArrayList<String> featureList = modelFeatures.get(modelName);
            if(featureList == null) {
                featureList = new ArrayList<String>();
                modelFeatures.put(modelName, featureList);
            }
            // Only Feature elements directly under this Model are taken; their name attributes are
            // appended in document order.
            List<HierarchicalConfiguration> list = featureCfgByModel.configurationsAt(NODE_FEATURE);
            for(Configuration subConfig : list) {
                String featureName = subConfig.getString(ATTR_NAME);
                featureList.add(featureName);
            }
        }
    }

}
