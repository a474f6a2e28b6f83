package com.fenvovel.onboard.commons.spaceinfo;

import com.fenvovel.commons.SearchLogger;
import com.fenvovel.onboard.commons.searchprocess.trace.STimer;
import com.fenvovel.onboard.commons.spaceinfo.IndexAttribute.IndexVersion;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Utility of index tree 
 * 
 *
 */

public class IndexTreeUtil {

    private IndexVersion version = null;

    private Map<String, String> tree = new HashMap<String, String>(500);

    private PropertiesConfiguration prop = null;

    /**
     * getInstance
     * 
     * @param file
     * @return
     */
    public static IndexTreeUtil getInstance(File file) {
        // Only the first call builds the instance. Later calls get it back even when they pass a
        // different file.
        synchronized (IndexTreeHolder.class) {
            if (IndexTreeHolder.instance == null) {
                IndexTreeHolder.instance = new IndexTreeUtil(file);
            }
        }
        return IndexTreeHolder.instance;
    }

    /**
     * Construct IndexTreeUtil with index tree configuration file
     * 
     * @param file
     */
    private IndexTreeUtil(File file) {
        try {
            STimer.push("loading index tree config:"+file.getAbsolutePath());
            try {
                prop = new PropertiesConfiguration(file);
                Iterator<String> names = prop.getKeys();
                while (names.hasNext()) {
                    String name = names.next();

                    // The VERSION entry is parsed here and also copied into the tree below like
                    // any other key.
                    if (IndexAttribute.INDEX_TREE_VERSION_KEY.equals(name)) {
                        SearchLogger.info("the index version is [" + prop.getProperty(name) + "]");
                        // parse and init version property.
                        version = IndexVersion.parse((String) prop.getProperty(name));
                    }

                    // Each key must have a single value. For a multi-valued key, getProperty
                    // returns a list, the cast throws, and loading ends.
                    tree.put(name, (String) prop.getProperty(name));
                }
            } finally {
                // After this, prop no longer holds the loaded keys. Only tree keeps them, and prop
                // holds only what is set or cleared later.
                prop.clear();
            }

            STimer.pop();
        } catch (Exception e) {
            // Any failure during loading, not only a missing file, is logged with this message.
            // The instance is kept with whatever was read so far, and version stays null unless
            // VERSION was reached.
            SearchLogger.warn("Cannot find the index tree configuration [" + file.getAbsolutePath() + "].");
        }
    }

    /**
     * Get all keys of index tree properties.
     * 
     * @return
     */
    public Set<String> getIndexTreeKeys() {
        // The live key set of the tree, not a copy.
        return tree.keySet();
    }

    /**
     * Get key value of index tree properties with specified key.
     * 
     * @param key
     * @return
     */
    public String getIndexTreeValue(String key) {
        return tree.get(key);
    }

    /**
     * Get version of index
     * @return
     */
    public IndexVersion getIndexVersion() {
        return version;
    }

    /*
     * method for refresher to add index into owner index tree file.
     */
    public synchronized void addIndexTree(String key, String value) {
        this.tree.put(key, value);
        this.prop.setProperty(key, value);
    }

    /*
     * method for refresher to clean special empty areas.
     */
    public void removeEmptyKeys(Collection<String> emptyPrefixesSet) {
        // A null collection is ignored. Each key is dropped from both tree and prop.
        if (emptyPrefixesSet != null) {
            for (String key : emptyPrefixesSet) {
                this.tree.remove(key);
                this.prop.clearProperty(key);
            }
        }
    }

    /**
     * save file after refresher run.
     */
    public synchronized void save() {
        try {
            // Writes prop back to the file it was loaded from, then reads that file again.
            for (Map.Entry<String, String> entry : tree.entrySet()) {
                prop.setProperty(entry.getKey(), entry.getValue());
            }
            prop.save(prop.getFile());
            prop.reload();
        } catch (Exception e) {
            SearchLogger.error(e, "saving property file failed!");
        }
    }

    static class IndexTreeHolder {
        static IndexTreeUtil instance = null;
    }

}
