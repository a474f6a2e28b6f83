/*
 * Holds root path prefixes for onboard search and misc resources.
 */
package com.fenvovel.address.common.datatype;

public final class CommonConstant{
    // onboard related
    public static final String ONBOARD_SEARCH_RESOURCE_ROOT_PATH = "search/";
    public static final String ONBOARD_MISC_RESOURCE_ROOT_PATH = "misc/";
    
}
