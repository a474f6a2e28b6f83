/*
 * Collects the candidate countries for a request by merging two sources: the country already in
 * the request's location context, and the countries whose geo areas contain the given coordinates.
 * The result is a HashSet, so a country found both ways appears once and the order is unspecified.
 */
package com.fenvovel.onebox.parser.location;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.query.knowledge.QueryKnowledgeFactory;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class RegionIdentifier {

    /**
     * Static-only holder; constructing it, even by reflection, throws.
     */
    private RegionIdentifier() {
        throw new IllegalStateException("Utility class");
    }

    public static Collection<ACCountry> getCountries(
            RequestWrapper<? extends ServiceRequest> requestWrapper,
            QueryKnowledgeFactory queryKnowledgeFactory, double latitude,
            double longitude) {
        Set<ACCountry> countries = new HashSet<>();
        if (requestWrapper != null && requestWrapper.getRequest() != null
                && requestWrapper.getRequest().getLocationContext() != null) {
            ACCountry country = requestWrapper.getRequest().getLocationContext()
                    .getAcCountry();
            if (country != null) {
                countries.add(country);
            }
        }
        // queryKnowledgeFactory is dereferenced without a null check, unlike the request. A null
        // code set adds nothing.
        Set<String> countryCodes = queryKnowledgeFactory.getTnGeoAreaFetcher()
                .getCountries(latitude, longitude);
        if (countryCodes != null) {
            for (String code : countryCodes) {
                countries.add(KnowledgeUtil.getInstance().parseACCountry(code));
            }
        }
        return countries;
    }
}
