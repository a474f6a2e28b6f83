/*
 * Builds and caches one Parser per Partition from model files under a root directory recorded by
 * initialize. initialize stores the root, candidate count and knowledge factory on its first call
 * and ignores later calls until release empties the cache and clears the flag. getParser returns a
 * cached parser or asks createParser, which turns the language and index into file paths and
 * returns null when the model is absent.
 */
package com.fenvovel.onebox.parser.maxent;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onebox.parser.datatypes.Partition;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

public class ContextualParserLoader {

    /**
     * Every access to this map here also holds the class lock through the synchronized methods;
     * ConcurrentHashMap refuses null values, so only built parsers can be stored.
     */
    private static Map<Partition, Parser> regionParserMap = new ConcurrentHashMap<Partition, Parser>();

    private static boolean initialized = false;

    /**
     * Default used by the three-argument initialize; the four-argument form overwrites it.
     */
    private static int parserCandidates = 7;

    private static QueryKnowledgeFactory queryKnowledgeFactory;

    private static String path;

    public static QueryKnowledgeFactory getQueryKnowledgeFactory() {
        return queryKnowledgeFactory;
    }

    public static synchronized void initialize(String path, QueryKnowledgeFactory queryKnowledgeFactory, List<ACCountry> acCountryList) {
        initialize(path, queryKnowledgeFactory, parserCandidates, acCountryList);
    }

    public static synchronized void initialize(String path, QueryKnowledgeFactory queryKnowledgeFactory,
                                               int parserCandidates, List<ACCountry> acCountryList) {
        // Repeated calls keep the first settings until release runs.
        if (initialized) {
            return;
        }
        ContextualParserLoader.parserCandidates = parserCandidates;
        ContextualParserLoader.path = path;
        ContextualParserLoader.queryKnowledgeFactory = queryKnowledgeFactory;
        initialized = true;
    }


    public static synchronized void release() {
        if (!initialized) {
            return;
        }
        // Dropping the cache makes the next getParser rebuild each parser from the files.
        regionParserMap.clear();
        initialized = false;
    }

    /**
     * Synchronized with initialize and release, so lookups and builds always use one root. A null
     * parser is never cached, so a missing model repeats the file checks on
     * every call.
     */
    public static synchronized Parser getParser(Partition partition) {
        if (regionParserMap.containsKey(partition)) {
            return regionParserMap.get(partition);
        }
        Parser parser = createParser(partition);
        if (parser == null) {
            return null;
        }

        regionParserMap.put(partition, parser);
        return parser;
    }

    private static Parser createParser(Partition partition) {
        // Example: language "en" with index 3 under root R gives R/EN/3.bin and the folder R/EN/3.
        final String language = StringUtils.upperCase(partition.getLang().getLanguage());
        final String modelFilePath = path + "/" +language + "/" + partition.getIndex() + ".bin";
        final String modelFolderPath = path + "/" +language + "/" +partition.getIndex();
        // Both the .bin file and the folder of the same name must exist, otherwise no parser is
        // built.
        boolean modelExist = new File(modelFilePath).exists() && new File(modelFolderPath).exists();
        if (!modelExist) {
            return null;
        }

        // loadModelDelay is false, so the model is read here rather than on the first parse.
        final MaxEntParser maxEntParser = new MaxEntParser(modelFilePath, modelFolderPath, parserCandidates, false, partition.getLang(), partition);
        final Parser parser = new Parser();
        parser.setMaxEntTagger(maxEntParser);
        parser.setPartition(partition);
        // The special index is optional, looked for under R/EN/special/3 in the example above.
        String specialIndexPath =  path + "/" +language + "/special/" + partition.getIndex();
        if (new File(specialIndexPath).exists()) {
            parser.setSpecialIndexPath(specialIndexPath);
        }
        return parser;
    }

}
