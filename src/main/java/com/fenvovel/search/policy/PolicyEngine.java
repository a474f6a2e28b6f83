package com.fenvovel.search.policy;

import com.fenvovel.search.policy.datatypes.Policy;

/**
 * Resolves a policy either directly by id or through the id that an API key maps to.
 */
public interface PolicyEngine {

    /**
     * get policy id by apiKey.
     * @param apiKey
     * @return policy id
     */
    String getPolicyId(String apiKey);

    Policy getPolicy(String policyId);

    Policy getPolicyByApiKey(String apiKey);
}
