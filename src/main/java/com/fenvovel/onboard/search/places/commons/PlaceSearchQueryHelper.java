/*
 * Builds Lucene filters that narrow place search results, and wraps a query with them.
 * getRequestFilter joins three MUST parts and one MUST_NOT part. The MUST parts are a place
 * quality filter (existence score and place rank, taken from the request and from service
 * settings), a data source filter and a country filter. The MUST_NOT part is the searcher's POI
 * exclude list. Built filters are wrapped in CachingWrapperFilter and stored in static caches
 * keyed by their inputs, so requests with equal inputs share one instance. Only clearCache empties
 * the five caches.
 */
package com.fenvovel.onboard.search.places.commons;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.entity.service.model.common.policy.CountryFilter;
import com.fenvovel.entity.service.model.common.policy.FilterType;
import com.fenvovel.entity.service.model.v4.PlaceFilter;
import com.fenvovel.entity.service.model.v4.PlaceFilterOperator;
import com.fenvovel.entity.service.model.v4.PlaceFilterType;
import com.fenvovel.onboard.commons.datatypes.PlaceDataSource;
import com.fenvovel.onboard.commons.request.ServiceRequest;
import com.fenvovel.onboard.search.places.PlaceSearchRequest;
import com.fenvovel.onboard.search.places.config.CategoryBasedPlaceFilter;
import com.fenvovel.onboard.search.places.config.PlaceFilterLocalSetting;
import com.fenvovel.onboard.search.places.config.PlaceFilterSetting;
import com.fenvovel.onboard.search.searchers.SchemaPlaceQueryBuilder;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onboard.search.searchers.ServiceFactory;
import com.fenvovel.query.knowledge.queryidentifier.QueryIdentifierHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.lucene.queries.BooleanFilter;
import org.apache.lucene.queries.TermsFilter;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.CachingWrapperFilter;
import org.apache.lucene.search.Filter;
import org.apache.lucene.search.FilteredQuery;
import org.apache.lucene.search.NumericRangeFilter;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryWrapperFilter;
import org.apache.lucene.util.BytesRef;

public class PlaceSearchQueryHelper {

    /**
     * Keyed by the caller's list object. A hit needs a key equal under equals and hashCode, so a
     * list must not change after it has been stored.
     */
    private static Map<List<PlaceDataSource>, Filter> vendorCodeFilterCache = Collections
            .synchronizedMap(new HashMap<List<PlaceDataSource>, Filter>());

    private static Map<CountryFilter, Filter> countryFilterCache = Collections
            .synchronizedMap(new HashMap<CountryFilter, Filter>());

    private static Map<List<String>, Filter> excludeDocFilterCache = Collections
            .synchronizedMap(new HashMap<List<String>, Filter>());

    /**
     * Unlike the other caches this one is bounded: with the library's default weight of one per
     * entry it holds about five settings and evicts the least recently used.
     */
    private static Map<PlaceFilterSetting, Filter> placeFilterFromSettingCache = new ConcurrentLinkedHashMap.Builder<PlaceFilterSetting, Filter>()
                                                .maximumWeightedCapacity(5).build();

    // used for search request, it's synchronized
    private static Map<PlaceFilter, Filter> placeFilterCache = Collections
            .synchronizedMap(new HashMap<PlaceFilter, Filter>());

    /**
     * The query is returned unchanged when no part of the request produced a clause, so an
     * unfiltered request costs no FilteredQuery wrapper.
     */
    public static Query getFilterQuery(Query query, ServiceRequest request) {
        BooleanFilter requestFilter = getRequestFilter(request);

        if (requestFilter.clauses() != null && requestFilter.clauses().size() > 0) {
            return new FilteredQuery(query, requestFilter);
        }

        return query;
    }

