/*
 * Contract for a search response that can expose its debug data as an untyped object.
 */
package com.fenvovel.onboard.commons.response;

public interface SearchResponse {

    Object getDebugResponse();
}
