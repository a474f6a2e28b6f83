package com.fenvovel.entity.service.model.v4;

import com.google.gson.annotations.SerializedName;
import java.util.Map;

/**
 * Engine and data versions. Each Data constant names a key of the index's metainfo.properties (the keys IndexMetaInfoService reads).
 */
public class EntityVersionResponse extends EntityResponseBasic {
    @SerializedName("data_versions")
    private Map<Data, String> dataVersions;

    @SerializedName("engine_version")
    private String engineVersion;

    public Map<Data, String> getDataVersions() {
        return dataVersions;
    }

    public void setDataVersions(Map<Data, String> dataVersions) {
        this.dataVersions = dataVersions;
    }

    public String getEngineVersion() {
        return engineVersion;
    }

    public void setEngineVersion(String engineVersion) {
        this.engineVersion = engineVersion;
    }

    public enum Data {
        REGION, PROGRAM, VERSION, PHASE, QUARTER, BUILD_TIME
    }
}