    public static BooleanFilter getRequestFilter(ServiceRequest request) {

        BooleanFilter booleanFilter = new BooleanFilter();

        Filter placeFilter = null;
        // When a place filter setting is configured, a detail request (one naming a POI id) uses
        // only its own place filter and skips the configured exclusions. Any other request merges
        // its place filter with the setting. If building the merged filter throws IOException,
        // placeFilter stays null and no place clause is added. Without a setting, only the
        // request's own filter applies.
        if (ServiceFactory.getSettingFactory() != null && ServiceFactory.getSettingFactory().getPlaceFilterSetting() != null) {
            if (isPlaceDetailRequest(request))
                placeFilter = getPlaceFilter(request.getPlaceFilter());
            else {
                try {
                    if (request != null)
                        placeFilter = getPlaceFilter(request.getPlaceFilter(), ServiceFactory.getSettingFactory()
                                .getPlaceFilterSetting());
                } catch (IOException e) {

                }

            }
        } else
            placeFilter = getPlaceFilter(request.getPlaceFilter());

        if (placeFilter != null)
            booleanFilter.add(placeFilter, Occur.MUST);

        Filter placeDataSourceFilter = getPlaceDataSourceFilter(request.getPlaceDataSources());
        if (placeDataSourceFilter != null)
            booleanFilter.add(placeDataSourceFilter, Occur.MUST);

        Filter countryFilter = getAreaFilter(request);
        if (countryFilter != null)
            booleanFilter.add(countryFilter, Occur.MUST);

        // The exclude list comes from the POI searcher, not from the request, so it applies to
        // every request alike.
        Filter excludeFilter = getPOIExcludeFilter(SearcherFactory.getPoiSearcher().getPoiExcludeList());
        if (excludeFilter != null)
            booleanFilter.add(excludeFilter, Occur.MUST_NOT);

        return booleanFilter;
    }

    /**
     * Only a PlaceSearchRequest whose POI id is non-empty counts; any other request type is never
     * a detail request.
     */
    private static boolean isPlaceDetailRequest(ServiceRequest request) {
        if (request != null && request instanceof PlaceSearchRequest) {
            if (StringUtils.isNotEmpty(((PlaceSearchRequest) request).getPoiId()))
                return true;
        }

        return false;
    }

    /**
     * Merges the request's quality limits into the service setting. When the request's filter
     * yields a clause, it is turned into an EXCLUDE filter and becomes the first entry of the
     * local setting's general list, followed by the configured INCLUDE filters. The local setting
     * then goes through the setting-based builder, which negates the OR of all exclusions, and its
     * result is cached under that local setting.
     */
    public static Filter getPlaceFilter(PlaceFilter requestPlaceFilter, PlaceFilterSetting serviceSetting)
            throws IOException {
        PlaceFilterLocalSetting localPlaceFilter = new PlaceFilterLocalSetting(serviceSetting);

        Filter requestFilter = getPlaceFilter(requestPlaceFilter);
        PlaceFilter convertedPlaceFilterFromRequest = null;
        if (requestFilter != null)
            convertedPlaceFilterFromRequest = convertPlaceFilterFromRequest(requestPlaceFilter);

        if (convertedPlaceFilterFromRequest != null) {
            List<PlaceFilter> generalPlaceFilterList = new ArrayList<PlaceFilter>();
            generalPlaceFilterList.add(convertedPlaceFilterFromRequest);
            if (CollectionUtils.isNotEmpty(serviceSetting.getGeneralPlaceFilterList()))
                for (PlaceFilter configPlaceFilter : serviceSetting.getGeneralPlaceFilterList()) {
                    if (configPlaceFilter.getPlaceFilterType() == PlaceFilterType.INCLUDE)
                        generalPlaceFilterList.add(configPlaceFilter);
                }
            localPlaceFilter.setGeneralPlaceFilterList(generalPlaceFilterList);
        }

        return getPlaceFilter(localPlaceFilter);
    }

    /**
     * Turns an include limit into the matching exclusion. A score of 0.5 becomes 0.49;
     * getPlaceFilter scales that to 49, and the EXCLUDE range [0, 49] removes everything that the
     * include range [50, ∞) would not keep. A rank of 3 becomes 2, so [0, 2] is excluded and rank
     * 3 or higher is kept. A score below 0.1, or a rank of zero or less, is left unset.
     */
    private static PlaceFilter convertPlaceFilterFromRequest(PlaceFilter requestPlaceFilter) {
        PlaceFilter convertedPlaceFilter = new PlaceFilter();
        if (requestPlaceFilter.getExistenceScore() >= 0.1)
            convertedPlaceFilter.setExistenceScore(requestPlaceFilter.getExistenceScore() - 0.01);
        if (requestPlaceFilter.getPlaceRank() > 0)
            convertedPlaceFilter.setPlaceRank(requestPlaceFilter.getPlaceRank() - 1);
        // The operator is flipped because the negation of "both limits hold" is "either limit
        // fails". A null operator, which getPlaceFilter treats as OR, becomes AND for the same
        // reason.
        if (requestPlaceFilter.getplaceFilterOperator() == PlaceFilterOperator.AND)
            convertedPlaceFilter.setplaceFilterOperator(PlaceFilterOperator.OR);
        else
            convertedPlaceFilter.setplaceFilterOperator(PlaceFilterOperator.AND);

        convertedPlaceFilter.setPlaceFilterType(PlaceFilterType.EXCLUDE);
        return convertedPlaceFilter;
    }

