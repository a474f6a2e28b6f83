/*
 * Parses a JSON policy configuration with Gson and builds two lookups: policy id to Policy, and
 * API key to policy id. Loading runs once in the constructor. The getters then return the loader's
 * own maps rather than copies.
 */
package com.fenvovel.search.policy;

import com.google.gson.Gson;
import com.fenvovel.search.policy.datatypes.Policy;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolicyResourceLoader {
    private Map<String, Policy> polices = new HashMap<>();
    private Map<String, String> apiKey2PolicyIdMap = new HashMap<>();

    public PolicyResourceLoader(final Reader policesJSONReader) {
        load(policesJSONReader);
    }

    /**
     * Any exception is printed and swallowed, so entries added before it remain. The reader is
     * closed in every case, so the caller must not reuse it.
     */
    private void load(final Reader policesJSONReader) {
        try {
            PolicyConfiguration  policyConfiguration = fromJson(policesJSONReader, PolicyConfiguration.class);
            if (policyConfiguration != null) {
                List<Policy> policyList = policyConfiguration.getPolicies();

                if (policyList != null) {
                    for (Policy policy : policyList) {
                        // A repeated policy id keeps the last Policy in the list.
                        polices.put(policy.getPolicyId(), policy);
                    }
                }

                Map<String, List<String>> policyApiKeys = policyConfiguration.getPolicyApiKeys();

                if (policyApiKeys != null) {
                    for (String policyId : policyApiKeys.keySet()) {
                        List<String> apiKeyList = policyApiKeys.get(policyId);

                        for (String apiKey : apiKeyList) {
                            // An API key listed under two policies maps to whichever is visited
                            // last, and a general Map gives no defined keySet order.
                            apiKey2PolicyIdMap.put(apiKey, policyId);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (policesJSONReader != null) {
                    policesJSONReader.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * A null reader gives null, and Gson returns null for empty input; load treats both as nothing
     * to load.
     */
    private static <T> T fromJson(final Reader json, final Type result) {
        T ret = null;

        if (json != null) {
            Gson gson = new Gson();
            ret = gson.fromJson(json, result);
        }
        return ret;
    }

    public Map<String, Policy> getPolices() {
        return  polices;
    }

    public Map<String, String> getApiKey2PolicyIdMap() {
        return apiKey2PolicyIdMap;
    }

}
