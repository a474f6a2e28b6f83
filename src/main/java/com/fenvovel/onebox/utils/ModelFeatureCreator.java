/*
 * Maps countries to edit distance models and builds each model's feature generators from the names
 * read by ModelConfigHelper. The private constructor runs once for the eager singleton. It turns
 * each model's country strings into ACCountry values and fills both the model-to-countries and the
 * country-to-model maps. Feature lists are created by reflection on the first request for a model
 * and cached under the uppercased model name. Countries without a model fall back to the DEFAULT
 * model.
 */
package com.fenvovel.onebox.utils;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import opennlp.tools.postag.feature.FeatureGenerator;

/**
 * Creator/Cacher of isolated edit distance models' features
 * Load module(Model) in config XML and their according country.
 */
public class ModelFeatureCreator {
    private static final String pkgName = "opennlp.tools.postag.feature.";
    // model --> model's features
    private Map<String, List<FeatureGenerator>> modelFeatureMap = new HashMap<String, List<FeatureGenerator>>();
    // model --> model's Countries
    private Map<String, List<ACCountry>> modelCountryMap = new HashMap<String, List<ACCountry>>();
    // country --> model
    private Map<ACCountry, String> countryModelMap = new HashMap<ACCountry, String>();
    
    /**
     * Created when the class loads, so the constructor reads ModelConfigHelper, and with it that
     * class's file loading, before any caller can use the maps.
     */
    private static ModelFeatureCreator instance = new ModelFeatureCreator();

    public static ModelFeatureCreator getInstance(){
        return instance;
    };

    private ModelFeatureCreator(){
        // here initiate model country config from ModelConfigHelper
        Set<String> models = ModelConfigHelper.getModels();
        for(String model : models) {
            // model to countries
            List<ACCountry> countryList = new ArrayList<ACCountry>();
            modelCountryMap.put(model, countryList);
            List<String> list = ModelConfigHelper.getSupportCountries(model);
            // Country names that KnowledgeUtil cannot parse are dropped without a message. If a
            // country is listed under two models, the model visited last wins in countryModelMap,
            // and the visiting order follows the HashMap key set.
            for(String countryName : list) {
                ACCountry c = KnowledgeUtil.getInstance().parseACCountry(countryName);
                if(c != null) {
                    countryList.add(c);
                    countryModelMap.put(c, model);
                }
            }
        }
    }

    private static List<FeatureGenerator> createFeatureList(String model) {
        List<FeatureGenerator> features = new ArrayList<FeatureGenerator>();
        features.addAll(creatorFeatures(model, ModelConfigHelper.getCommonFeatures()));
        features.addAll(creatorFeatures(model, ModelConfigHelper.getModelBasedFeatures(model)));
        return features;
    }


    /**
     * Get model's countries.
     * @param countryName
     * @return
     */
    public List<ACCountry> getModelCountries(String countryName) {
        // The argument may be a model name or a country name, and model names are tried first,
        // e.g. "english" matches if ENGLISH is a configured model.
        if (modelCountryMap.containsKey(countryName.toUpperCase(Locale.ROOT))) { //model names
            return modelCountryMap.get(countryName.toUpperCase(Locale.ROOT));
        }

        // Otherwise the string is parsed as a country, and the countries of that country's model
        // are returned; null if neither lookup succeeds.
        ACCountry country = KnowledgeUtil.getInstance().parseACCountry(countryName); //country names
        if (country != null && countryModelMap.containsKey(country)) {
            return modelCountryMap.get(countryModelMap.get(country));
        }
        return null;
    }


    /**
     * Get model's feature from model name.
     * @param model
     * @return
     */
    public List<FeatureGenerator> getModelFeatures(String model) {
        List<FeatureGenerator> features = modelFeatureMap.get(model.toUpperCase(Locale.ROOT));
        if(features == null) {
            // The feature generators are constructed with the model name in the caller's case,
            // while the cache key is uppercased.
            features = createFeatureList(model);
            modelFeatureMap.put(model.toUpperCase(Locale.ROOT), features);
        }
        return features;
    }


    /**
     * Get default model's features.
     * @return
     */
    public List<FeatureGenerator> getDefaultModelFeatures() {
        return getModelFeatures(ModelConfigHelper.getDeaulfModelName());
    }


    public String getModelByCountry(ACCountry country) {
        String model = countryModelMap.get(country);
        // A country with no entry, or null, gets the DEFAULT model.
        if(model == null) {
            model = ModelConfigHelper.getDeaulfModelName();
        }
        return model;
    }

    /**
     * create feature(s) via model and feature full names.
     * @param model
     * @param featureNames
     * @return
     */
    private static List<FeatureGenerator> creatorFeatures(String model, List<String> featureNames) {
        if(featureNames == null || featureNames.isEmpty()) {
            System.err.println("ModelFeatureCreator features empty!!");
        } 
        try {
            List<FeatureGenerator> features = new ArrayList<FeatureGenerator>();
            for(String featureName : featureNames) {
                FeatureGenerator feature =
                        (FeatureGenerator)Class.forName(pkgName + featureName).getDeclaredConstructor(String.class, boolean.class).newInstance(model, false);
                features.add(feature);
            }
            return features;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to init features for model " + model, e);
        }
    }

}
