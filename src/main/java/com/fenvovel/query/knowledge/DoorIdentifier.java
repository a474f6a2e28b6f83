/*
 * Per-country predicates that decide whether a token is a door range or a door number.
 */
package com.fenvovel.query.knowledge;

public interface DoorIdentifier
{
    boolean isDoorRange(String country, String token);

    boolean isDoorNumber(String country, String token);
}
