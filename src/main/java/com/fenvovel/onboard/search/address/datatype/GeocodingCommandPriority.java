/*
 * Ranks match quality from EXACT at 0 up to GRAM_FUZZY at 5, with UNKNOWN at 10. toString yields
 * the number, not the constant name.
 */
package com.fenvovel.onboard.search.address.datatype;

/**
 * GeocodingCommandPriority indicates the match quality.
 */
public enum GeocodingCommandPriority {
    EXACT(0),

    BODY_EXACT(1),

    PART_EXACT(2),

    PREFIX(3),

    FUZZY(4),
    
    GRAM_FUZZY(5),

    UNKNOWN(10);

    private int priority;

    GeocodingCommandPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public String toString() {
        return String.valueOf(priority);
    }

    public int getPriority() {
        return priority;
    }
}
