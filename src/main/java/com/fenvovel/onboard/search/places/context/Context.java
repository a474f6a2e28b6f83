package com.fenvovel.onboard.search.places.context;

/**
 * Base type for search context keys.
 */
public abstract class Context {


}
