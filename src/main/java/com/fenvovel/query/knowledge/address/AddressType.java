/*
 * Enumerates address component kinds; isAdmin marks every kind except PREPOSITION and UNKNOWN as
 * administrative.
 */
package com.fenvovel.query.knowledge.address;

public enum  AddressType {
    CITY, STATE, COUNTY, POSTALCODE, COUNTRY, PREPOSITION, LOCALITY, NEIGHBOURHOOD, LOCALITY_CITY, UNKNOWN;

    /**
     * A null argument throws NullPointerException at the switch; POSTALCODE counts as admin.
     */
    public static boolean isAdmin(AddressType addressType) {
        switch (addressType) {
            case CITY:
            case STATE:
            case COUNTY:
            case POSTALCODE:
            case COUNTRY:
            case LOCALITY:
            case NEIGHBOURHOOD:
            case LOCALITY_CITY:
                return true;
            default:
                return false;
        }
    }

}
