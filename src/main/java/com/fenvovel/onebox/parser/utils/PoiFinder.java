/*
 * Classifies a lowercased query as a brand, category or chain match within a set of index areas,
 * and caches positive answers. findPOI first checks a small bounded cache keyed on query and
 * areas, and on a miss calls findNewPOI. findNewPOI rewrites the query, asks the POI searcher for
 * a hit, then tests category labels and brand tags in the languages of the areas' countries. A
 * category match wins over a chain match, which wins over the plain POI hit. A per-thread flag
 * records whether the category or brand lookup threw, and findPOI then skips caching; getAreas
 * builds the areas from a parsed path's tagged tokens and the request location.
 */
package com.fenvovel.onebox.parser.utils;

import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.fenvovel.address.common.datatype.ACCountry;
import com.fenvovel.address.common.datatype.GeoCode;
import com.fenvovel.address.common.datatype.Region;
import com.fenvovel.onboard.commons.datatypes.Address;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexArea;
import com.fenvovel.onboard.commons.spaceinfo.indexbuild.IndexCountry;
import com.fenvovel.onboard.commons.tag.Tag;
import com.fenvovel.onboard.commons.utils.PoiMultilangHelper;
import com.fenvovel.onboard.search.address.helper.IndexAreaConfigHelper;
import com.fenvovel.onboard.search.onebox.config.OneboxConfig;
import com.fenvovel.onboard.search.places.queryunderstanding.CategoryLabelUnderstander;
import com.fenvovel.onboard.search.places.queryunderstanding.QueryRewriter;
import com.fenvovel.onboard.search.searchers.POISearcher;
import com.fenvovel.onboard.search.searchers.SearcherFactory;
import com.fenvovel.onebox.parser.ParserContext;
import com.fenvovel.onebox.parser.ParserRequest;
import com.fenvovel.onebox.parser.datatypes.ParsedPath;
import com.fenvovel.onebox.parser.datatypes.ParsedToken;
import com.fenvovel.search.knowledge.util.KnowledgeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class PoiFinder {
    public static enum Type {
        BRAND, CATEGORY, CHAIN;
    }

    private static PoiFinder instance = new PoiFinder();

    /**
     * Capacity is a total weight of 10; with the builder's default weight of one per entry that is
     * ten keys, and the least recently used entry is evicted first.
     */
    private ConcurrentMap<POIKey, Type> queryCache = new ConcurrentLinkedHashMap.Builder<POIKey, Type>()
            .maximumWeightedCapacity(10).build();

    /**
     * Set when a category or brand lookup fails on the current thread, so the answer is not cached.
     */
    private final ThreadLocal<Boolean> lookupFailed = new ThreadLocal<>();

    public static PoiFinder getInstance() {
        return instance;
    }

    private PoiFinder() {

    }

    /**
     * The query is lowercased before building the key, so "Starbucks" and "starbucks" share one
     * entry; areas are matched by the collection's own equals. Returns null when nothing matched.
     */
    public Type findPOI(String query, Collection<IndexArea> areas) {
        query = StringUtils.lowerCase(query);
        POIKey key = new POIKey(query, areas);
        Type type = queryCache.get(key);
        if (type != null) {
            return type;
        }
        // A null result, or one reached after a failed lookup, is not cached, so it is searched again.
        lookupFailed.remove();
        type = findNewPOI(query, areas);
        if (type != null && !Boolean.TRUE.equals(lookupFailed.get())) {
            queryCache.put(key, type);
        }
        lookupFailed.remove();
        return type;
    }

    /**
     * Returns null unless one of the checks matches. For example "burger king" is sent as its
     * common rewrites plus their space-free forms such as "burgerking".
     */
    public Type findNewPOI(String query, Collection<IndexArea> areas) {
        Type queryType = null;
        Set<String> queries = new HashSet<String>();
        queries.add(query);
        queries = QueryRewriter.commonRewrite(queries);
        Set<String> rewriteQueries = new HashSet<String>(queries);
        for (String q : queries) {
            rewriteQueries.add(q.replaceAll(" ", ""));
        }
        POISearcher poiSearcher = SearcherFactory.getPoiSearcher();
        // In the KR region the searcher gets only the rewritten set, without the space-free
        // variants and without the areas.
        boolean match = Region.is(Region.KR) ? poiSearcher.containsPOI(queries) : poiSearcher.containsPOI(
                rewriteQueries, areas);
        if (match || OneboxConfig.loosePoiIdentify()) {
            queryType = Type.BRAND;
        }
        // Languages of the searched countries
        List<String> languages = getLangs(areas);
        // With no areas, or no languages for their countries, the category and chain checks are
        // skipped and only the POI result (BRAND or null) is returned.
        if (CollectionUtils.isEmpty(languages)) {
            return queryType;
        }
        // The category check uses the single lowercased query, while the chain check below uses
        // every rewritten and space-free variant.
        if (matchCategory(query, languages)) {
            return Type.CATEGORY;
        }
        if (matchBrand(rewriteQueries, languages)) {
            return Type.CHAIN;
        }
        return queryType;
    }

    /**
     * True only when the chain searcher returns a non-empty brand code collection; any exception
     * sets the failure flag and yields false.
     */
    private boolean matchBrand(Set<String> queries, List<String> lang) {
        try {
            if (CollectionUtils.isEmpty(SearcherFactory.getChainSearcher().getBrandCodeByTagTerm(queries, lang))) {
                return false;
            }
            return true;
        } catch (Exception e) {
            lookupFailed.set(Boolean.TRUE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Gathers the distinct countries of all areas, skipping areas whose country list is null, and
     * returns their languages as a new list or an empty immutable list.
     */
    private List<String> getLangs(Collection<IndexArea> areas) {
        if (CollectionUtils.isEmpty(areas)) {
            return Collections.emptyList();
        }
        // We will search by ALL related countries.
        Set<ACCountry> countries = new HashSet<ACCountry>();
        for (IndexArea indexArea : areas) {
            if (indexArea.getIndexCountryList() != null) {
                for (IndexCountry indexCountry : indexArea.getIndexCountryList()) {
                    countries.add(indexCountry.getCountry());
                }
            }
        }
        Collection<String> allLangs = PoiMultilangHelper.getLanguages(countries);
        if (CollectionUtils.isEmpty(allLangs)) {
            return Collections.emptyList();
        }
        return new ArrayList<String>(allLangs);
    }

    /**
     * A new understander is made per call; an IOException sets the failure flag and yields false,
     * while other exceptions propagate to the caller.
     */
    private boolean matchCategory(String query, List<String> lang) {
        CategoryLabelUnderstander labelUnderstander = new CategoryLabelUnderstander();
        try {
            if (CollectionUtils.isEmpty(labelUnderstander.matchExactCategoryLabel(query, lang))) {
                return false;
            }
            return true;
        } catch (IOException e) {
            lookupFailed.set(Boolean.TRUE);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * State, city, zip and locality tokens fill the address, each preferring the normalized text;
     * a later token with the same tag overwrites an earlier one. A country token that fails to
     * parse is printed and ignored.
     */
    public static Collection<IndexArea> getAreas(ParsedPath parsedPath, ParserRequest request, ParserContext context) {
        Address address = new Address();
        ACCountry country = null;
        for (ParsedToken pt : parsedPath.getParsedTokenList()) {
            if (Tag.STATE.equals(pt.getTag())) {
                String token = pt.getNormalizedToken() == null ? pt.getToken() : pt.getNormalizedToken();
                address.setState(token);
            } else if (Tag.COUNTRY.equals(pt.getTag())) {
                String token = pt.getNormalizedToken() == null ? pt.getToken() : pt.getNormalizedToken();
                if (token != null) {
                    try {
                        country = KnowledgeUtil.getInstance().parseACCountry(token);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (Tag.CITY.equals(pt.getTag())) {
                String token = pt.getNormalizedToken() == null ? pt.getToken() : pt.getNormalizedToken();
                address.setCity(token);
            } else if (Tag.ZIP.equals(pt.getTag())) {
                String token = pt.getNormalizedToken() == null ? pt.getToken() : pt.getNormalizedToken();
                address.setPostalcode(token);
            } else if (Tag.LOCALITY.equals(pt.getTag())) {
                String token = pt.getNormalizedToken() == null ? pt.getToken() : pt.getNormalizedToken();
                address.setLocality(token);
            }
        }
        // Falls back to the first knowledge country, else the context's first country; the context
        // must then hold at least one country, since next() on an empty iterator throws
        // NoSuchElementException.
        if (null == country) {
            country = parsedPath.getCountryFromKnowledge() != null && !parsedPath.getCountryFromKnowledge().isEmpty()
                    ? parsedPath.getCountryFromKnowledge().get(0)
                    : context.getCountries().iterator().next();
        }
        address.setCountry(country.getIso3Name());

        return IndexAreaConfigHelper.getStaticIndexAreas(address, country,
                new GeoCode(request.getLat(), request.getLon()));
    }

    /**
     * Cache key over query and areas, both null-tolerant in equals and hashCode; the areas
     * collection must not change while the key is cached, since its hash is read from it.
     */
    private static class POIKey {
        String query;
        Collection<IndexArea> areas;

        public POIKey(String query, Collection<IndexArea> areas) {
            super();
            this.query = query;
            this.areas = areas;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((query == null) ? 0 : query.hashCode());
            result = prime * result + ((areas == null) ? 0 : areas.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            POIKey other = (POIKey) obj;
            if (query == null) {
                if (other.query != null) {
                    return false;
                }
            } else if (!query.equals(other.query)) {
                return false;
            }
            if (areas == null) {
                if (other.areas != null) {
                    return false;
                }
            } else if (!areas.equals(other.areas)) {
                return false;
            }
            return true;
        }

    }
}
