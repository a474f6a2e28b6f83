package com.fenvovel.onboard.incremental;

import com.fenvovel.commons.SearchLogger;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Service to load one specific layer, and users can use the layer to build or
 * update local searcher.
 *
 */
public class IncrementalService {
    /**
     * @return the shared IncrementalService instance
     */
    public static IncrementalService getInstance() {
        // Created lazily under the holder's class lock, so concurrent first calls share one
        // instance.
        synchronized (ServiceHolder.class) {
            if (ServiceHolder.instance == null) {
                ServiceHolder.instance = new IncrementalService();
            }
        }
        return ServiceHolder.instance;
    }

    /**
     * The implementation class is named in a META-INF resource, with a fallback to "incremental/"
     * through SearchResourceLoader. The class must have a public constructor taking LayerType. Any
     * failure, including a missing resource, surfaces as IllegalArgumentException.
     */
    private IncrementalUpdate register(LayerType type) {
        String className = "";
        try {
            InputStream is = IncrementalService.class.getClassLoader()
                    .getResourceAsStream("META-INF/" + IncrementalUpdate.class.getCanonicalName());
            // fall back to the search resource loader
            if (is == null) {
                is = SearchResourceLoader
                        .getResourceAsStream("incremental/" + IncrementalUpdate.class.getCanonicalName());
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                // Only the last line read is kept as the class name.
                while (reader.ready()) {
                    className = reader.readLine();
                }
            }
            Class<?> clazz = IncrementalService.class.getClassLoader().loadClass(className);
            if (clazz == null) {
                return null;
            }
            SearchLogger.info("The [" + className + "] is loaded by ClassLoader for layer [" + type.name() + "]!");
            return (IncrementalUpdate) clazz.getConstructor(LayerType.class).newInstance(type);
        } catch (Exception e) {
            SearchLogger.error(e, e.getMessage());
            throw new IllegalArgumentException(
                    "An implementation class of IncrementalUpdate with name '" + className + "' does not exist.");
        }
    }

    /**
     * Get poi layer
     *
     * @return IncrementalUpdate instance
     */
    public static SearchIncrementalUpdate getPoiLayer() {
        return getLayer(LayerType.POI);
    }

    /**
     * Get address layer
     *
     * @return IncrementalUpdate instance
     */
    public static SearchIncrementalUpdate getAddressLayer() {
        return getLayer(LayerType.ADDRESS);
    }

    /**
     * Get entity insights layer
     *
     * @return IncrementalUpdate instance
     */
    public static SearchIncrementalUpdate getKnowledgeLayer() {
        return getLayer(LayerType.ENTITY_INSIGHTS);
    }

    /**
     * Get the instance of one specific layer according to the layer type
     *
     * @return IncrementalUpdate instance
     */
    public static SearchIncrementalUpdate getLayer(LayerType type) {
        // register runs on every call, so each call builds a new implementation instance; nothing
        // is cached per layer.
        return getInstance().register(type);
    }

    static class ServiceHolder {
        static IncrementalService instance = null;
    }

    /**
     * The layer type
     *
     */
    public enum LayerType {
        /**
         * POI
         */
        POI,
        /**
         * Address
         */
        ADDRESS,
        /**
         * entity insights
         */
        ENTITY_INSIGHTS,
    }
}
