/*
 * Declares a class with no fields or methods, so it holds no configuration.
 */
package com.fenvovel.onboard.search.places.config;

public class PlaceTimeContextConfig {
}
