/*
 * Reads a properties resource when the object is built and then serves the VERSION value from it.
 * The constructor loads the file and then checks every MetaKey, so a built instance holds a
 * non-blank value for each key.
 */
package com.fenvovel.onboard.search.metainfo;

import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

public class EngineMetaInfoService {

    private static final String CONFIG_FILE = "metainfo.properties";
    private PropertiesConfiguration configuration = new PropertiesConfiguration();

    /**
     * Loads search/metainfo.properties through SearchResourceLoader. Construction fails if any
     * MetaKey is blank, so getVersion never sees a missing value.
     */
    public EngineMetaInfoService() throws Exception {
        try (InputStream inputStream = SearchResourceLoader.getResourceAsStream("search/" + CONFIG_FILE)) {
            configuration.load(inputStream);
        }

        checkParamenters();
    }

    private void checkParamenters() throws IllegalArgumentException {
        // Each MetaKey constant is a required key, so a new constant must also appear in the file
        // or construction fails.
        for (MetaKey metaKeyInfo : MetaKey.values()) {
            if (StringUtils.isBlank(configuration.getString(metaKeyInfo.name()))) {
                throw new IllegalArgumentException(metaKeyInfo.name() + " is empty");
            }
        }
    }


    public String getVersion() {
        // The value comes back upper-cased.
        return configuration.getString(MetaKey.VERSION.name()).toUpperCase();
    }

    /**
     * The constant names, used through name(), are the exact property keys read from the file.
     */
    private enum MetaKey {
        VERSION
    }
}
