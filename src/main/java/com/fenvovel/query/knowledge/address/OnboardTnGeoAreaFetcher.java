/*
 * Looks up the countries near a coordinate with the admin searcher and returns their ISO
 * two-letter names in upper case.
 */
package com.fenvovel.query.knowledge.address;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.onboard.search.searchers.SearcherFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class OnboardTnGeoAreaFetcher implements TnGeoAreaFetcher {
    @Override
    public Set<String> getCountries(double lat, double lon) {
        Set<String> countries = new HashSet<>();
        Collection<ACCountry> acCountries =
                SearcherFactory.getAdminSearcher().getNearByCountries(new GeoCode(lat, lon));
        // A null result from the searcher gives an empty set, so callers never receive null.
        if (acCountries != null) {
            for (ACCountry country : acCountries) {
                countries.add(country.getIso2Name().toUpperCase());
            }
        }

        return countries;
    }
}
