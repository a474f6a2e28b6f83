package com.fenvovel.search.policy;

/**
 * This factory is designed to create instance and used as a singleton.
 */
public class PolicyEngineFactory {

    /**
     * define singleton instance.
     */
    private static PolicyEngineFactory instance = new PolicyEngineFactory();

    /**
     * define the default policy engine
     */
    private PolicyEngine policyEngine = new DefaultPolicyEngine();

    /**
     * get policy engine
     * @return policyEngine
     */
    public PolicyEngine getPolicyEngine() {
        // Every call returns the same engine. It is created, and the policy file is read, when
        // this class is first initialized.
        return this.policyEngine;
    }

    /**
     * singleton
     * @return instance
     */
    public static PolicyEngineFactory getInstance() {
        return instance;
    }

}
