/*
 * Loads the engine's VERSION once, at construction, from the classpath resource
 * search/metainfo.properties and returns it upper-cased.
 */
package com.fenvovel.onboard.search.metainfo;

import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class EngineMetaInfoService {

    private static final String CONFIG_FILE = "metainfo.properties";

    private enum MetaKey {
        VERSION
    }

    private Properties configuration = new Properties();

    public EngineMetaInfoService() {

        InputStream is = null;

        // Any load or validation failure is only printed, so the object is still created and holds
        // whatever properties were read before the failure.
        try {
            is = SearchResourceLoader.getResourceAsStream("search/" + CONFIG_FILE);
            configuration.load(is);
            checkParamenters();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    private void checkParamenters() throws IllegalArgumentException {
        for (MetaKey key : MetaKey.values()) {
            if (StringUtils.isBlank(configuration.getProperty(key.name()))) {
                throw new IllegalArgumentException(key.name() + " is empty");
            }

        }
    }

    public String getVersion() {
        // If VERSION was never loaded, getProperty returns null and toUpperCase throws
        // NullPointerException.
        return configuration.getProperty(MetaKey.VERSION.name()).toUpperCase();
    }

}
