package com.fenvovel.address.common.datatype;

/**
 * The type of address api that user use.
 */
public enum APIType
{
    // Address.Search
    AXIS2,
    // /address
    REST,
    /**
     * Any API that is neither AXIS2 nor REST.
     */
    UNKNOWN;
}
