/*
 * Removes onebox results whose country conflicts with the request's country filter. With ALLOW
 * only listed countries stay, and with any other filter type listed countries are dropped.
 * isSkipped bypasses the command when no usable filter is present. doExecute edits the response's
 * result list in place, so that list must be mutable.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.onboard.commons.request.filter.CountryFilter;
import com.fenvovel.onboard.commons.request.filter.FilterType;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Country filter.
 */
public class CountryFiltering extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse> {
    @Override
    protected boolean isSkipped(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper, ResponseWrapper<OneboxResponse> responseWrapper) {
        CountryFilter countryFilter = requestWrapper.getRequest().getCountryFilter();
        // Country filter is optional, Null means "All countries".
        if (countryFilter == null || countryFilter.getFilterType() == null ||
                CollectionUtils.isEmpty(countryFilter.getFilterItems())) {
            return true;
        }

        return false;
    }

    @Override
    protected void doExecute(RequestWrapper<OneboxRequest> requestWrapper, ContextWrapper<OneboxContext> contextWrapper, ResponseWrapper<OneboxResponse> responseWrapper) throws SearchFlowException {
        List<OneboxResult> results = responseWrapper.getResponse().getOneboxResults();
        if (CollectionUtils.isEmpty(results)) {
            return;
        }

        Set<ACCountry> countries = getCountriesInFilter(requestWrapper.getRequest().getCountryFilter());
        // If no filter item parses to a country, nothing is removed, even for an ALLOW filter.
        if (CollectionUtils.isEmpty(countries)) {
            return;
        }

        // Walking from the end means a removal never shifts an element that has not been checked
        // yet.
        for (int index = results.size() - 1; index >= 0; index--) {
            OneboxResult result = results.get(index);
            if (isFilteredOut(result, countries, requestWrapper.getRequest().getCountryFilter().getFilterType())) {
                results.remove(index);
            }
        }
    }

    private boolean isFilteredOut(OneboxResult result, Set<ACCountry> countries, FilterType filterType) {
        ACCountry country = getCountry(result);
        // Results whose country cannot be found or parsed are kept.
        if(country == null){
            return false;
        }
        // Example: with filter ALLOW {US}, a result in CA gives true and is removed, while with
        // another filter type the same CA result is kept.
        if (filterType == FilterType.ALLOW) {
            return !countries.contains(country);
        } else {
            return countries.contains(country);
        }
    }

    private ACCountry getCountry(OneboxResult result) {
        ACCountry country = null;
        // A POI's country is a string that needs parsing; otherwise the country is read from the
        // geocoded address.
        if (result.getPoi() != null) {
            country = ACCountry.parse(result.getPoi().getCountry());
        } else {
            country = result.getAddress().getAddress().getCountry();
        }

        return country;
    }

    private Set<ACCountry> getCountriesInFilter(CountryFilter countryFilter) {
        Set<ACCountry> countries = new HashSet<>();
        if (CollectionUtils.isEmpty(countryFilter.getFilterItems())) {
            return countries;
        }
        for (String item : countryFilter.getFilterItems()) {
            ACCountry country = ACCountry.parse(item);
            // Items that do not parse are dropped quietly, and the set removes duplicates.
            if (country != null) {
                countries.add(country);
            }
        }

        return countries;
    }

}
