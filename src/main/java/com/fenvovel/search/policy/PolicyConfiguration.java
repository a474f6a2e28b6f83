package com.fenvovel.search.policy;

import com.fenvovel.search.policy.datatypes.Policy;
import com.google.gson.annotations.SerializedName;
import java.util.List;
import java.util.Map;

/**
 * The policies file: the policies and, per policy name, the api keys it applies to.
 */
public class PolicyConfiguration {
    private List<Policy> policies;

    @SerializedName("policy_api_keys")
    private Map<String, List<String>> policyApiKeys;

    public List<Policy> getPolicies() {
        return policies;
    }

    public void setPolicies(List<Policy> policies) {
        this.policies = policies;
    }

    public Map<String, List<String>> getPolicyApiKeys() {
        return policyApiKeys;
    }

    public void setPolicyApiKeys(Map<String, List<String>> policyApiKeys) {
        this.policyApiKeys = policyApiKeys;
    }
}
