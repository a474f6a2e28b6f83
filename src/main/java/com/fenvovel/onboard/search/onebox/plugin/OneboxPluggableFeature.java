package com.fenvovel.onboard.search.onebox.plugin;

/**
 * The list of features that pluggable.
 * 
 */
public enum OneboxPluggableFeature {

    // Following are all the plugins in onebox service:
    DEDUP_ONLINE
}
