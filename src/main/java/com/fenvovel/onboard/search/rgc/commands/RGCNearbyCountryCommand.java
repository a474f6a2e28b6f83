/*
 * Determines which countries around the request point the search may consider and stores them in
 * the context twice. The first list holds all nearby countries. The second keeps only those that
 * have RGC admin boundary levels, and later query building uses that second list. The request's
 * country filter applies only when it has a type and at least one item. ALLOW replaces the
 * geographic lookup entirely with the listed countries. DISALLOW removes the listed countries from
 * the countries found near the point. Without an active filter, the geographic lookup is used as
 * is.
 */
package com.fenvovel.onboard.search.rgc.commands;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.entity.service.model.common.policy.CountryFilter;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.onboard.search.metainfo.GeocodingMetaInfoService;
import com.fenvovel.onboard.search.rgc.datatype.RGCContext;
import com.fenvovel.onboard.search.rgc.datatype.RGCRequest;
import com.fenvovel.onboard.search.rgc.datatype.RGCResponse;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class RGCNearbyCountryCommand extends SearchFlowCommand<RGCRequest, RGCContext, RGCResponse> {
    @Override
    protected void doExecute(RequestWrapper<RGCRequest> requestWrapper, ContextWrapper<RGCContext> contextWrapper,
                             ResponseWrapper<RGCResponse> responseWrapper) throws SearchFlowException {
        CountryFilter countryFilter = requestWrapper.getRequest().getCountryFilter();

        //if countryFilter available,
        //filter nearby countries based on country filter
        if (null != countryFilter && null != countryFilter.getFilterType() &&
            CollectionUtils.isNotEmpty(countryFilter.getFilterItems())) {
            // Each filter item is parsed from its id string into a country value so it can be
            // compared with the searcher's country objects.
            List<ACCountry> filterCountries = new ArrayList<ACCountry>();
            for (String countryID : countryFilter.getFilterItems()) {
                filterCountries.add(KnowledgeUtil.getInstance().parseACCountry(countryID));
            }

            switch (countryFilter.getFilterType()) {
                //if allow countries filter, use filter countries for nearby countries
                case ALLOW:
                    // No geographic lookup happens here: the allowed countries are used even if
                    // none is near the point.
                    contextWrapper.getContext().setNearbyCountries(filterCountries);
                    contextWrapper.getContext()
                                  .setNearbyCountriesWithAdminBoundary(filterCountriesWithNoAdminBoundaryInfo(filterCountries));
                    break;
                //if disallow countries filter, remove filter countries from nearby countries
                case DISALLOW:
                    Collection<ACCountry>
                            nearByCountries =
                            SearcherFactory.getAdminSearcher()
                                           .getNearByCountries(new GeoCode(requestWrapper.getRequest().getSearchLat(),
                                                                           requestWrapper.getRequest().getSearchLon()));
                    // CollectionUtils.removeAll returns a new collection holding the elements not
                    // found, by equals, in the filter list. For example, nearby {A, B, C} with
                    // disallowed {B} gives {A, C}.
                    nearByCountries = CollectionUtils.removeAll(nearByCountries, filterCountries);
                    contextWrapper.getContext().setNearbyCountries(nearByCountries);
                    contextWrapper.getContext()
                                  .setNearbyCountriesWithAdminBoundary(filterCountriesWithNoAdminBoundaryInfo(nearByCountries));
                    break;
                // Any other filter type leaves both context lists unset by this command.
                default:
                    break;
            }
        } else {
            Collection<ACCountry>
                    nearByCountries =
                    SearcherFactory.getAdminSearcher().getNearByCountries(new GeoCode(requestWrapper.getRequest().getSearchLat(),
                                                                                      requestWrapper.getRequest().getSearchLon()));
            contextWrapper.getContext().setNearbyCountries(nearByCountries);
            contextWrapper.getContext()
                          .setNearbyCountriesWithAdminBoundary(filterCountriesWithNoAdminBoundaryInfo(nearByCountries));
        }
    }

    /**
     * filter countries with no admin boundary info
     */
    private Collection<ACCountry> filterCountriesWithNoAdminBoundaryInfo(Collection<ACCountry> nearByCountries) {
        // A null or empty input is returned as is, so the context can receive null here.
        if (CollectionUtils.isEmpty(nearByCountries)) {
            return nearByCountries;
        }
        //filter out countries that have no admin level info
        List<ACCountry> countriesWithAdminBoundary = new ArrayList<>();
        for (ACCountry country : nearByCountries) {
            // A country is kept only if the metadata service reports a non-empty list of RGC admin
            // boundary levels for it.
            if (CollectionUtils.isNotEmpty(GeocodingMetaInfoService.getRgcAdminBoundaryLevels(country))) {
                countriesWithAdminBoundary.add(country);
            }
        }
        return countriesWithAdminBoundary;
    }
}
