/*
 * Post-search step that drops onebox results by country according to the request's country filter.
 * With an ALLOW filter only results in the listed countries stay; with any other filter type,
 * results in the listed countries are removed. Filter item strings and POI country strings are
 * parsed into ACCountry through KnowledgeUtil, while address results carry their country directly.
 */
package com.fenvovel.onboard.search.onebox;

import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.entity.service.model.common.policy.CountryFilter;
import com.fenvovel.entity.service.model.common.policy.FilterType;
import com.fenvovel.onboard.commons.searchprocess.ContextWrapper;
import com.fenvovel.onboard.commons.searchprocess.RequestWrapper;
import com.fenvovel.onboard.commons.searchprocess.ResponseWrapper;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowCommand;
import com.fenvovel.onboard.commons.searchprocess.SearchFlowException;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;

public class CountryFiltering extends SearchFlowCommand<OneboxRequest, OneboxContext, OneboxResponse> {
    @Override
    protected boolean isSkipped(RequestWrapper<OneboxRequest> request, ContextWrapper<OneboxContext> context,
            ResponseWrapper<OneboxResponse> response) {

        CountryFilter filter = request.getRequest().getCountryFilter();

        // Skipped unless the filter has both a type and at least one item.
        return filter == null || filter.getFilterType() == null || CollectionUtils.isEmpty(filter.getFilterItems());
    }

    @Override protected void doExecute(RequestWrapper<OneboxRequest> request, ContextWrapper<OneboxContext> context,
            ResponseWrapper<OneboxResponse> response) throws SearchFlowException {
        List<OneboxResult> results = response.getResponse().getOneboxResults();
        if (CollectionUtils.isEmpty(results)) {
            return;
        }

        Set<ACCountry> filterCountries = getCountriesInFilter(request.getRequest().getCountryFilter());
        // If no item parses to a known country, nothing is removed, even for an ALLOW filter.
        if (CollectionUtils.isEmpty(filterCountries)) {
            return;
        }

        // Walks backwards so that removing index i does not shift the results still to be checked.
        for (int i = results.size() - 1; i >= 0; --i) {

            if (isFilteredOut(results.get(i), filterCountries, request.getRequest().getCountryFilter().getFilterType())) {
                results.remove(i);
            }
        }

    }

    private boolean isFilteredOut(OneboxResult result, Set<ACCountry> filterCountries, FilterType type) {
        ACCountry resultCountry = getCountry(result);

        // Results whose country cannot be determined are always kept, whatever the filter type.
        if (resultCountry == null) {
            return false;
        } else if (type == FilterType.ALLOW) {
            return !filterCountries.contains(resultCountry);
        } else {
            return filterCountries.contains(resultCountry);
        }
    }

    private ACCountry getCountry(OneboxResult result) {
        ACCountry country = null;

        // A result without a POI is taken to be an address result, and its country is read from
        // the nested address.
        if (result.getPoi() != null) {
            country = KnowledgeUtil.getInstance().parseACCountry(result.getPoi().getCountry());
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

        // Items that parse to null are skipped rather than failing the whole filter.
        for (String item : countryFilter.getFilterItems()) {
            ACCountry country = KnowledgeUtil.getInstance().parseACCountry(item);
            if (country != null) {
                countries.add(country);
            }
        }

        return countries;
    }

}
