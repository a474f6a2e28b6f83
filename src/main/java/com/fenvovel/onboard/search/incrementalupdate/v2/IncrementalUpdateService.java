package com.fenvovel.onboard.search.incrementalupdate.v2;

import com.fenvovel.onboard.incremental.IncrementalService;

/**
 * Service interface for incremental update. This class gets instance of the three layers: POI, Address, Insights.
 * 
 */
@Deprecated
public class IncrementalUpdateService {
    /** The POI layer. */
    private static com.fenvovel.onboard.incremental.SearchIncrementalUpdate poiLayer;

    /** The address layer. */
    private static com.fenvovel.onboard.incremental.SearchIncrementalUpdate addressLayer;

    /** The knowledge graph layer. */
    private static com.fenvovel.onboard.incremental.SearchIncrementalUpdate knowledgeLayer;

    /**
     * Gets the single instance of IncrementalUpdateService.
     *
     * @return single instance of IncrementalUpdateService
     */
    @Deprecated
    public static IncrementalUpdateService getInstance() {
        // Locking on ServiceHolder.class makes creation and register happen once, even with
        // concurrent first callers; every call takes the lock.
        synchronized (ServiceHolder.class) {
            if (ServiceHolder.instance == null) {
                ServiceHolder.instance = new IncrementalUpdateService();
                // register runs under the lock before the instance is published, so the static
                // layer fields are set before any getLayer reads them.
                ServiceHolder.instance.register();
            }
        }
        return ServiceHolder.instance;
    }

    /**
     * Register the layers.
     */
    protected void register() {
        // The layers come from IncrementalService; this class only keeps static references to
        // them.
        poiLayer = IncrementalService.getLayer(IncrementalService.LayerType.POI);
        addressLayer = IncrementalService.getLayer(IncrementalService.LayerType.ADDRESS);
        knowledgeLayer = IncrementalService.getLayer(IncrementalService.LayerType.ENTITY_INSIGHTS);
    }

    /**
     * Enum for layer type.
     */
    @Deprecated
    public enum LayerType {
        /**
         * Separate from IncrementalService.LayerType; getLayer maps each constant to the field
         * filled from the matching type.
         */
        POI, ADDRESS, ENTITY_INSIGHTS;
    }

    /**
     * Gets the POI layer.
     *
     * @return the POI layer
     */
    @Deprecated
    public static com.fenvovel.onboard.incremental.SearchIncrementalUpdate getPoiLayer() {
        return getLayer(LayerType.POI);
    }

    /**
     * Gets the address layer.
     *
     * @return the address layer
     */
    @Deprecated
    public static com.fenvovel.onboard.incremental.SearchIncrementalUpdate getAddressLayer() {
        return getLayer(LayerType.ADDRESS);
    }

    /**
     * Gets the knowledge graph layer.
     *
     * @return the knowledge layer
     */
    @Deprecated
    public static com.fenvovel.onboard.incremental.SearchIncrementalUpdate getKnowledgeLayer() {
        return getLayer(LayerType.ENTITY_INSIGHTS);
    }    
    
    /**
     * Gets the layer specified by input {@code LayerType}
     * 
     * @param layerType
     * @return the layer, or null for an unknown type
     */
    @Deprecated
    public static com.fenvovel.onboard.incremental.SearchIncrementalUpdate getLayer(LayerType layerType) {
        // Forces the one-time registration; without it the static fields would still be null on
        // first use.
        getInstance();
        switch (layerType) {
        case POI:
            return poiLayer;
        case ADDRESS:
            return addressLayer;
        case ENTITY_INSIGHTS:
            return knowledgeLayer;
        default:
            // Not reached by the three current constants; a null layerType throws
            // NullPointerException at the switch instead.
            return null;
        }
    }

    /**
     * The service holder with a single instance.
     */
    static class ServiceHolder {

        /** The instance. */
        static IncrementalUpdateService instance = null;
    }
}
