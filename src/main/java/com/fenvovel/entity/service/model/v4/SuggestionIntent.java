/*
 * Five lower-case constants: place, address, street, city and intersection.
 */
package com.fenvovel.entity.service.model.v4;

public enum SuggestionIntent {
    place, address, street, city, intersection
}
