/*
 * Supplies the country codes near a latitude and longitude.
 */
package com.fenvovel.query.knowledge.address;

import java.util.Set;

public interface TnGeoAreaFetcher {
    Set<String> getCountries(double lat, double lon);
}