    /**
     * A null or empty list gives null, so no MUST_NOT clause is added.
     */
    public static Filter getPOIExcludeFilter(List<String> poiExcludeList) {
        Filter poiExcludeFilter = null;
        if (CollectionUtils.isNotEmpty(poiExcludeList)) {
            poiExcludeFilter = excludeDocFilterCache.get(poiExcludeList);
            if (poiExcludeFilter == null) {
                poiExcludeFilter = new CachingWrapperFilter(getFilterByIdList(poiExcludeList));
                excludeDocFilterCache.put(poiExcludeList, poiExcludeFilter);
            }
        }

        return poiExcludeFilter;
    }

    public static Filter getAreaFilter(ServiceRequest request) {
        return getCountryFilterWithCache(request.getCountryFilter());
    }

    /**
     * Returns null unless the query identifier wants country filtering, a filter type is set and
     * at least one country is given. The cache is keyed by the CountryFilter itself, so hits
     * depend on its equals and hashCode.
     */
    public static Filter getCountryFilterWithCache(CountryFilter countryFilter) {
        if (QueryIdentifierHelper.needsCountryFilter() && countryFilter != null && countryFilter.getFilterType() != null
                && (countryFilter.getFilterItems() != null && countryFilter.getFilterItems().size() > 0)) {
            Filter filter = countryFilterCache.get(countryFilter);
            if (filter == null) {
                filter = new CachingWrapperFilter(getCountryFilter(countryFilter));
                countryFilterCache.put(countryFilter, filter);
            }
            return filter;
        } else {
            return null;
        }
    }

    public static Filter getPlaceDataSourceFilter(List<PlaceDataSource> sourceList) {
        Filter filter = null;
        // No filter is built when the index has no vendor code terms, when the list is null or
        // empty, or when the list contains STATIC_ALL.
        if (PlaceFilterHelper.getInstance().needPlaceSourceFilter() && sourceList != null && !sourceList.isEmpty() &&
                !sourceList.contains(PlaceDataSource.STATIC_ALL)) {
            filter = vendorCodeFilterCache.get(sourceList);
            if (filter == null) {
                filter = new CachingWrapperFilter(getVendorCodeFilter(sourceList));
                vendorCodeFilterCache.put(sourceList, filter);
            }
        }
        return filter;
    }

    /**
     * Returns null when neither sub-filter applies. That can happen because the index lacks both
     * fields or because both values round to zero or less.
     */
    public static Filter getPlaceFilter(PlaceFilter placeFilter) {

        if (placeFilter == null)
            return null;

        // The score is scaled to the index's integer form: 0.49 becomes 49, and 0.004 becomes 0,
        // which adds no existence clause.
        Integer existenceScore = (int) Math.round(placeFilter.getExistenceScore() * 100);
        Integer placeRank = (int) Math.round(placeFilter.getPlaceRank());
        Occur rankOccur = Occur.SHOULD;

        // With AND both ranges are MUST; otherwise they are SHOULD, and a place matching either
        // range passes.
        if (placeFilter.getplaceFilterOperator() != null && placeFilter.getplaceFilterOperator() == PlaceFilterOperator.AND)
            rankOccur = Occur.MUST;

        BooleanFilter filter = new BooleanFilter();

        Filter existenceScorefilter = null;
        if (PlaceFilterHelper.getInstance().needExistenceFilter()) {
            existenceScorefilter = getExistenceScoreFilter(existenceScore, placeFilter.getPlaceFilterType());
            if (existenceScorefilter != null)
                filter.add(existenceScorefilter, rankOccur);
        }

        Filter placeRankFilter = null;
        if (PlaceFilterHelper.getInstance().needPlaceRankFilter()) {
            placeRankFilter = getPlaceRankFilter(placeRank, placeFilter.getPlaceFilterType());
            if (placeRankFilter != null)
                filter.add(placeRankFilter, rankOccur);
        }
        if (existenceScorefilter == null && placeRankFilter == null)
            return null;
        else
            return filter;
    }

