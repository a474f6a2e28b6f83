/*
 * Lists three kinds of entity in lowercase, so name() is lowercase too; for example, place.name()
 * is "place".
 */
package com.fenvovel.entity.service.model.v4;

public enum EntityType {
    address, place, event
}
