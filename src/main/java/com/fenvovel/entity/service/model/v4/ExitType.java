/*
 * Lists exit kinds; rest_area is the only constant, and Gson maps it by its name.
 */
package com.fenvovel.entity.service.model.v4;

public enum ExitType {
    rest_area
}
