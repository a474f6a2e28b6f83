/*
 * Builds an IncrementalConfig from a context.properties file in an index directory, copying its
 * address, POI and entity insights entries into the matching setters.
 */
package com.fenvovel.entity.bindings.android.embedded.util;

import com.fenvovel.entity.bindings.android.IncrementalConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * Use for create incremental configuration.
 *
 */
public class IncrementalConfigHelper {

    private static String FILE_NAME = "context.properties";

    private static String POI_CONTEXT = "POI";

    private static String ADDRESS_CONTEXT = "ADDRESS";

    private static String KNOWLEDGE_CONTEXT = "ENTITY_INSIGHTS";

    /**
     * Create incremental configuration for specified index path.
     * @param indexPath
     * @return
     */
    public static IncrementalConfig createIncrementalConfig(String indexPath) {
        String addressContext = null;
        String poiContext = null;
        String knowledgeContext = null;
        IncrementalConfig incrementalConfig = null;
        // Null is returned when the path is null, when the file does not exist, or when reading
        // throws IOException, which is swallowed.
        if (indexPath != null) {
            Properties properties = new Properties();
            File propertiesFile = new File(indexPath + File.separator + FILE_NAME);
            try {
                if (propertiesFile.exists()) {
                    InputStream inputStream = new FileInputStream(propertiesFile.getCanonicalPath());
                    try {
                        // Read as UTF-8 instead of the ISO-8859-1 that
                        // Properties.load(InputStream) would assume.
                        properties.load(new InputStreamReader(inputStream, "UTF-8"));
                    } finally {
                        // Closing in finally releases the file even when parsing fails.
                        inputStream.close();
                    }
                    // All three keys must be present: a missing key makes get return null and
                    // toString then throws NullPointerException, which this catch does not handle.
                    addressContext = properties.get(ADDRESS_CONTEXT).toString();
                    poiContext = properties.get(POI_CONTEXT).toString();
                    knowledgeContext = properties.get(KNOWLEDGE_CONTEXT).toString();

                    incrementalConfig = new IncrementalConfig();
                    incrementalConfig.setAddressContext(addressContext);
                    incrementalConfig.setPoiContext(poiContext);
                    incrementalConfig.setKnowledgeContext(knowledgeContext);
                }
            } catch (IOException e) {

            }
        }

        return incrementalConfig;
    }
}
