/*
 * Gson-mapped engine choice made of a default engine name plus a list of CountryEngine entries.
 * The "default" key needs @SerializedName because default is a reserved Java word and cannot be a
 * field name. Either field is null when its key is absent.
 */
package com.fenvovel.entity.service.model.common.policy;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EngineConfig {
    @SerializedName("default")
    private String defaultEngine;

    @SerializedName("customized_engines")
    private List<CountryEngine> customizedEngines;

    public String getDefaultEngine() {
        return defaultEngine;
    }

    public void setDefaultEngine(String defaultEngine) {
        this.defaultEngine = defaultEngine;
    }

    public List<CountryEngine> getCustomizedEngines() {
        return customizedEngines;
    }

    public void setCustomizedEngines(List<CountryEngine> customizedEngines) {
        this.customizedEngines = customizedEngines;
    }
}
