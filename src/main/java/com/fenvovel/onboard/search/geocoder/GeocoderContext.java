/*
 * Empty per-request context type for the geocoder search flow.
 */
package com.fenvovel.onboard.search.geocoder;

public class GeocoderContext {

}
