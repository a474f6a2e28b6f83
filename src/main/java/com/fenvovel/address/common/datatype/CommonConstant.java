package com.fenvovel.address.common.datatype;

/**
 * Root prefixes for onboard resource paths. Each ends with "/" so a relative path can be appended
 * directly.
 */
public final class CommonConstant {
    /**
     * onboard search resource root path, the resource path starts with this fixed path.
     */
    public final static String ONBOARD_SEARCH_RESOURCE_ROOT_PATH = "search/";
    
    /**
     * onboard other resource root path, the resource path starts with this fixed path.
     */
    public final static String ONBOARD_MISC_RESOURCE_ROOT_PATH = "misc/";
    /**
     * onboard misc resource pattern root path, the resource path starts with this fixed path.
     */
    public final static String ONBOARD_MISC_RESOURCE_PATTERN = "misc/patterns/";
}
