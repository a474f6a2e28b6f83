/*
 * Two constants, AND and OR, used as the type of the operator field in PlaceFilter.
 */
package com.fenvovel.entity.service.model.v4;

public enum PlaceFilterOperator {
    AND, OR
}
