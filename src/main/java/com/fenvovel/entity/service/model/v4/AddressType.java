/*
 * Nine address kinds, country through zipcode; gson matches each one by its exact name, underscore
 * included.
 */
package com.fenvovel.entity.service.model.v4;

public enum AddressType {
    country, state, county, city, locality, street, cross_street, door, zipcode
}
