package com.fenvovel.onboard.search.autosuggest.policies;

/**
 * Default policy, used for regions without a specific policy; keeps the behaviour of
 * AbstractPolicy.
 * 
 * @see AbstractPolicy
 */
public class GenericPolicy extends AbstractPolicy {

}
