/*
 * Four location type constants with no fields or behaviour; declaration order fixes their
 * ordinals.
 */
package com.fenvovel.onboard.commons.datatypes;

public enum GoogleGeocodingLocationType {
    ROOFTOP,
    RANGE_INTERPOLATED,
    GEOMETRIC_CENTER,
    APPROXIMATE
}
