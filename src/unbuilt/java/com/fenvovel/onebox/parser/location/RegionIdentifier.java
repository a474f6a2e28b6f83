/*
 * Maps the country strings that the knowledge factory's geo area fetcher returns for a latitude
 * and longitude to ACCountry values, giving an empty set when the fetcher returns null.
 */
package com.fenvovel.onebox.parser.location;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class RegionIdentifier {

    public static Collection<ACCountry> getCountries(final QueryKnowledgeFactory qkf, final double lat, final double lon) {
        final Set<String> countryStrs =  qkf.getTnGeoAreaFetcher().getCountries(lat, lon);
        final Set<ACCountry> result = new HashSet<ACCountry>();
        if (countryStrs != null) {
            for (String strCountry: countryStrs) {
                // Equal parsed values collapse into a single set entry.
                ACCountry country = ACCountry.parse(strCountry);
                result.add(country);
            }
        }
        return result;

    }

}
