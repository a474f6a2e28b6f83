/*
 * Connects configured model names with countries and with generated feature objects. At
 * construction it turns each model's country codes into ACCountry values and builds maps both ways
 * between models and countries. Feature generator lists are built on first request per model by
 * reflection, common features first, and are cached under the upper-cased model name. Unknown
 * countries fall back to the DEFAULT model.
 */
package com.fenvovel.onebox.utils;

import com.fenvovel.address.common.datatype.ACCountry;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opennlp.tools.postag.feature.FeatureGenerator;

public class ModelFeatureCreator
{
    private static final String pkgName = "opennlp.tools.postag.feature.";

    private Map<String, List<FeatureGenerator>> modelFeatureMap = new HashMap<String, List<FeatureGenerator>>();

    private Map<String, List<ACCountry>> modelCountryMap = new HashMap<String, List<ACCountry>>();

    /**
     * If a country is listed under several models, the model handled last in the constructor loop
     * wins, following the iteration order of the key set.
     */
    private Map<ACCountry, String> countryModelMap = new HashMap<ACCountry, String>();

    /**
     * Creating the instance here makes ModelConfigHelper load its file first, since the
     * constructor reads from it.
     */
    private static ModelFeatureCreator instance = new ModelFeatureCreator();

    public static ModelFeatureCreator getInstance()
    {
        return instance;
    }

    private ModelFeatureCreator()
    {
        for (String model : ModelConfigHelper.getModels())
        {
            ArrayList<ACCountry> accs = new ArrayList<ACCountry>();
            modelCountryMap.put(model, accs);

            List<String> strCountries = ModelConfigHelper.getSupportCountries(model);
            // Codes that ACCountry cannot parse are skipped, so they appear in neither map.
            for (String iso : strCountries)
            {
                ACCountry acc = ACCountry.parse(iso);
                if (acc != null)
                {
                    accs.add(acc);
                    countryModelMap.put(acc, model);
                }
            }
        }
    }

    private static List<FeatureGenerator> createFeatureList(String model)
    {
        List<FeatureGenerator> featureList = new ArrayList<FeatureGenerator>();
        List<String> strCommonFeatures = ModelConfigHelper.getCommonFeatures();
        featureList.addAll(creatorFeatures(model, strCommonFeatures));
        List<String> strModelBasedFeatures = ModelConfigHelper.getModelBasedFeatures(model);
        featureList.addAll(creatorFeatures(model, strModelBasedFeatures));

        return featureList;
    }

    /**
     * Accepts a model name or a country code. For example, "de" that is not a model name is parsed
     * as a country, and if that country is mapped, the country list of its model is returned;
     * otherwise the result is null.
     */
    public List<ACCountry> getModelCountries(String model)
    {
        if (modelCountryMap.containsKey(model.toUpperCase()))
        {
            return modelCountryMap.get(model.toUpperCase());
        }
        ACCountry acc = ACCountry.parse(model);
        if (acc != null && countryModelMap.containsKey(acc))
        {
            return modelCountryMap.get(countryModelMap.get(acc));
        }
        return null;
    }

    /**
     * Cached under the upper-cased name, so "default" and "DEFAULT" share one list. Generators are
     * built with the name as passed.
     */
    public List<FeatureGenerator> getModelFeatures(String model)
    {
        List<FeatureGenerator> featureList = modelFeatureMap.get(model.toUpperCase());
        if (featureList == null)
        {
            featureList = createFeatureList(model);
            modelFeatureMap.put(model.toUpperCase(), featureList);
        }
        return featureList;
    }

    public List<FeatureGenerator> getDefaultModelFeatures()
    {
        return getModelFeatures(ModelConfigHelper.getDeaulfModelName());
    }

    /**
     * Countries not mapped to any model get "DEFAULT" instead of null.
     */
    public String getModelByCountry(ACCountry c)
    {
        String modelName = countryModelMap.get(c);
        if (modelName == null)
        {
            modelName = ModelConfigHelper.getDeaulfModelName();
        }

        return modelName;
    }

    private static List<FeatureGenerator> creatorFeatures(String model, List<String> strFeatures)
    {
        if (strFeatures == null || strFeatures.isEmpty())
        {
            System.err.println("ModelFeatureCreator features empty!!");
        }

        try
        {
            List<FeatureGenerator> featureList = new ArrayList<FeatureGenerator>();

            for (String ft : strFeatures)
            {
                // A name such as Foo becomes opennlp.tools.postag.feature.Foo. That class needs a
                // (String, boolean) constructor, called here with the model name and false.
                String className = pkgName + ft;
                Class<?> c = Class.forName(className);
                Constructor<?> constructor = c.getDeclaredConstructor(String.class, boolean.class);
                FeatureGenerator feature = (FeatureGenerator)constructor.newInstance(model, false);

                featureList.add(feature);
            }

            return featureList;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure aborts the whole list and is rethrown unchecked, so nothing is cached
            // for the model.
            throw new RuntimeException("Failed to init features for model " + model, e);
        }
    }

}
