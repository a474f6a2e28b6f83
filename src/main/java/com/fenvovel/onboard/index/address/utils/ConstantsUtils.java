/*
 * Bean-style holder for five maps from string keys to string lists, with plain getters and setters
 * that store and return the given map objects as they are.
 */
package com.fenvovel.onboard.index.address.utils;

import java.util.List;
import java.util.Map;

public class ConstantsUtils {
    private Map<String, List<String>> rgcAdminLevelMap;

    /**
     * In each data-source map the key becomes the tail of a DataSourceConfig lookup key, and the
     * list holds url, driver, user and password, optionally followed by a pool size; lists of any
     * other size are skipped when loaded.
     */
    private Map<String, List<String>> addrProdDataSourceConfig;
    /**
     * Loaded under IndexEnvironment.TEST with IndexModule.ADDRESS; the map above is loaded under
     * PROD.
     */
    private Map<String, List<String>> addrTestDataSourceConfig;

    /**
     * The two POI maps are loaded the same way as the address maps, under IndexModule.POI.
     */
    private Map<String, List<String>> poiProdDataSourceConfig;
    private Map<String, List<String>> poiTestDataSourceConfig;


    public Map<String, List<String>> getRgcAdminLevelMap() {
        return rgcAdminLevelMap;
    }

    public void setRgcAdminLevelMap(Map<String, List<String>> rgcAdminLevelMap) {
        this.rgcAdminLevelMap = rgcAdminLevelMap;
    }

    public Map<String, List<String>> getAddrProdDataSourceConfig() {
        return addrProdDataSourceConfig;
    }

    public void setAddrProdDataSourceConfig(Map<String, List<String>> addrProdDataSourceConfig) {
        this.addrProdDataSourceConfig = addrProdDataSourceConfig;
    }

    public Map<String, List<String>> getAddrTestDataSourceConfig() {
        return addrTestDataSourceConfig;
    }

    public void setAddrTestDataSourceConfig(Map<String, List<String>> addrTestDataSourceConfig) {
        this.addrTestDataSourceConfig = addrTestDataSourceConfig;
    }

    public Map<String, List<String>> getPoiProdDataSourceConfig() {
        return poiProdDataSourceConfig;
    }

    public void setPoiProdDataSourceConfig(Map<String, List<String>> poiProdDataSourceConfig) {
        this.poiProdDataSourceConfig = poiProdDataSourceConfig;
    }

    public Map<String, List<String>> getPoiTestDataSourceConfig() {
        return poiTestDataSourceConfig;
    }

    public void setPoiTestDataSourceConfig(Map<String, List<String>> poiTestDataSourceConfig) {
        this.poiTestDataSourceConfig = poiTestDataSourceConfig;
    }
}
