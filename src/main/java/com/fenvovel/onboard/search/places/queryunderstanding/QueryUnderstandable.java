/*
 * Declares a generic contract that turns a place search request and its context into a map of
 * results keyed by string.
 */
package com.fenvovel.onboard.search.places.queryunderstanding;

import com.fenvovel.onboard.search.places.PlaceSearchContext;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;

import java.util.Map;

/**
 * Description: query understanding interface
 */
public interface QueryUnderstandable<T> {
    Map<String, T> understandQuery(PlaceSearchRequest placeSearchRequest, PlaceSearchContext placeSearchContext);
}
