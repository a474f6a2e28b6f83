/*
 * Fills the parser context with the candidate countries for the request's location. doExecute
 * gathers the location context's country plus the countries near the request's lat/lon, and it
 * interrupts the flow with code INVALID_LOC when that set is empty. Otherwise it either stores the
 * set as is or narrows it through the request's country filter (allow or deny). Alongside the
 * countries it sets a flag telling whether filtering left none.
 */
package com.fenvovel.onebox.parser.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.entity.service.model.common.policy.CountryFilter;
import com.fenvovel.entity.service.model.common.policy.FilterType;
import com.fenvovel.onboard.commons.request.LocationContext;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowInterruptException;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.ParserResponse;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * This command is used to init the location countries according to location
 * information in <code>LocationContext</code> and request.
 * <p>
 * If there is no country at the current location, this step throws an
 * exception, because all the subsequent steps are based on the location
 * countries.
 */
public class InitLocationCountryCommand extends AbstractParserCommand {

    @Override
    protected void doExecute(RequestWrapper<ParserRequest> request, ContextWrapper<ParserContext> context,
            ResponseWrapper<ParserResponse> response) throws SearchFlowException {
        ParserRequest parserRequest = request.getRequest();
        Collection<ACCountry> locationCountries = getNearbyCountries(parserRequest.getLocationContext(),
                parserRequest.getLat(), parserRequest.getLon());
        // The interrupt message carries the query and the coordinates, and an empty country set is
        // never stored in the context.
        if (locationCountries.isEmpty()) {
            throw new SearchFlowInterruptException(
                    "invalid location:" + parserRequest.getQuery() + "@" + parserRequest.getLat() + ","
                            + parserRequest.getLon(),
                    "INVALID_LOC");
        }

        // A missing filter, a missing filter type or an empty item list all count as no filter.
        if (parserRequest.getCountryFilter() == null || parserRequest.getCountryFilter().getFilterType() == null
                || CollectionUtils.isEmpty(parserRequest.getCountryFilter().getFilterItems())) {
            // no filter defined, all current countries are kept.
            context.getContext().setAllCountriesFilteredOut(CollectionUtils.isEmpty(locationCountries));
            // An empty location set has already thrown above, so the flag set just before is false
            // on this branch.
            context.getContext().setCountries(locationCountries);
            return;
        }
        // merge the current countries with the filter countries
        Collection<ACCountry> filterLocationCountryList = mergeCoutries(locationCountries,
                getCountriesInFilter(parserRequest.getCountryFilter()), parserRequest.getCountryFilter().getFilterType());
        // The flag is true when filtering removed every location country, for example with an
        // allow list that names no nearby country or whose items all fail to parse.
        context.getContext().setAllCountriesFilteredOut(CollectionUtils.isEmpty(filterLocationCountryList));
        context.getContext().setCountries(filterLocationCountryList);
    }

    /**
     * Retrieves countries according data in <code>LocationContext</code> and
     * lat lon in request.
     */
    private Collection<ACCountry> getNearbyCountries(LocationContext locationContext, double lat, double lon) {
        // A set is used, so a context country that is also among the nearby countries appears
        // once; a null location context, a null context country or a null nearby result simply
        // adds nothing.
        Set<ACCountry> countries = new HashSet<>();
        // first add the country in context.
        if (locationContext != null) {
            ACCountry currentCountry = locationContext.getAcCountry();
            if (currentCountry != null) {
                countries.add(currentCountry);
            }
        }
        // add countries near the request location
        Collection<ACCountry> nearbyCountries = SearcherFactory.getAdminSearcher()
                .getNearByCountries(new GeoCode(lat, lon));
        if (nearbyCountries != null) {
            countries.addAll(nearbyCountries);
        }
        return countries;
    }

    /**
     * With ALLOW the result is the filter countries that are also location countries; any other
     * filter type removes the filter countries from the location countries. For location {A, B}
     * and filter {B, C}, ALLOW gives {B} and any other type gives {A}.
     */
    private Collection<ACCountry> mergeCoutries(Collection<ACCountry> locationCountries,
            List<ACCountry> filterCountries, FilterType filterType) {
        Set<ACCountry> filteredCountries = new HashSet<ACCountry>();
        if (filterType == FilterType.ALLOW) {
            Set<ACCountry> locationCountrySet = new HashSet<ACCountry>(locationCountries);
            for (ACCountry country : filterCountries) {
                if (locationCountrySet.contains(country)) {
                    filteredCountries.add(country);
                }
            }
        } else {
            // deny: locationCountries - filterItem
            filteredCountries.addAll(locationCountries);
            for (ACCountry country : filterCountries) {
                filteredCountries.remove(country);
            }
        }
        return filteredCountries;
    }

    /**
     * Filter items that KnowledgeUtil cannot parse into a country are dropped, so they neither
     * allow nor deny anything.
     */
    private List<ACCountry> getCountriesInFilter(CountryFilter countryFilter) {
        List<ACCountry> countries = new ArrayList<>();
        if (CollectionUtils.isEmpty(countryFilter.getFilterItems())) {
            return countries;
        }
        for (String country : countryFilter.getFilterItems()) {
            ACCountry acCountry = KnowledgeUtil.getInstance().parseACCountry(country);
            if (acCountry != null) {
                countries.add(acCountry);
            }
        }
        return countries;
    }
}
