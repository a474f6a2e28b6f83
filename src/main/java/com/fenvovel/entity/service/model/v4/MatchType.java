/*
 * Three constants, which Gson writes by their lower-case names as shown.
 */
package com.fenvovel.entity.service.model.v4;

public enum MatchType {
    fuzzy, partial, exact
}
