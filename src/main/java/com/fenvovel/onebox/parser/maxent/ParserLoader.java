/*
 * Builds one Parser per configured ModelSetting and files it under every country that setting
 * covers, so getParser returns all parsers for a country, and one Parser can sit under several
 * countries. initialize runs once until release clears the map; it fixes the candidate count,
 * builds the parsers and stores the knowledge factory. Models that cover a requested country load
 * at once together with their special index reader, while the rest load on first parse.
 * ModelVersionController decides whether model files are read from the contextual or the plain
 * directory layout.
 */
package com.fenvovel.onebox.parser.maxent;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.SearchRuntime;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onboard.search.searchers.ModelVersionController;
import com.fenvovel.onebox.parser.config.ModelConfig;
import com.fenvovel.onebox.parser.config.ModelSetting;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;
import com.fenvovel.search.commons.types.SearchMode;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class ParserLoader {
    /**
     * Maps country to parsers; only init fills it and only release empties it, both under the
     * class lock, while getParser reads it without the lock.
     */
    private static Map<ACCountry, Set<Parser>> parserMap = new HashMap<ACCountry, Set<Parser>>();
    private static boolean initialized = false;
    private static int parserCandidates = 7;

    private static QueryKnowledgeFactory queryKnowledgeFactory;

    private ParserLoader() {
        throw new IllegalStateException("Utility class");
    }

    public static QueryKnowledgeFactory getQueryKnowledgeFactory() {
        return queryKnowledgeFactory;
    }

    public static synchronized void initialize(String optModelPath,
            QueryKnowledgeFactory queryKnowledgeFactory,
            List<ACCountry> countryList) {
        parserCandidates = OneboxConfig.getOneboxParserCandidatesNum();
        initialize(optModelPath, queryKnowledgeFactory, parserCandidates, countryList);
    }
    public static synchronized void initialize(String optModelPath, QueryKnowledgeFactory queryKnowledgeFactory,
                                               int candidates, List<ACCountry> countryList) {
        // A second call is ignored, even with other arguments, until release runs.
        if (initialized) {
            return;
        }
        parserCandidates = candidates;
        // In the TW region two more candidates are kept, e.g. 7 configured gives 9.
        if(Region.is(Region.TW)){
            parserCandidates +=2;
        }
        init(optModelPath, countryList);
        ParserLoader.queryKnowledgeFactory = queryKnowledgeFactory;
        initialized = true;
    }

    public static synchronized void release() {
        if (!initialized) {
            return;
        }

        parserMap.clear();

        initialized = false;
    }

    private static void init(String optModelPath, List<ACCountry> countryList) {
        for (ModelSetting setting : ModelConfig.getInstance().getSettings()) {
            List<ACCountry> modelCountryList = setting.getCountryList();
            // Models covering a requested country are loaded eagerly
            boolean overlap = isOverlap(countryList, modelCountryList);
            // An empty requested list overlaps nothing, so every model then loads lazily.
            MaxEntParser maxEntTagger = createParser(new File(optModelPath),
                    setting, overlap);
            Parser parser = new Parser();
            parser.setMaxEntTagger(maxEntTagger);
            parser.setModelSetting(setting);
            if (setting.hasSpecialIndex()) {
                String indexPath = optModelPath + "/special/"
                        + setting.getModelName();
                // Contextual mode reads the special index from the old model name's folder, in its
                // fixed subfolder "0".
                if (ModelVersionController.getInstance().isContextual()) {
                    indexPath = optModelPath + "/" + setting.getOldModelName()
                            + "/special/0";
                }

                parser.setSpecialIndexPath(indexPath);
                // The reader is opened now only for eagerly loaded models; the others open it on
                // their first getSpeicalIndexReader call.
                if (overlap) {
                    parser.getSpeicalIndexReader();
                }
            }

            for (ACCountry country : modelCountryList) {
                Set<Parser> set = parserMap.get(country);
                if (set == null) {
                    set = new HashSet<Parser>();
                    parserMap.put(country, set);
                }
                set.add(parser);
            }
        }
    }

    private static boolean isOverlap(List<ACCountry> countryList,
            List<ACCountry> modelCountryList) {
        return CollectionUtils.containsAny(modelCountryList, countryList);
    }

    private static MaxEntParser createParser(File modeFolder,
            ModelSetting setting, boolean overlap) {
        MaxEntParser maxEntParser = null;
        File modelFile = null;
        File indexFolder = null;
        // The contextual layout is <oldModelName>/0.bin with index <oldModelName>/0; otherwise it
        // is <modelName>.bin with index <modelName>. Either way the tagger keeps the setting's
        // model name.
        if (ModelVersionController.getInstance().isContextual()) {
            modelFile = new File(modeFolder, setting.getOldModelName()
                    + "/0.bin");
            indexFolder = new File(modeFolder, setting.getOldModelName()
                    + "/0");
        } else {
            modelFile = new File(modeFolder, setting.getModelName() + ".bin");
            indexFolder = new File(modeFolder, setting.getModelName());
        }

        // Missing files leave the MaxEntParser null, and that Parser's parse then returns empty
        // lists.
        if (modelFile.isFile() && indexFolder.isDirectory()) {
            // Cloud search mode uses per-thread taggers, and MaxEntParser then skips eager loading
            // whatever overlap says.
            final boolean multiThreadMode = SearchMode.Cloud.equals(SearchRuntime.getSearchMode());
            maxEntParser = new MaxEntParser(setting.getModelName(),
                    modelFile.getAbsolutePath(),
                    indexFolder.getAbsolutePath(), parserCandidates, !overlap,multiThreadMode);
        }

        return maxEntParser;
    }

    /**
     * Returns null for a country that no model covers.
     */
    public static Set<Parser> getParser(ACCountry country) {
        return parserMap.get(country);
    }
}
