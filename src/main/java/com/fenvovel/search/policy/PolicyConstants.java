package com.fenvovel.search.policy;

/**
 * Holds string constants used in policy handling.
 */
public class PolicyConstants {
    /**
     * all the available results.
     */
    public static final String ALL = "ALL";

}
