/*
 * Serves API configurations from a JSON list bundled as a resource, loaded once into a map keyed
 * by API key when the class initializes. Both interface methods ignore their arguments and resolve
 * by program instead. The program name from the index meta-info service forms the key, and the
 * default onboard entry is used when that key has no match. If reading the resource throws
 * IOException, the error is printed and the map stays empty, so every lookup then returns null.
 */
package com.fenvovel.entity.bindings.android.embedded.policy;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.fenvovel.entity.bindings.android.EntityServiceConfig;
import com.fenvovel.entity.service.model.common.policy.ApiConfiguration;
import com.fenvovel.entity.service.model.v4.EntityRequest;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.search.commons.util.SearchResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * This factory used for create api configuration locally.
 *
 */
public class LocalApiConfigFactory implements ApiConfigFactory {

    private static final String API_CONFIG_FILE = "api_config.json";

    /**
     * Static and shared by all instances; it is filled only during class initialization.
     */
    private static Map<String, ApiConfiguration> apiConfigCache = new HashMap<String, ApiConfiguration>();

    static {
        try {
            load();
        } catch (IOException e) {
            System.err.println("Load api configuration failed");
            e.printStackTrace();
        }
    }

    private static void load() throws IOException {
        InputStream input = SearchResourceLoader.getResourceAsStream(API_CONFIG_FILE);
        String json;
        try {
            json = IOUtils.toString(input);
        } finally {
            IOUtils.closeQuietly(input);
        }

        Gson gson = new GsonBuilder().create();
        Type listType = new TypeToken<ArrayList<ApiConfiguration>>() {}.getType();
        List<ApiConfiguration> list = gson.fromJson(json, listType);
        for (ApiConfiguration configuration : list) {
            // Entries with a duplicate API key overwrite earlier ones, so the last in the file
            // wins.
            apiConfigCache.put(configuration.getApiKey(), configuration);
        }
    }

    @Override
    public ApiConfiguration getApiConfiguration(EntityRequest req, EntityServiceConfig config) {
        // The request and config are not consulted; every caller gets the program-wide
        // configuration.
        return getApiConfigurationByProgram();
    }

    @Override
    public ApiConfiguration getApiConfiguration(String apiKey) {
        return getApiConfigurationByProgram();
    }

    public ApiConfiguration getApiConfigurationByProgram(){
        // May be null while no program is known; HashMap accepts a null key and then matches only
        // an entry whose API key was itself null.
        String apiKey = getOnboardApiKey();

        ApiConfiguration apiConfiguration = getApiConfigurationByKey(apiKey);        
        if(apiConfiguration == null){
        	apiConfiguration = getApiConfigurationByKey(DEFAULT_ONBOARD);        
        }
        return apiConfiguration;
    }
    
    private ApiConfiguration getApiConfigurationByKey(String apiKey){
        return apiConfigCache.get(apiKey);
    }

    /**
     * Cached after the first non-null result; while the service or its program is absent, each
     * call retries.
     */
    private static String onboardApiKey;
    private static String getOnboardApiKey() {
        if (onboardApiKey == null && ServiceFactory.getIndexMetaInfoService() != null) {
            String program = ServiceFactory.getIndexMetaInfoService().getProgram();
            if (program != null) {
                // For example a program of " Xyz " gives the key "onboard.xyz".
                onboardApiKey = ONBOARD + "." + program.toLowerCase().trim();
            }
        }
        return onboardApiKey;
    }
}
