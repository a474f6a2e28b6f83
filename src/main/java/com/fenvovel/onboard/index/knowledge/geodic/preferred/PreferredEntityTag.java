package com.fenvovel.onboard.index.knowledge.geodic.preferred;

/**
 * All column name except type fetched from preferred entity list
 *
 */
public enum PreferredEntityTag
{
    /**
     * The entity type is not a constant here; it is held in PreferredEntityType.
     */
    NAME, STREET, CITY, LOCALITY, COUNTY, STATE, ZIP, GEOHASH, UNKNOWN
}
