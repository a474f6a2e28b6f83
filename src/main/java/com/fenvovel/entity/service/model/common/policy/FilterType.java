package com.fenvovel.entity.service.model.common.policy;

/**
 * Composite types of country filter.
 */

public enum FilterType {

    /**
     * Filters compare these with ==, and a null type makes AreaFilter.isNotEmpty return false.
     */
    ALLOW, DISALLOW;

}
