/*
 * Wraps a search query in Lucene filters for vendor codes and countries, but only for cloud-mode
 * requests; other modes get the query back unchanged. Vendor-code filters are built once per
 * distinct list of data sources and kept in a static synchronized map shared across requests. They
 * are wrapped in CachingWrapperFilter so that matching document sets can be reused. Country
 * filters are rebuilt on each call and are either required or excluded, depending on the filter
 * type.
 */
package com.fenvovel.onboard.search.places.commons;

import com.fenvovel.onboard.commons.datatypes.PlaceDataSource;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.commons.request.filter.FilterType;
import com.fenvovel.search.commons.types.SearchMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.queries.BooleanFilter;
import org.apache.lucene.queries.TermsFilter;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.BytesRef;

public class PlaceSearchQueryHelper {
    /**
     * Keyed by the request's list, so lookup uses List equality: the same sources in a different
     * order form a separate entry.
     */
    private static Map<List<PlaceDataSource>, CachingWrapperFilter> vendorCodeFilterCache
            = Collections.synchronizedMap(new HashMap<List<PlaceDataSource>, CachingWrapperFilter>());

    /*
     * add vendor code and country filters in cloud search mode
     */
    public static Query getFilterQuery(Query originQuery, ServiceRequest searchRequest) {
        if (searchRequest.getSearchMode() == SearchMode.Cloud) {
            BooleanFilter booleanFilter = new BooleanFilter();
            List<PlaceDataSource> vendorCodes = searchRequest.getPlaceDataSources();
            {
                if (vendorCodes != null && !vendorCodes.isEmpty()) {
                    // Builds and stores the filter on the first use of a source list; later
                    // requests with an equal list reuse the cached filter and its cached document
                    // sets.
                    CachingWrapperFilter vendorCodeFilter = vendorCodeFilterCache.get(vendorCodes);
                    if (vendorCodeFilter == null) {
                        vendorCodeFilter = new CachingWrapperFilter(getVendorCodeFilter(vendorCodes));
                        vendorCodeFilterCache.put(vendorCodes, vendorCodeFilter);
                    }
                    booleanFilter.add(vendorCodeFilter, BooleanClause.Occur.MUST);
                }
            }

            // All four checks must pass; a null filter, a null type or an empty item list adds no
            // country clause.
            if (searchRequest.getCountryFilter() != null && searchRequest.getCountryFilter().getFilterType() != null && searchRequest.getCountryFilter().getFilterItems() != null && searchRequest.getCountryFilter().getFilterItems().size() > 0) {
                // ALLOW requires the COUNTRY term to be one of the items, and DISALLOW below
                // excludes documents holding any of them; any other type adds nothing.
                if (searchRequest.getCountryFilter().getFilterType() == FilterType.ALLOW) {
                    List<BytesRef> countries = new ArrayList<BytesRef>();
                    for (String country : searchRequest.getCountryFilter().getFilterItems()) {
                        countries.add(new BytesRef(country));
                    }
                    booleanFilter.add(new TermsFilter("COUNTRY", countries), BooleanClause.Occur.MUST);
                } else if (searchRequest.getCountryFilter().getFilterType() == FilterType.DISALLOW) {
                    List<BytesRef> countries = new ArrayList<BytesRef>();
                    for (String country : searchRequest.getCountryFilter().getFilterItems()) {
                        countries.add(new BytesRef(country));
                    }
                    booleanFilter.add(new TermsFilter("COUNTRY", countries), BooleanClause.Occur.MUST_NOT);
                }
            }

            // Wraps the query only if at least one clause was added; with none, the original query
            // is returned as is.
            if (booleanFilter.clauses() != null && booleanFilter.clauses().size() > 0) {
                return new FilteredQuery(originQuery, booleanFilter);
            }
        }
        return originQuery;
    }

    /**
     * One term per data source name on VENDOR_CODE_INDEX; a document passes if it holds any of
     * them.
     */
    private static TermsFilter getVendorCodeFilter(List<PlaceDataSource> vendorCodes) {
        List<BytesRef> vcs = new ArrayList<>();
        for (PlaceDataSource vendorCode : vendorCodes) {
            vcs.add(new BytesRef(vendorCode.getDataSourceName()));
        }

        return new TermsFilter("VENDOR_CODE_INDEX", vcs);
    }

}
