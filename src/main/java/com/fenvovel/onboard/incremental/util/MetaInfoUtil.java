/*
 * Loads the required metadata keys from metainfo.properties in a given directory into one shared
 * instance and exposes them, mostly upper-cased. The first getInstance call fixes the directory;
 * load or validation errors are logged, not thrown. writeMeta changes a property, saves it to the
 * same file and reloads it.
 */
package com.fenvovel.onboard.incremental.util;

import com.fenvovel.commons.SearchLogger;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

public class MetaInfoUtil {

    public static final String CONFIG_FILE = "metainfo.properties";

    private PropertiesConfiguration configuration;

    /**
     * Created once under the class lock and then shared by all callers.
     */
    private static MetaInfoUtil instance;

    private enum MetaKey {
        REGION, PROGRAM, VERSION, PHASE, BUILD_TIME, QUARTER
    }

    /**
     * Only the first caller's path is used; later calls return the existing instance whatever path
     * they pass.
     */
    public static MetaInfoUtil getInstance(String path) {
        synchronized (MetaInfoUtil.class) {
            if (instance == null) {
                STimer.push("loading " + CONFIG_FILE);
                instance = new MetaInfoUtil(path);
                STimer.pop();
            }
        }
        return instance;
    }

    /**
     * Errors are logged and the instance is still built, so getters may then find keys missing or
     * blank.
     */
    private MetaInfoUtil(String path) {
        try {
            configuration = new PropertiesConfiguration();
            configuration.load(new File(path, CONFIG_FILE));
            checkParamenters();
        } catch (ConfigurationException e) {
            SearchLogger.error(e, "Can't load " + path + File.separator + CONFIG_FILE);
        } catch (IllegalArgumentException e) {
            SearchLogger.error(e, CONFIG_FILE + " contains error");
        }
    }

    private void checkParamenters() throws IllegalArgumentException {
        // Stops at the first blank or absent key and names it in the exception.
        for (MetaKey key : MetaKey.values()) {
            if (StringUtils.isBlank(configuration.getString(key.name()))) {
                throw new IllegalArgumentException(key.name() + " is empty");
            }
        }
    }

    public String getRegion() {
        // Unlike the other getters, the region comes back exactly as stored, without upper-casing.
        return configuration.getString(MetaKey.REGION.name());
    }

    public String getProgram() {
        return configuration.getString(MetaKey.PROGRAM.name()).toUpperCase(Locale.ROOT);
    }

    public String getVersion() {
        return configuration.getString(MetaKey.VERSION.name()).toUpperCase(Locale.ROOT);
    }

    public String getPhase() {
        return configuration.getString(MetaKey.PHASE.name()).toUpperCase(Locale.ROOT);
    }

    public String getQuarter() {
        return configuration.getString(MetaKey.QUARTER.name()).toUpperCase(Locale.ROOT);
    }

    public String getBuildTime() {
        return configuration.getString(MetaKey.BUILD_TIME.name()).toUpperCase(Locale.ROOT);
    }

    /**
     * Every value, REGION included, is upper-cased here, so REGION may differ from getRegion.
     */
    public Map<String, String> getAll() {
        Map<String, String> metaMap = new HashMap<String, String>();
        for (MetaKey key : MetaKey.values()) {
            String value = configuration.getString(key.name()).toUpperCase(Locale.ROOT);
            metaMap.put(key.name(), value);
        }
        return metaMap;
    }

    /**
     * The property is set in memory before saving, so a failed save leaves the new value in memory
     * but not on disk.
     */
    public synchronized void writeMeta(String key, String v) {
        try {
            configuration.setProperty(key, v);
            configuration.save(configuration.getFile());
            configuration.reload();
        } catch (ConfigurationException e) {
            SearchLogger.error(e, "Error, saving property key[" + key + "] value[" + v + "] failed!");
        }
    }

    /**
     * Returns any key's raw value, not upper-cased, or null when the key is absent.
     */
    public String getValue(String key) {
        return configuration.getString(key);
    }
}
