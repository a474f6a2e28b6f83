/*
 * Declares two ways to obtain an API configuration, from an entity request with its service config
 * or from an API key, plus string keys that implementations use to look up configurations.
 */
package com.fenvovel.entity.bindings.android.embedded.policy;

import com.fenvovel.entity.bindings.android.EntityServiceConfig;
import com.fenvovel.entity.service.model.common.policy.ApiConfiguration;
import com.fenvovel.entity.service.model.v4.EntityRequest;

/**
 * create the api configuration with the api key or request.
 */
public interface ApiConfigFactory {

    /**
     * Prefix joined by a dot to the lower-cased program name to form a per-program lookup key.
     */
    String ONBOARD = "onboard";
    String DEFAULT_ONBOARD = "default.onboard";
    String DEFAULT_SERVER = "default.server";
    String DEFAULT_SERVER_DENALI = "default.server.denali";
    String DEFAULT_SERVER_AVENGERS = "default.server.avengers";

    public abstract ApiConfiguration getApiConfiguration(EntityRequest req, EntityServiceConfig config);

    public abstract ApiConfiguration getApiConfiguration(String apiKey);
}
