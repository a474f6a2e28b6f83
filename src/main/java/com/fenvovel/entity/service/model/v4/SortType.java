/*
 * Two lower-case constants, best_match and distance, which Gson serializes under those exact
 * names.
 */
package com.fenvovel.entity.service.model.v4;

public enum SortType {
    best_match, distance
}
