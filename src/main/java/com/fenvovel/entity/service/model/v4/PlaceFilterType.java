/*
 * Two constants, INCLUDE and EXCLUDE, giving the type of the place_filter_type field in
 * PlaceFilter.
 */
package com.fenvovel.entity.service.model.v4;

public enum PlaceFilterType {
    INCLUDE, EXCLUDE
}
