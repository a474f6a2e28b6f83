/*
 * Fixed set of intent kinds; the declaration order sets each constant's ordinal.
 */
package com.fenvovel.onboard.commons.datatypes;

/**
 * intent values.
 */
public enum Intent {
    ADDRESS, STREET, INTERSECTION, PLACE, ADDRESS_PLACE, ADMIN, CITY, ONEBOX_AROUND, ONEBOX_ADDRESS, ONEBOX_PLACE, DOORRANGE, LOWERLEVEL, VOICE_CITY_STATE, WS_DEFAULT, STREET_DETECT
}