    /**
     * Builds a filter that matches places to exclude within the given categories. Each entry with
     * an existence score above 0.0001 adds a SHOULD clause. The SHOULD clauses are ORed and then
     * intersected with the MUST category match and the optional country allow list. Returns null
     * when no entry qualifies or either list is empty.
     */
    public static Filter getPlaceExcludeFilter(CategoryBasedPlaceFilter filter) throws IOException {
        if (filter != null && CollectionUtils.isNotEmpty(filter.getCatIdList()) && CollectionUtils.isNotEmpty(filter.getPlaceFilterList())) {
            BooleanFilter refinedFilter = new BooleanFilter();
            for (PlaceFilter placeFilter : filter.getPlaceFilterList()) {
                if (placeFilter.getExistenceScore() <= 0.0001)
                    continue;

                BooleanFilter eachFilter = new BooleanFilter();
                Integer existenceScore = (int) Math.round(placeFilter.getExistenceScore() * 100);
                // Lower and upper bounds are the same value, so a score of 0.3 matches only
                // documents whose existence value is exactly 30, not 30 or lower.
                eachFilter.add(NumericRangeFilter.newIntRange("EXISTENCE_ATTRIBUTES", 8, existenceScore, existenceScore, true, true),
                        Occur.MUST);

                if (placeFilter.getPlaceRank() > 0.0001) {
                    Integer placeRank = (int) Math.round(placeFilter.getPlaceRank());
                    // Rank limits the match to ranks from 0 up to the given value: with 0.3 and
                    // rank 2, an exclusion matches existence 30 at rank 0, 1 or 2.
                    eachFilter.add(
                            NumericRangeFilter.newIntRange("PLACE_RANK", 8, 0, placeRank, true, true), Occur.MUST);
                }
                refinedFilter.add(eachFilter, Occur.SHOULD);
            }

            if (refinedFilter.clauses().size() > 0) {
                Query categoryQuery = SchemaPlaceQueryBuilder.getInstance().getExactMatchQuery(filter.getCatIdList(),
                        "CATEGORY_ID");
                refinedFilter.add(new QueryWrapperFilter(categoryQuery), Occur.MUST);

                // A null or empty country list gives no filter.
                Filter countryFilter = getCountryFilterWithCache(new CountryFilter(FilterType.ALLOW, filter.getCountryList()));
                if (countryFilter != null)
                    refinedFilter.add(countryFilter, Occur.MUST);

                return refinedFilter;
            }
        }

        return null;
    }

