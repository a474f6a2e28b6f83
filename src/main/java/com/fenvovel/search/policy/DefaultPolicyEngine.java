/*
 * Serves Policy objects loaded from a JSON resource on the classpath. It looks them up either by
 * policy id or by an API key that maps to a policy id. Both maps come from PolicyResourceLoader
 * when the engine is constructed.
 */
package com.fenvovel.search.policy;

import com.fenvovel.search.policy.datatypes.Policy;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class DefaultPolicyEngine implements PolicyEngine {
    public static final String POLICES_FILE = "search_resources/polices.json";
    private Map<String, Policy> polices = new HashMap<>();
    private Map<String, String> apiKey2PolicyIdMap = new HashMap<>();

    public DefaultPolicyEngine() {
        initialize();
    }

    /**
     * Replaces both maps with the loader's own maps, so a second call reloads rather than merges;
     * the loader closes the reader.
     */
    public void initialize() {
        ClassLoader classLoader = DefaultPolicyEngine.class.getClassLoader();
        InputStream ins = classLoader.getResourceAsStream(POLICES_FILE);

        BufferedReader in = new BufferedReader(new InputStreamReader(ins));

        PolicyResourceLoader loader = new PolicyResourceLoader(in);

        polices = loader.getPolices();
        apiKey2PolicyIdMap = loader.getApiKey2PolicyIdMap();
    }


    @Override
    public Policy getPolicy(String policyId) {
        return polices.get(policyId);
    }

    @Override
    public Policy getPolicyByApiKey(String apiKey) {
        // An unmapped key yields a null id and, normally, a null policy.
        String policyId = getPolicyId(apiKey);
        return getPolicy(policyId);
    }

    @Override
    public String getPolicyId(String apiKey) {
        return apiKey2PolicyIdMap.get(apiKey);
    }
}
