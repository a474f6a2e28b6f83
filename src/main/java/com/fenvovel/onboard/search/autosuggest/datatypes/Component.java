/*
 * Enumerates three constants, PLACES, GEOCODER and HYBRID, with no behaviour.
 */
package com.fenvovel.onboard.search.autosuggest.datatypes;

public enum Component
{
    PLACES,GEOCODER,HYBRID
}
