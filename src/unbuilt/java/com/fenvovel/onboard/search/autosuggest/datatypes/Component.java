/*
 * Lists the two components under which suggestion candidates are kept.
 */
package com.fenvovel.onboard.search.autosuggest.datatypes;

/**
 * 
 * Component Types
 * 
 * 
 */
public enum Component
{
    PLACES, GEOCODER;
}