    /**
     * The result keeps everything that no exclusion matches. refinedFilter ORs the exclusions
     * (general EXCLUDE filters and category-based ones) and removes the include ids, and the outer
     * MUST_NOT inverts it. So a place matching an exclusion is dropped unless its id is on the
     * include list. General filters of INCLUDE type are skipped here.
     */
    public static Filter getPlaceFilter(PlaceFilterSetting setting) throws IOException {
        if (setting == null)
            return null;

        // Cache hits depend on equals and hashCode of the setting type. A null result is not
        // cached, so a setting with no clauses is rebuilt on each call.
        Filter cachedFilter = placeFilterFromSettingCache.get(setting);
        if (cachedFilter != null)
            return cachedFilter;

        BooleanFilter refinedFilter = new BooleanFilter();

        if (CollectionUtils.isNotEmpty(setting.getGeneralPlaceFilterList())) {
            for (PlaceFilter placeFilter : setting.getGeneralPlaceFilterList()) {
                if (placeFilter.getPlaceFilterType() == PlaceFilterType.EXCLUDE) {
                    Filter filter = getPlaceFilter(placeFilter);
                    if (filter != null)
                        refinedFilter.add(filter, Occur.SHOULD);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(setting.getCategoryBasedPlaceFilterList()))
            for (CategoryBasedPlaceFilter catBasedFilter : setting.getCategoryBasedPlaceFilterList()) {
                Filter filter = getPlaceExcludeFilter(catBasedFilter);
                if (filter != null)
                    refinedFilter.add(filter, Occur.SHOULD);
            }

        if (CollectionUtils.isNotEmpty(setting.getIncludePlaceIdList()))
            refinedFilter.add(getFilterByIdList(setting.getIncludePlaceIdList()), Occur.MUST_NOT);

        if (refinedFilter.clauses().size() > 0) {
            BooleanFilter booleanFilter = new BooleanFilter();
            booleanFilter.add(refinedFilter, Occur.MUST_NOT);
            Filter settingFilter = new CachingWrapperFilter(booleanFilter);
            placeFilterFromSettingCache.put(setting, settingFilter);
            return settingFilter;
        } else
            return null;
    }

    /**
     * The score is rounded again, so a caller's 49.4 becomes 49; values that round to zero or less
     * give null. INCLUDE keeps [score, ∞) and EXCLUDE matches [0, score]. The cache key sets only
     * the score and the type.
     */
    private static Filter getExistenceScoreFilter(double existenceScore, PlaceFilterType type) {
        Integer score = (int) Math.round(existenceScore);
        if (score > 0) {
            PlaceFilter inputFilter = new PlaceFilter();
            inputFilter.setExistenceScore(existenceScore);
            inputFilter.setPlaceFilterType(type);

            // placeFilterCache is shared with rank filters. The keys differ only by which
            // PlaceFilter field is set.
            Filter filter = placeFilterCache.get(inputFilter);
            if (filter == null) {
                if (type == PlaceFilterType.INCLUDE)
                    filter = new CachingWrapperFilter(NumericRangeFilter.newIntRange("EXISTENCE_ATTRIBUTES", 8, score, null, true,
                            true));
                else
                    filter = new CachingWrapperFilter(NumericRangeFilter
                            .newIntRange("EXISTENCE_ATTRIBUTES", 8, 0, score, true, true));

                placeFilterCache.put(inputFilter, filter);
            }

            return filter;
        } else
            return null;
    }

    /**
     * Works like the existence score filter but on PLACE_RANK: INCLUDE keeps [rank, ∞) and EXCLUDE
     * matches [0, rank].
     */
    private static Filter getPlaceRankFilter(double placeRank, PlaceFilterType type) {
        Integer rank = (int) Math.round(placeRank);
        if (rank > 0) {
            PlaceFilter inputFilter = new PlaceFilter();
            inputFilter.setPlaceRank(placeRank);
            inputFilter.setPlaceFilterType(type);

            Filter filter = placeFilterCache.get(inputFilter);
            if (filter == null) {
                if (type == PlaceFilterType.INCLUDE)
                    filter = new CachingWrapperFilter(NumericRangeFilter.newIntRange("PLACE_RANK", 8, rank, null, true, true));
                else
                    filter = new CachingWrapperFilter(NumericRangeFilter.newIntRange("PLACE_RANK", 8, 0, rank, true, true));

                placeFilterCache.put(inputFilter, filter);
            }

            return filter;
        } else
            return null;
    }

    /**
     * One term per data source name; a document matches if its vendor code equals any of them.
     */
    private static TermsFilter getVendorCodeFilter(List<PlaceDataSource> vendorCodeList) {

        List<BytesRef> list = new ArrayList<BytesRef>();
        for (PlaceDataSource vendorCode : vendorCodeList) {
            list.add(new BytesRef(vendorCode.getDataSourceName()));
        }

        return new TermsFilter("VENDOR_CODE_INDEX", list);
    }

    private static Filter getCountryFilter(CountryFilter countryFilter) {
        List<BytesRef> list = new ArrayList<BytesRef>();
        for (String country : countryFilter.getFilterItems()) {
            ACCountry convertedCountry = ACCountry.parseBasicCountry(country);
            if (convertedCountry != null) {
                // Items that ACCountry cannot parse are dropped. The rest are indexed as
                // upper-case ISO3 names, and Locale.ROOT keeps that case mapping the same on every
                // default locale.
                list.add(new BytesRef(convertedCountry.getIso3Name().toUpperCase(Locale.ROOT)));
            }
        }

        BooleanFilter filter = new BooleanFilter();
        TermsFilter countryIndexFilter = new TermsFilter("COUNTRY", list);
        // ALLOW requires one of the listed countries and DISALLOW rejects them; any other type
        // leaves the filter with no clause.
        if (countryFilter.getFilterType() == FilterType.ALLOW)
            filter.add(countryIndexFilter, Occur.MUST);
        else if (countryFilter.getFilterType() == FilterType.DISALLOW)
            filter.add(countryIndexFilter, Occur.MUST_NOT);

        return filter;
    }

    /**
     * Empties all five caches, so the next calls rebuild their filters from current inputs.
     */
    public static void clearCache() {
        countryFilterCache.clear();
        placeFilterCache.clear();
        vendorCodeFilterCache.clear();
        excludeDocFilterCache.clear();
        placeFilterFromSettingCache.clear();
    }

    /**
     * Matches documents whose ID field equals any of the given ids.
     */
    private static Filter getFilterByIdList(List<String> list) {
        List<BytesRef> terms = new ArrayList<BytesRef>();
        for (String id : list) {
            terms.add(new BytesRef(id));
        }
        return new TermsFilter("ID", terms);
    }

}
