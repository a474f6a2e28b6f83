package com.fenvovel.onboard.index.knowledge.geodic.preferred;

/**
 * The type of entity in preferred entity list
 *
 */
public enum PreferredEntityType
{
    /**
     * These are the kinds of preferred entity; a PreferredEntity holds one in entityType.
     */
    PLACE, STREET, CITY
}
