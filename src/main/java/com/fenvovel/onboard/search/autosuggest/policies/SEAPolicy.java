package com.fenvovel.onboard.search.autosuggest.policies;

/**
 * SEA : Southeast Asia
 */
public class SEAPolicy extends GenericPolicy
{
    //Do nothing here, all the policies use parent's
}
