/*
 * Loads policies once, at construction, by parsing a JSON reader with Gson into a
 * PolicyConfiguration. Two lookup tables result: policies keyed by policy id, and the
 * policyApiKeys section inverted so that each API key maps to the id of the policy listing it. The
 * reader is closed afterwards, and parse failures are printed rather than thrown, so a bad
 * document leaves the maps empty or partly filled.
 */
package com.fenvovel.search.policy;

import com.google.gson.Gson;
import com.fenvovel.search.policy.datatypes.Policy;

import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PolicyResourceLoader {

    private Map<String, Policy> polices = new HashMap();
    /**
     * When one key is listed under two policies, the id put last wins, and HashMap iteration order
     * decides which that is.
     */
    private Map<String, String> apiKey2PolicyIdMap = new HashMap();

    public PolicyResourceLoader(Reader policesJSONReader) {
        this.load(policesJSONReader);
    }

    private void load(Reader policesJSONReader) {
        try {

            Gson gson = new Gson();

            PolicyConfiguration policyConfiguration = gson.fromJson(policesJSONReader,
                    PolicyConfiguration.class);

            if (policyConfiguration != null) {
                List<Policy> policyList = policyConfiguration.getPolicies();
                if (policyList != null) {
                    // A later policy with the same id replaces the earlier one.
                    for (Policy policy : policyList)
                        polices.put(policy.getPolicyId(), policy);
                }

                Map<String, List<String>> policyApiKeys = policyConfiguration.getPolicyApiKeys();
                if (policyApiKeys != null) {
                    Iterator<String> policyIdIter = policyApiKeys.keySet().iterator();
                    String policyId;
                    List<String> apiKeys;
                    while (policyIdIter.hasNext()) {
                        policyId = policyIdIter.next();
                        apiKeys = policyApiKeys.get(policyId);
                        for (String apiKey : apiKeys)
                            apiKey2PolicyIdMap.put(apiKey, policyId);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a null key list for a policy id, stops loading at that point;
            // entries already put stay in the maps.
            e.printStackTrace();
        } finally {
            if (policesJSONReader != null) {
                try {
                    // Runs even when parsing failed; errors from close are ignored.
                    policesJSONReader.close();
                } catch (Exception e) {
                }
            }

        }

    }

    /**
     * Returns the field itself, so changes made by callers show in every later lookup.
     */
    public Map<String, Policy> getPolices() {
        return polices;
    }

    public Map<String, String> getApiKey2PolicyIdMap() {
        return apiKey2PolicyIdMap;
    }
}
