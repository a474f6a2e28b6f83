/*
 * Builds every parser from the ModelConfig settings when first initialized and indexes them two
 * ways: a set of parsers per country and one parser per model name. initialize runs init once, and
 * later calls do nothing until release clears the country map and the flag. Each parser's model
 * stays unloaded until its first parse, and settings for the current region may attach a special
 * index. getParser falls back to the US parsers when a country is null or unknown.
 */
package com.fenvovel.onebox.parser.maxent;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onebox.parser.config.ModelConfig;
import com.fenvovel.onebox.parser.config.ModelSetting;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParserLoader {
	
	/**
	 * A parser is added under every country its setting lists, so one country may map to several
	 * parsers.
	 */
	private static Map<ACCountry, Set<Parser>> parserMap = new HashMap<ACCountry, Set<Parser>>();
    
    /**
     * Keyed by getModelName, which here is the setting's model name because no partition is set.
     */
    private static Map<String, Parser> regionParserMap = new HashMap<String, Parser>();
    
    private static boolean initialized = false;
    
    private static int parserCandidates = 7;
    
    private static QueryKnowledgeFactory queryKnowledgeFactory;

    public static QueryKnowledgeFactory getQueryKnowledgeFactory() {
        return queryKnowledgeFactory;
    }

    public static synchronized void initialize(String path, QueryKnowledgeFactory queryKnowledgeFactory, List<ACCountry> acCountryList) {
		initialize(path, queryKnowledgeFactory, parserCandidates, acCountryList);
	}
    
    public static synchronized void initialize(String path, QueryKnowledgeFactory queryKnowledgeFactory, int parserCandidates, List<ACCountry> acCountryList) {
        if (initialized) {
            return;
        }
        ParserLoader.parserCandidates = parserCandidates;
        init(path, queryKnowledgeFactory, acCountryList);
        initialized = true;
    }
    
    
    public static synchronized void release() {
        if (!initialized) {
            return;
        }
        parserMap.clear();
        initialized = false;
    }
    
    private static  void init(String path, QueryKnowledgeFactory queryKnowledgeFactory, List<ACCountry> acCountryList) {
        ParserLoader.queryKnowledgeFactory = queryKnowledgeFactory;
        Set<ACCountry> hasLoadedModelCountrySet = new HashSet<ACCountry>();
        for (ModelSetting modelSetting : ModelConfig.getInstance().getSettings()) {
            List<ACCountry> countryList = modelSetting.getCountryList();
            // isOverlap returns false, so loadModelDelay is false here.
            boolean loadModelDelay = isOverlap(hasLoadedModelCountrySet, countryList);
            // Null when the model files are missing; a Parser holding it returns no paths.
            MaxEntParser maxEntParser = createParser(path, modelSetting.getModelName(), countryList, loadModelDelay);
            final Parser parser = new Parser();
            parser.setMaxEntTagger(maxEntParser);
            parser.setModelSetting(modelSetting);
            // A special index is attached only when the setting's region equals the current region
            // and the setting declares one; it sits at <root>/special/<model name>.
            if (Region.parse(modelSetting.getRegion()) == Region.getCurrentRegion() && modelSetting.hasSpecialIndex()) {
                parser.setSpecialIndexPath(path + "/special/" + modelSetting.getModelName());
                // The reader is opened up front only when loading is delayed, which does not
                // happen while isOverlap returns false.
                if (loadModelDelay) {
                    parser.getSpeicalIndexReader();
                }
            }
            for (ACCountry country : countryList) {
                Set<Parser> parserSet = parserMap.get(country);
                if (parserSet == null) {
                    parserSet = new HashSet<Parser>();
                    parserMap.put(country, parserSet);
                }
                parserSet.add(parser);
            }
            regionParserMap.put(parser.getModelName(), parser);
        }
        
    }

    private static boolean isOverlap(Set<ACCountry> hasLoadedModelCountrySet, List<ACCountry> countryList) {
		//overlap detection is disabled
		return false;
	}

    private static MaxEntParser createParser(String path, String modelName, List<ACCountry> countryList, boolean loadModelDelay) {
        // For a model name M, both <root>/M.bin and the folder <root>/M must exist.
        boolean modelExist = new File(path + "/" + modelName + ".bin").exists() && new File(path + "/" +  modelName).exists();
        if (!modelExist) {
            return null;
        }

        // The negated flag goes to MaxEntParser, so a false loadModelDelay here makes it defer
        // loading to the first parseTopK.
        return new MaxEntParser(path + "/" + modelName + ".bin", path + "/" +  modelName, parserCandidates, !loadModelDelay);
    }

	/**
	 * A null or unknown country returns the US set, which is null if no setting lists US.
	 */
	public static Set<Parser> getParser(ACCountry country) {
		if (country != null && parserMap.containsKey(country)) {
			return parserMap.get(country);
		} else {
			//get us parser as default
			return parserMap.get(ACCountry.US);
		}
	}

    /**
     * Looks up by model-name key and returns null for a null or unregistered name.
     */
    public static Parser getParserByRegion(String region) {
        if (region != null && regionParserMap.containsKey(region)) {
            return regionParserMap.get(region);
        }
        return null;
    }
}
